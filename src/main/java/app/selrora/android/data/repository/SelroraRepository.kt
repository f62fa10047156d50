/*
 * Brings together the user's tone and language settings, the locally stored custom tones, saved
 * starters and history, and the backend text-generation calls in one class. Settings are kept in a
 * preferences DataStore and read back as flows. When a stored value is missing or matches no
 * current entry, those flows fall back to the first default entry. Each backend method first reads
 * the current tone and language once, then builds a request and calls the Retrofit service. It
 * returns the reply, the server's error field or any thrown exception wrapped in a Result. Write
 * methods pass straight through to the DataStore or the database DAOs.
 */
package app.selrora.android.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.selrora.android.data.local.SelroraDatabase
import app.selrora.android.data.model.ConversationMessage
import app.selrora.android.data.model.CustomTone
import app.selrora.android.data.model.HistoryItem
import app.selrora.android.data.model.Language
import app.selrora.android.data.model.SavedStarter
import app.selrora.android.data.model.Tone
import app.selrora.android.data.remote.SelroraApiService
import app.selrora.android.data.remote.ChatRequest
import app.selrora.android.data.remote.ConversationReplyRequest
import app.selrora.android.data.remote.ImproveRequest
import app.selrora.android.data.remote.ScreenshotAnalysisData
import app.selrora.android.data.remote.ScreenshotRequest
import app.selrora.android.data.remote.StartersRequest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Retrofit rejects a baseUrl that does not end in a slash, so any override must keep the trailing
 * "/" for relative endpoint paths to resolve under api/.
 */
