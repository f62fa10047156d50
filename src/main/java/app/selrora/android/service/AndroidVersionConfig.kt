/*
 * Describes current and minimum app versions, whether an update is forced, and the links and text
 * shown when prompting the user to update.
 */
package app.selrora.android.service

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field fills it from here; for
 * example, `{}` yields versionCode 1 and forceUpdate false.
 */
@Serializable
data class AndroidVersionConfig(
    val versionCode: Int = 1,
    val versionName: String = "1.0.0",
    val minVersionCode: Int = 1,
    val minVersionName: String = "1.0.0",
    val forceUpdate: Boolean = false,
    val updateUrl: String = "https://downloads.example/app.apk",
    val playStoreUrl: String = "market://details?id=app.selrora.android",
    val title: String = "Update Required",
    val message: String = "A newer version of Selrora is ready. Update now to continue using the app and keyboard.",
)
