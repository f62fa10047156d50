/*
 * Creates the reminder channel, posts reminder notifications and schedules them once a day.
 * scheduleDailyInspiration enqueues a unique periodic job whose worker calls
 * sendDailyNotification. That method registers the channel, picks a random title and body, and
 * posts them under a fixed id. setDailyRemindersEnabled turns reminders on or off by scheduling or
 * cancelling that same job under WORK_NAME.
 */
package app.selrora.android.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.selrora.android.MainActivity
import app.selrora.android.R
import java.util.Calendar
import java.util.concurrent.TimeUnit

object NotificationHelper {

    /**
     * The channel and the builder must use the same ID, or the notification is posted to a channel
     * that was never created.
     */
    const val CHANNEL_ID = "selrora_daily_inspiration"
    /**
     * Because the id is fixed, a new reminder replaces any earlier one still shown instead of
     * stacking.
     */
    const val NOTIFICATION_ID = 1001
    /**
     * Scheduling and cancelling find the job only by this name, so a job enqueued under an earlier
     * name could no longer be cancelled here.
     */
    const val WORK_NAME = "selrora_daily_inspiration_work"

    /**
     * One entry is picked at random for each post, and the list must stay non-empty because
     * random() throws on an empty list.
     */
    private val REMINDER_COPIES = listOf(
        ReminderCopy("Need help with a message?", "Paste a conversation or upload a screenshot to craft a natural reply."),
        ReminderCopy("Find the right words", "Turn an awkward draft into something clear, confident, and natural."),
        ReminderCopy("Start the conversation", "Create a personalized opener that feels natural for the person and moment."),
        ReminderCopy("Reply with confidence", "Bring in the conversation and let Selrora help shape your response."),
        ReminderCopy("Make it sound like you", "Choose a tone and refine your message without losing your personality."),
        ReminderCopy("Got a tricky text?", "Add the context and get a thoughtful reply you can actually send."),
        ReminderCopy("Keep the conversation going", "Create a reply that moves things forward without forcing the moment."),
        ReminderCopy("Before you hit send", "Check your message and make sure it says exactly what you mean."),
        ReminderCopy("Say it naturally", "Selrora can help you write a response that sounds human and effortless."),
        ReminderCopy("Need a better opener?", "Create a conversation starter tailored to who you’re talking to."),
        ReminderCopy("A reply that fits the moment", "Use the conversation’s tone and context to shape your next message."),
        ReminderCopy("Spend less time overthinking", "Paste the message and get a clear, natural response in seconds."),
        ReminderCopy("Match the moment", "Friendly, playful, professional, or direct — find the tone that works."),
        ReminderCopy("Make your message warmer", "Refine your reply so it feels thoughtful, personal, and easy to read."),
        ReminderCopy("Clear. Confident. Natural.", "Give Selrora the context and create a message that feels right."),
        ReminderCopy("Turn context into a reply", "Upload a screenshot and let Selrora help you respond naturally."),
        ReminderCopy("Not sure how to respond?", "Bring the message to Selrora and explore a reply that makes sense."),
        ReminderCopy("Try a fresh way to say it", "Rewrite your message with the tone and energy the conversation needs."),
        ReminderCopy("Say more with less", "Shorten and polish your response while keeping the meaning intact."),
        ReminderCopy("Selrora is ready", "When the right words are hard to find, start with the conversation."),
    )

    data class ReminderCopy(val title: String, val body: String)

    /**
     * Registering an ID that already exists creates no duplicate channel, so this can safely run
     * before every post.
     */
    fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Daily Texting Inspiration",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Morning texting ideas and conversation openers"
        }

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    fun sendDailyNotification(context: Context) {
        createNotificationChannel(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed because the activity is started from a non-activity context, and
            // CLEAR_TASK opens the app fresh at MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, each post reuses and refreshes the same
        // PendingIntent. An explicit mutability flag is required on newer Android versions.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val copy = REMINDER_COPIES.random()
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(copy.title)
            .setContentText(copy.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(copy.body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // A SecurityException is thrown when the app is not allowed to post notifications.
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            // Posting not permitted — silently skip.
        }
    }

    // Schedules a periodic daily inspiration notification starting at the next 9 AM.
    fun scheduleDailyInspiration(context: Context) {
        // For example, at 14:30 today's 9:00 is already past, so 24 hours are added, giving a
        // delay of 18.5 hours (66,600,000 ms). At 08:00 the delay is 1 hour.
        val now = Calendar.getInstance()
        val next9am = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 9)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            if (before(now)) add(Calendar.HOUR_OF_DAY, 24)
        }
        val initialDelay = next9am.timeInMillis - now.timeInMillis

        // Only the first run is aimed at 9 AM by the initial delay. Later runs fall within the
        // last 15 minutes of each 24-hour period, so they can drift from that clock time.
        val workRequest = PeriodicWorkRequestBuilder<DailyInspirationWorker>(
            24, TimeUnit.HOURS,
            15, TimeUnit.MINUTES
        )
            .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .build()

        // KEEP discards the new request if the job already exists, so calling this again neither
        // resets the timing nor applies a changed schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )
    }

    fun setDailyRemindersEnabled(context: Context, enabled: Boolean) {
        if (enabled) {
            scheduleDailyInspiration(context)
        } else {
            // This stops future runs only; a reminder already posted stays visible.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
