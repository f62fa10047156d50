/*
 * Builds the app-wide database, repository, billing and update objects once at process start. It
 * then creates the notification channel and schedules the daily notification, and other code
 * reaches these objects through the static instance.
 */
package app.selrora.android

import android.app.Application
import androidx.room.Room
import app.selrora.android.billing.BillingManager
import app.selrora.android.data.local.SelroraDatabase
import app.selrora.android.data.repository.SelroraRepository
import app.selrora.android.notification.NotificationHelper
import app.selrora.android.service.MandatoryUpdateManager

/**
 * Application entry point. Owns the singleton dependencies (database, repository, billing,
 * mandatory-update checker).
 */
class SelroraApp : Application() {
    /**
     * Reading any of these before onCreate runs throws, since lateinit fields start unset.
     */
    lateinit var database: SelroraDatabase
        private set
    lateinit var repository: SelroraRepository
        private set
    lateinit var billingManager: BillingManager
        private set
    lateinit var updateManager: MandatoryUpdateManager
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned before the dependencies are built, so instance is set as soon as onCreate
        // starts.
        instance = this

        // When a migration is missing, Room wipes and recreates the database file instead of
        // failing, so stored data is lost.
        database = Room.databaseBuilder(
            applicationContext,
            SelroraDatabase::class.java,
            "selrora.db",
        ).fallbackToDestructiveMigration().build()

        repository = SelroraRepository(applicationContext, database, getString(R.string.api_base_url))
        billingManager = BillingManager(applicationContext)
        updateManager = MandatoryUpdateManager(applicationContext)
        NotificationHelper.createNotificationChannel(applicationContext)
        NotificationHelper.scheduleDailyInspiration(applicationContext)
    }

    companion object {
        lateinit var instance: SelroraApp
            private set
    }
}
