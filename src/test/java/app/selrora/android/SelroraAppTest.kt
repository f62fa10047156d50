/*
 * Checks that starting the application wires up its dependencies, creates the notification channel
 * and enqueues the daily work. The test reads the live SelroraApp through ApplicationProvider. It
 * then asks NotificationManager and WorkManager directly, using the channel id and unique work
 * name from NotificationHelper.
 */
package app.selrora.android

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.selrora.android.notification.NotificationHelper
import app.selrora.android.testing.AppTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SelroraAppTest : AppTest() {
    @Test
    fun onCreateBuildsEveryDependencyAndSchedulesTheDailyWork() {
        val app = ApplicationProvider.getApplicationContext<SelroraApp>()
        // The application context Robolectric creates must be the same object stored in
        // SelroraApp.instance, so code that reaches for the companion sees this app.
        assertSame(app, SelroraApp.instance)
        // The repository reads the Room database; the billing and update managers exist.
        assertEquals(emptyList<Any>(), runBlocking { app.repository.historyItems.first() })
        assertNotNull(app.billingManager)
        // With the version document BackendStandIn serves by default (versionCode 1,
        // minVersionCode 1), the update requirement stays null.
        assertNull(app.updateManager.requirement.value)

        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notifications.getNotificationChannel(NotificationHelper.CHANNEL_ID))
        // get() blocks on WorkManager's future. One entry proves the unique name was enqueued
        // once. ENQUEUED with a periodicityInfo shows periodic work waiting for its first run.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(NotificationHelper.WORK_NAME).get()
        assertEquals(1, work.size)
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        assertNotNull(work.single().periodicityInfo)
    }
}
