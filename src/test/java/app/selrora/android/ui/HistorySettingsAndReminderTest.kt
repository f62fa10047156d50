/*
 * Drives the History, Settings and Keyboard Setup screens through the main activity, and runs the
 * daily reminder worker directly. Each test sets up or reads state through SelroraApp.instance's
 * repository and through system services (clipboard, WorkManager, InputMethodManager,
 * NotificationManager). It then taps the screens and checks the stored or posted result.
 * Robolectric shadows supply system state such as the enabled input methods and posted
 * notifications.
 */
package app.selrora.android.ui

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.selrora.android.MainActivity
import app.selrora.android.SelroraApp
import app.selrora.android.notification.DailyInspirationWorker
import app.selrora.android.notification.NotificationHelper
import app.selrora.android.service.SelroraInputMethodService
import app.selrora.android.testing.AppTest
import app.selrora.android.testing.openFromHome
import app.selrora.android.testing.tap
import app.selrora.android.testing.waitForNode
import app.selrora.android.testing.waitForSplashToEnd
import app.selrora.android.testing.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HistorySettingsAndReminderTest : AppTest() {
    // The Settings screen collects WorkManager's flow, which needs the rule's own coroutine context.
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read anew on each use, so it names the application instance that the current test started.
     */
    private val app get() = SelroraApp.instance

    /**
     * Matching both the label and a click action picks the tappable tab rather than another node
     * with the same text; tap() then clicks through the semantics action.
     */
    private fun bottomTab(label: String) = compose.onNode(hasText(label) and hasClickAction()).tap()

    /**
     * States of every request under the reminder's unique work name; get() blocks until
     * WorkManager's query returns, so this can be polled inside waitUntil.
     */
    private fun dailyWorkStates() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(NotificationHelper.WORK_NAME).get().map { it.state }

    @Test
    fun historyCopiesARepliesRemovesOneAndClearsAllAfterTheDialog() {
        // History is seeded through the repository, so both items exist before the History tab is
        // opened.
        runBlocking {
            app.repository.addHistoryItem("chat", "Refined Reply (Shorter)", "Ana: dinner?", "Sure, 8 works", "Friendly")
            app.repository.addHistoryItem("chat", "Refined Reply (Add humor)", "Ana: dinner?", "Only if there's dessert", "Funny")
        }
        compose.waitForSplashToEnd()
        bottomTab("History")
        compose.waitForText("Refined Reply (Shorter)")
        // The first Copy belongs to the item added last: the assertion expects the newest item on
        // top.
        compose.onAllNodesWithText("Copy")[0].tap()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Only if there's dessert", clipboard.primaryClip?.getItemAt(0)?.text.toString())

        compose.onAllNodesWithText("Remove")[0].tap()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Only if there's dessert").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Clear all").tap()
        compose.onNodeWithText("Clear history?").assertExists()
        // Clear all only opens a confirmation, and the empty state is expected only after its
        // Clear button is tapped.
        compose.onNodeWithText("Clear").tap()
        compose.waitForText("No history yet")
    }

    @Test
    fun settingsSendTheChosenLanguageAndTheSwitchCancelsAndReschedulesTheReminders() {
        compose.waitForSplashToEnd()
        bottomTab("Settings")
        compose.onNodeWithText("Spanish").tap()
        compose.waitUntil(10_000) { runBlocking { app.repository.selectedLanguageFlow.first().name == "Spanish" } }
        assertTrue(runBlocking { app.repository.getLiveChatSuggestion("hola").getOrThrow() }.endsWith("| Spanish]"))

        val switch = compose.onNode(isToggleable())
        // The reminder switch is expected on for a fresh app, so the test waits for that before
        // the first tap turns it off.
        compose.waitForNode(isToggleable() and isOn())
        switch.tap()
        // Turning the switch off cancels the unique work, so each state listed under the name
        // becomes CANCELLED.
        compose.waitUntil(10_000) { dailyWorkStates().all { it == WorkInfo.State.CANCELLED } }
        compose.waitForNode(isToggleable() and isOff())
        switch.tap()
        // Turning it on again enqueues work under the same name; the check looks for ENQUEUED
        // among the states rather than requiring every state to match.
        compose.waitUntil(10_000) { WorkInfo.State.ENQUEUED in dailyWorkStates() }
        compose.waitForNode(isToggleable() and isOn())
    }

    @Test
    fun keyboardSetupShowsSelroraEnabledOnceAndroidListsIt() {
        // Android lists no Selrora input method yet, so the screen shows the not-enabled status.
        compose.openFromHome("Keyboard Setup")
        compose.onNodeWithText("⚪ Selrora is not enabled").assertExists()
        val imm = compose.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The shadow's enabled list makes Selrora enabled, and the secure default-input-method
        // setting, in package/.relative-class form, makes it the chosen keyboard.
        shadowOf(imm).setEnabledInputMethodInfoList(
            listOf(InputMethodInfo(app.packageName, SelroraInputMethodService::class.java.name, "Selrora", null))
        )
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "${app.packageName}/.service.SelroraInputMethodService")
        // The person comes back from the system's settings.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // The new status is checked only after the activity is taken back through STARTED to
        // RESUMED, as when the person returns from system settings.
        compose.waitForText("✅ Selrora is enabled")
        compose.onNodeWithText("✅ Selrora is your keyboard").assertExists()
    }

    @Test
    fun theDailyWorkerPostsAReminderThatOpensTheApp() {
        // A one-time request runs the worker at once instead of waiting for its schedule.
        val request = OneTimeWorkRequestBuilder<DailyInspirationWorker>().build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        // WorkManager calls startWork on the main thread, whose looper the test runs.
        compose.waitUntil(10_000) {
            // Each poll runs the main looper's pending tasks, letting the worker finish before its
            // state is read.
            shadowOf(Looper.getMainLooper()).idle()
            workManager.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED
        }

        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The reminder is looked up by the helper's fixed id; its channel and its content intent's
        // target class are checked, so tapping it opens MainActivity.
        val reminder = notifications.getNotification(NotificationHelper.NOTIFICATION_ID)
        assertEquals(NotificationHelper.CHANNEL_ID, reminder.channelId)
        assertEquals(MainActivity::class.java.name, shadowOf(reminder.contentIntent).savedIntent.component?.className)
    }
}
