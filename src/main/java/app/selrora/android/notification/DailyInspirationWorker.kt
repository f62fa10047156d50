/*
 * Runs as a WorkManager job that posts one daily reminder through NotificationHelper and always
 * reports success, even when posting was skipped.
 */
package app.selrora.android.notification

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class DailyInspirationWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        NotificationHelper.sendDailyNotification(context)
        return Result.success()
    }
}