class SelroraRepository(
    private val context: Context,
    private val database: SelroraDatabase,
    baseUrl: String = "http://10.0.2.2:8787/api/" // Refers to local backend from Android Emulator
) {
    /**
     * ignoreUnknownKeys lets responses carry fields the models lack. coerceInputValues turns nulls
     * or unknown enum values for non-null fields that have defaults into those defaults instead of
     * failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * Connect and read each time out after 30 seconds, and a timeout surfaces as an exception that
     * the backend methods turn into Result.failure. BASIC logging records only request lines and
     * response codes and sizes, not bodies such as base64 screenshots.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BASIC
            }
        )
        .build()

    /**
     * The converter shares the lenient json instance above, so its parsing rules apply to every
     * API response.
     */
    private val api = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(SelroraApiService::class.java)

    /**
     * These key strings identify already stored values, so renaming them makes both selection
     * flows fall back to their defaults.
     */
    private val selectedToneKey = stringPreferencesKey("selected_tone_name")
    private val selectedLangKey = stringPreferencesKey("selected_lang_code")

    // Reactive custom tones
    val customTones: Flow<List<CustomTone>> = database.customToneDao().getAllCustomTones()

    // Combined tone list for UI
    val allTonesFlow: Flow<List<Tone>> = customTones.map { customList ->
        Tone.DEFAULT_TONES + customList.map { it.toTone() }
    }

    // Reactive selected tone
    val selectedToneFlow: Flow<Tone> = combine(context.dataStore.data, allTonesFlow) { prefs, allTones ->
        val selectedName = prefs[selectedToneKey] ?: Tone.DEFAULT_TONES.first().name
        // combine re-runs this whenever preferences or the tone list change. If the stored name
        // belongs to a custom tone that has since been deleted, find returns null and the first
        // default tone is used.
        allTones.find { it.name == selectedName } ?: Tone.DEFAULT_TONES.first()
    }

    // Reactive selected language
    val selectedLanguageFlow: Flow<Language> = context.dataStore.data.map { prefs ->
        val code = prefs[selectedLangKey] ?: Language.SUPPORTED.first().code
        // An unknown stored code, for example from a language no longer in SUPPORTED, resolves to
        // the first supported language instead of failing.
        Language.SUPPORTED.find { it.code == code } ?: Language.SUPPORTED.first()
    }

    // Reactive saved starters
    val savedStarters: Flow<List<SavedStarter>> = database.savedStarterDao().getAllSavedStarters()

    // Reactive history
    val historyItems: Flow<List<HistoryItem>> = database.historyItemDao().getAllHistory()

    // Preferences write actions
    suspend fun setSelectedTone(tone: Tone) {
        // After this write commits, selectedToneFlow emits again with the matching tone. A name
        // not present in allTonesFlow will still read back as the first default.
        context.dataStore.edit { prefs ->
            prefs[selectedToneKey] = tone.name
        }
    }

    /**
     * Stores only the code; selectedLanguageFlow maps it back to a Language on read.
     */
    suspend fun setSelectedLanguage(lang: Language) {
        context.dataStore.edit { prefs ->
            prefs[selectedLangKey] = lang.code
        }
    }

    // Backend calls
    suspend fun getLiveChatSuggestion(message: String, contextStr: String? = null): Result<String> {
        return try {
            // first() takes a single snapshot of the current selection rather than keeping a
            // collector alive for the request.
            val tone = selectedToneFlow.first()
            val lang = selectedLanguageFlow.first()
            val request = ChatRequest(
                message = message,
                tone = tone,
                language = lang,
                context = contextStr
            )
            val response = api.chat(request)
            // A non-null error field counts as failure even if a reply was also returned.
            if (response.error != null) {
                Result.failure(Exception(response.error))
            } else {
                Result.success(response.reply)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun generateConversationReply(
        messages: List<ConversationMessage>,
        replyTarget: String,
        mode: String = "reply",
        userFacts: String? = null,
        tone: Tone? = null
    ): Result<String> {
        return try {
            // An explicitly passed tone overrides the stored selection for this request only; the
            // language always comes from preferences.
            val requestTone = tone ?: selectedToneFlow.first()
            val lang = selectedLanguageFlow.first()
            val request = ConversationReplyRequest(
                messages = messages,
                replyTarget = replyTarget,
                mode = mode,
                tone = requestTone,
                language = lang,
                userFacts = userFacts
            )
            val response = api.conversationReply(request)
            if (response.error != null) {
                Result.failure(Exception(response.error))
            } else {
                Result.success(response.reply)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Succeeds with the response's starter field, not reply, and the strategy defaults to
     * "natural".
     */
    suspend fun generateStarters(topic: String, strategy: String = "natural", tone: Tone? = null): Result<String> {
        return try {
            val requestTone = tone ?: selectedToneFlow.first()
            val lang = selectedLanguageFlow.first()
            val request = StartersRequest(
                topic = topic,
                strategy = strategy,
                tone = requestTone,
                language = lang
            )
            val response = api.generateStarters(request)
            if (response.error != null) {
                Result.failure(Exception(response.error))
            } else {
                Result.success(response.starter)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun improveReply(
        currentReply: String,
        requestedChange: String,
        conversationContext: String? = null,
        tone: Tone? = null
    ): Result<String> {
        return try {
            val requestTone = tone ?: selectedToneFlow.first()
            val lang = selectedLanguageFlow.first()
            val request = ImproveRequest(
                currentReply = currentReply,
                requestedChange = requestedChange,
                conversationContext = conversationContext,
                tone = requestTone,
                language = lang
            )
            val response = api.improveReply(request)
            if (response.error != null) {
                Result.failure(Exception(response.error))
            } else {
                Result.success(response.reply)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Unlike the text calls, this request carries only the tone and no language.
     */
    suspend fun analyzeScreenshot(imageBase64: String): Result<ScreenshotAnalysisData> {
        return try {
            val tone = selectedToneFlow.first()
            // The MIME type is fixed, so callers must pass JPEG bytes encoded as base64.
            val request = ScreenshotRequest(
                imageBase64 = imageBase64,
                mimeType = "image/jpeg",
                tone = tone
            )
            val response = api.analyzeScreenshot(request)
            // Success needs both no error and a non-null analysis. An empty response with neither
            // field falls through to the generic failure message.
            if (response.error == null && response.analysis != null) {
                Result.success(response.analysis)
            } else {
                Result.failure(Exception(response.error ?: "Failed to analyze screenshot."))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Actions
    suspend fun addCustomTone(tone: CustomTone) {
        // Writes go straight to the DAO with no try/catch, so database exceptions reach the
        // caller.
        database.customToneDao().insertCustomTone(tone)
    }

    suspend fun deleteCustomTone(tone: CustomTone) {
        database.customToneDao().deleteCustomTone(tone)
    }

    /**
     * Records only the tone's name, so a saved starter keeps that name even if its custom tone is
     * later deleted.
     */
    suspend fun saveStarter(topic: String, starter: String, toneName: String) {
        database.savedStarterDao().insertStarter(
            SavedStarter(topic = topic, starter = starter, toneName = toneName)
        )
    }

    suspend fun deleteSavedStarter(starter: SavedStarter) {
        database.savedStarterDao().deleteStarter(starter)
    }

    /**
     * previewText is stored in the item's previewText field.
     */
    suspend fun addHistoryItem(type: String, title: String, previewText: String, generatedReply: String, toneName: String) {
        // The remaining HistoryItem fields take the model's defaults.
        database.historyItemDao().insertHistory(
            HistoryItem(type = type, title = title, previewText = previewText, generatedReply = generatedReply, toneName = toneName)
        )
    }

    suspend fun deleteHistoryItem(item: HistoryItem) {
        database.historyItemDao().deleteHistory(item)
    }

    suspend fun clearHistory() {
        // Removes history rows in one DAO call rather than deleting items one by one.
        database.historyItemDao().clearHistory()
    }
}
