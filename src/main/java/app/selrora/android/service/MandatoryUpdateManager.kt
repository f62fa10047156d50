package app.selrora.android.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import app.selrora.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the backend's version document ("version", beside the API paths of the base-URL setting)
 * and publishes an [UpdateRequirement] while the installed build must be replaced.
 */
class MandatoryUpdateManager(private val context: Context) {
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient()

    private val _requirement = MutableStateFlow<UpdateRequirement?>(null)
    val requirement: StateFlow<UpdateRequirement?> = _requirement.asStateFlow()

    private val _isChecking = MutableStateFlow(false)
    val isChecking: StateFlow<Boolean> = _isChecking.asStateFlow()

    /**
     * An update is required below minVersionCode, or below the latest versionCode when the
     * document forces it. A fetch that fails leaves the current requirement as it was, so an
     * unreachable server never locks the app.
     */
    fun checkForUpdate(): Job = scope.launch {
        _isChecking.value = true
        try {
            val config = withContext(Dispatchers.IO) { fetchVersion() }.android
            val installed = context.packageManager.getPackageInfo(context.packageName, 0)
            val installedCode = PackageInfoCompat.getLongVersionCode(installed)
            _requirement.value = config
                ?.takeIf { installedCode < it.minVersionCode || (it.forceUpdate && installedCode < it.versionCode) }
                ?.let {
                    UpdateRequirement(
                        currentVersion = installed.versionName.orEmpty(),
                        latestVersion = it.versionName,
                        updateUrl = it.updateUrl,
                        title = it.title,
                        message = it.message,
                    )
                }
        } catch (e: Exception) {
            // Network or parse failure: keep the app usable.
        } finally {
            _isChecking.value = false
        }
    }

    fun openUpdateUrl(req: UpdateRequirement) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(req.updateUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun fetchVersion(): VersionResponse {
        val request = Request.Builder().url(context.getString(R.string.api_base_url) + "version").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            return json.decodeFromString(VersionResponse.serializer(), response.body!!.string())
        }
    }
}
