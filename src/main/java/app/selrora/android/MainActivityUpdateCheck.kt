/*
 * Waits until the update check started by the manager has finished.
 */
package app.selrora.android

import app.selrora.android.service.MandatoryUpdateManager

class MainActivityUpdateCheck(private val updateManager: MandatoryUpdateManager) {
    suspend fun run() {
        updateManager.checkForUpdate().join()
    }
}
