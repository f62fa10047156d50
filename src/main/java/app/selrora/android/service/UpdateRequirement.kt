/*
 * Bundles current and latest version strings with an update link, title and message.
 */
package app.selrora.android.service

data class UpdateRequirement(
    val currentVersion: String,
    val latestVersion: String,
    val updateUrl: String,
    val title: String,
    val message: String,
)
