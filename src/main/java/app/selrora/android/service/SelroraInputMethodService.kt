/*
 * An input method service that shows a Compose keyboard and offers AI-generated replies based on
 * the text in the host app's field. It acts as its own lifecycle, view-model and saved-state owner
 * so Compose can run inside the service window. onCreate restores saved state and copies the
 * repository's tone, tone-list and language flows into Compose state, and onCreateInputView moves
 * the lifecycle to resumed and builds the view. Key and action callbacks edit the host field
 * through the current input connection, re-read the field, and call triggerSuggestion,
 * triggerProactiveStarter or refineSuggestion. Each of those cancels the request held in
 * suggestionJob before starting its own, and writes into suggestionText and isLoadingSuggestion,
 * which the view reads.
 */
package app.selrora.android.service

import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.selrora.android.SelroraApp
import app.selrora.android.data.model.Language
import app.selrora.android.data.model.Tone
import app.selrora.android.ui.keyboard.SelroraKeyboardView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The three owner interfaces let the ComposeView find a lifecycle, a view-model store and a
 * saved-state registry in its view tree, since a service window does not supply them.
 */
class SelroraInputMethodService : InputMethodService(), LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {

    /**
     * This registry is driven by hand: ON_CREATE in onCreate, ON_START and ON_RESUME in
     * onCreateInputView, and ON_DESTROY in onDestroy.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val store = ViewModelStore()
    private val savedStateRegistryController = SavedStateRegistryController.create(this)

    /**
     * Main dispatcher because the coroutines write Compose state and call the input connection.
     * SupervisorJob keeps one failing child from cancelling the flow collectors or other requests.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Shared by the three request functions, so starting any new request cancels whichever one is
     * still pending.
     */
    private var suggestionJob: Job? = null

    // Tone state
    private val currentToneState = mutableStateOf(Tone.DEFAULT_TONES.first())
    /**
     * Starts from the default tones and is replaced as soon as the repository's tone list emits.
     */
    private val availableTonesState = mutableStateOf(Tone.DEFAULT_TONES)

    // Reply language
    private val currentLanguageState = mutableStateOf(Language.SUPPORTED.first())

    // The actual message from the host chat
    private val hostMessageState = mutableStateOf("")

    // Autocomplete/Predictive suggestion text state
    private val suggestionText = mutableStateOf("")
    /**
     * True while a request is in flight. Every request path sets it back to false after the
     * repository call returns.
     */
    private val isLoadingSuggestion = mutableStateOf(false)

    // Keyboard layout state
    private val isKeyboardRequestedState = mutableStateOf(false)

    /**
     * These getters satisfy the owner interfaces by handing out the private registry, store and
     * controller declared above.
     */
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore: ViewModelStore get() = store
    override val savedStateRegistry: SavedStateRegistry get() = savedStateRegistryController.savedStateRegistry

    /**
     * Cached copy of the field text, used by getHostInputText when there is no input connection or
     * the editor cannot report its text.
     */
    private var currentComposingText = ""

    override fun onCreate() {
        super.onCreate()
        // The saved-state controller must restore while the lifecycle is still INITIALIZED, so
        // this call has to come before ON_CREATE. Null means there is no earlier state to restore.
        savedStateRegistryController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)

        // Observe selected tone
        serviceScope.launch {
            // Each collector runs until serviceScope is cancelled in onDestroy, mirroring every
            // emission into the matching Compose state.
            val app = SelroraApp.instance
            app.repository.selectedToneFlow.collect { tone ->
                currentToneState.value = tone
            }
        }

        // Observe tones list
        serviceScope.launch {
            val app = SelroraApp.instance
            app.repository.allTonesFlow.collect { tones ->
                availableTonesState.value = tones
            }
        }

        // Observe selected reply language
        serviceScope.launch {
            val app = SelroraApp.instance
            app.repository.selectedLanguageFlow.collect { lang ->
                currentLanguageState.value = lang
            }
        }
    }

    override fun onCreateInputView(): View {
        // The owners are set on the window's decor view as well as on the ComposeView, so lookups
        // that start higher in the hierarchy also find them.
        window?.window?.decorView?.let { decor ->
            decor.setViewTreeLifecycleOwner(this)
            decor.setViewTreeViewModelStoreOwner(this)
            decor.setViewTreeSavedStateRegistryOwner(this)
        }

        // These two events bring the lifecycle to RESUMED before the view is returned, so the
        // composition runs in an active lifecycle.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)

        return ComposeView(this).apply {
            // The composition is disposed when the view leaves the window or is released from a
            // pool, not when the service's lifecycle ends.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setViewTreeLifecycleOwner(this@SelroraInputMethodService)
            setViewTreeViewModelStoreOwner(this@SelroraInputMethodService)
            setViewTreeSavedStateRegistryOwner(this@SelroraInputMethodService)

            // Each state is read through a delegate inside the composition, so writing any of the
            // service's state objects recomposes the keyboard.
            setContent {
                val tone by currentToneState
                val tonesList by availableTonesState
                val language by currentLanguageState
                val actualMessage by hostMessageState
                val showKeyboard by isKeyboardRequestedState
                val sugText by suggestionText
                val isSugLoading by isLoadingSuggestion

                SelroraKeyboardView(
                    currentTone = tone,
                    availableTones = tonesList,
                    currentLanguage = language,
                    hostMessage = actualMessage,
                    showKeyboard = showKeyboard,
                    onShowKeyboardChange = { show -> isKeyboardRequestedState.value = show },
                    onToneSelected = { selectedTone ->
                        currentToneState.value = selectedTone
                        serviceScope.launch {
                            val app = SelroraApp.instance
                            app.repository.setSelectedTone(selectedTone)

                            // Re-generate replies when tone changes, once the tone is stored: the
                            // requests read the stored tone.
                            val active = getHostInputText()
                            // With an empty field but a visible suggestion, the suggestion is
                            // replaced with a starter in the new tone. With both empty, nothing is
                            // requested.
                            if (active.isNotEmpty()) {
                                triggerSuggestion(active, force = true)
                            } else if (suggestionText.value.isNotEmpty()) {
                                triggerProactiveStarter()
                            }
                        }
                    },
                    suggestionText = sugText,
                    isLoadingSuggestion = isSugLoading,
                    onKeyTap = { key ->
                        currentInputConnection?.commitText(key, 1)
                        currentComposingText = getHostInputText()
                        triggerSuggestion(currentComposingText)
                    },
                    onBackspaceTap = {
                        currentInputConnection?.deleteSurroundingText(1, 0)
                        currentComposingText = getHostInputText()

                        if (currentComposingText.isNotEmpty()) {
                            // Backspacing the field down to empty clears the suggestion here
                            // rather than starting a request.
                            triggerSuggestion(currentComposingText)
                        } else {
                            suggestionText.value = ""
                        }
                    },
                    onSendTap = {
                        val editorInfo = currentInputEditorInfo
                        val imeOptions = editorInfo?.imeOptions?.and(EditorInfo.IME_MASK_ACTION)
                        if (imeOptions != null && imeOptions != EditorInfo.IME_ACTION_NONE && imeOptions != EditorInfo.IME_ACTION_UNSPECIFIED) {
                            // The action bits are masked out of imeOptions. For example,
                            // IME_ACTION_SEND is performed as an editor action, while NONE,
                            // UNSPECIFIED or a missing EditorInfo falls through to a plain Enter
                            // key.
                            currentInputConnection?.performEditorAction(imeOptions)
                        } else {
                            // A full Enter key press is sent as a down event followed by an up
                            // event.
                            currentInputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                            currentInputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
                        }
                        currentComposingText = ""
                        hostMessageState.value = ""
                        suggestionText.value = ""
                    },
                    onSpaceTap = {
                        currentInputConnection?.commitText(" ", 1)
                        currentComposingText = getHostInputText()
                        triggerSuggestion(currentComposingText)
                    },
                    onApplySuggestion = { reply ->
                        replaceHostInput(reply)
                    },
                    onProactiveSuggestionRequest = {
                        val currentSugForAvoid = suggestionText.value
                        suggestionText.value = ""
                        isLoadingSuggestion.value = true
                        val active = getHostInputText()
                        if (active.isNotEmpty()) {
                            // The cache is refreshed first so later fallbacks in getHostInputText
                            // see the current field text.
                            currentComposingText = active
                            // force skips the debounce, and the suggestion cleared above is passed
                            // on so the request can ask for a different reply.
                            triggerSuggestion(active, force = true, avoidPrevious = currentSugForAvoid)
                        } else {
                            // With an empty field there is nothing to reply to, so a conversation
                            // starter is requested instead.
                            triggerProactiveStarter()
                        }
                    },
                    onCustomInstructionRequest = { instruction ->
                        refineSuggestion(instruction)
                    },
                    onOpenAppRequest = {
                        val intent = packageManager.getLaunchIntentForPackage(packageName)
                        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        if (intent != null) startActivity(intent)
                    },
                    onHideKeyboardRequest = {
                        requestHideSelf(0)
                    },
                    onSwitchKeyboardRequest = {
                        val switched = switchToNextInputMethod(false)
                        if (!switched) {
                            // switchToNextInputMethod returns false when it does not switch, and
                            // the system picker is then shown instead.
                            val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
                            imm?.showInputMethodPicker()
                        }
                    }
                )
            }
        }
    }

    /**
     * Runs each time the keyboard attaches to a field. It hides the letter keyboard again and
     * seeds the cache and host message from the field's current text.
     */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        
        // Reset keyboard visibility state
        isKeyboardRequestedState.value = false

        val active = getHostInputText()
        currentComposingText = active
        hostMessageState.value = active

        // Trigger prediction when the field already has text
        if (active.isNotEmpty()) {
            // An empty field starts no request, so any suggestion from a previous field stays
            // until the next edit.
            triggerSuggestion(active)
        }
    }

    /**
     * Rebuilds the field text from up to 1000 characters before the cursor, the selection and up
     * to 1000 after, then trims it. For example, "Hi th" + "" + "ere " gives "Hi there".
     */
    private fun getHostInputText(): String {
        val ic = currentInputConnection
        if (ic == null) {
            return currentComposingText
        }
        // The null check on this read, not on the others, decides whether the editor answered at
        // all.
        val textBefore = ic.getTextBeforeCursor(1000, 0)
        val before = textBefore?.toString() ?: ""
        val selected = ic.getSelectedText(0)?.toString() ?: ""
        val after = ic.getTextAfterCursor(1000, 0)?.toString() ?: ""
        val joined = (before + selected + after).trim()
        // An editor that can't report its text falls back to the last cached text; an empty one
        // reads as empty. This also refreshes hostMessageState as a side effect.
        val fresh = if (textBefore != null) joined else currentComposingText.trim()
        // Every caller therefore also updates the host message shown in the keyboard.
        hostMessageState.value = fresh
        return fresh
    }

    /**
     * Replaces the field with the reply by deleting up to 2000 characters on each side of the
     * cursor and committing the reply. It then clears the cache, host message and suggestion.
     * Without an input connection it does nothing.
     */
    private fun replaceHostInput(reply: String) {
        val ic = currentInputConnection ?: return
        val before = ic.getTextBeforeCursor(2000, 0)?.toString() ?: ""
        val after = ic.getTextAfterCursor(2000, 0)?.toString() ?: ""
        // The counts come from what was actually read, so a field shorter than 2000 characters is
        // deleted exactly.
        ic.deleteSurroundingText(before.length, after.length)
        ic.commitText(reply, 1)
        currentComposingText = ""
        hostMessageState.value = ""
        suggestionText.value = ""
    }

    /**
     * Returns true for text or number password variations, or when the editor asks for no
     * personalized learning. For example, TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD
     * returns true, and a null EditorInfo returns false.
     */
    private fun isSensitiveField(info: EditorInfo?): Boolean {
        if (info == null) return false
        val inputClass = info.inputType and InputType.TYPE_MASK_CLASS
        val variation = info.inputType and InputType.TYPE_MASK_VARIATION
        if (inputClass == InputType.TYPE_CLASS_TEXT &&
            (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
        ) return true
        if (inputClass == InputType.TYPE_CLASS_NUMBER &&
            variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
        ) return true
        // Checked last, so it also covers plain text fields that only set this flag.
        return (info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0
    }

    /**
     * Requests a reply to the field text after a 450 ms debounce, or at once when force is set.
     * avoidPrevious names a suggestion the new reply must not repeat.
     */
    private fun triggerSuggestion(text: String, force: Boolean = false, avoidPrevious: String? = null) {
        val cleanText = text.trim()
        // Sensitive fields are checked before anything else: any pending request is cancelled and
        // nothing is shown.
        if (isSensitiveField(currentInputEditorInfo)) {
            suggestionJob?.cancel()
            suggestionText.value = ""
            isLoadingSuggestion.value = false
            return
        }
        if (cleanText.isEmpty()) {
            suggestionText.value = ""
            isLoadingSuggestion.value = false
            return
        }

        // Cancelling here is what makes the debounce work. Keys tapped less than 450 ms apart each
        // cancel the previous delayed job, so only the last one reaches the repository.
        suggestionJob?.cancel()
        suggestionJob = serviceScope.launch {
            if (!force) {
                delay(450) // Simple 450ms debounce
            }
            
            // Loading starts only after the debounce, so the old suggestion stays visible while
            // the user is still typing.
            isLoadingSuggestion.value = true
            suggestionText.value = ""

            // The avoid instruction is built only when avoidPrevious has non-blank text. Otherwise
            // null is passed and the request carries no extra instruction.
            val app = SelroraApp.instance
            
            // Ask for a reply that differs from the previous suggestion
            val avoidPart = if (!avoidPrevious.isNullOrBlank()) 
                "Generate a fresh, completely different alternative reply. Do NOT repeat or rephrase: \"$avoidPrevious\""
            else null
            
            // The repository returns a Result, so a failed request lands in onFailure below
            // instead of throwing into the scope.
            val result = app.repository.getLiveChatSuggestion(cleanText, avoidPart)
            isLoadingSuggestion.value = false

            // On failure the suggestion stays empty, because it was cleared before the request.
            result.onSuccess { reply ->
                suggestionText.value = reply
            }.onFailure {
                // Ignore in background
            }
        }
    }

    /**
     * Asks for a conversation starter in the current tone when there is no field text to reply to,
     * and falls back to a fixed line per tone if the request fails.
     */
    private fun triggerProactiveStarter() {
        suggestionJob?.cancel()
        suggestionJob = serviceScope.launch {
            isLoadingSuggestion.value = true
            
            // The tone is read once at launch, so the request and the fallback use that tone even
            // if the user changes it during the request.
            val tone = currentToneState.value
            val app = SelroraApp.instance
            val result = app.repository.generateStarters(
                topic = "start a fun, charming text conversation",
                strategy = "natural",
                tone = tone
            )
            
            // Cleared before either branch below, so the fallback also ends the loading state.
            isLoadingSuggestion.value = false
            result.onSuccess { proactive ->
                suggestionText.value = proactive
            }.onFailure {
                // Return style-based fallback proactive starter
                val fallback = when (tone.name.lowercase()) {
                    "savage" -> "I survived another day without talking to you, but barely 💅"
                    "formal" -> "Good day! I hope you are having a productive week."
                    "flirty" -> "I was just thinking about you and couldn't help but smile 😉"
                    "funny" -> "Quick question: on a scale of 1 to 10, how much are you procrastinating right now? 😂"
                    "demon" -> "You knew I was trouble the moment you met me 🔥"
                    else -> "Hey! How has your day been going so far? ✨"
                }
                // The fallback is chosen by the lowercased tone name. For example, "Formal" picks
                // the formal line, and a name with no case of its own gets the generic greeting.
                suggestionText.value = fallback
            }
        }
    }

    /**
     * Rewrites the visible suggestion according to the user's instruction. With no suggestion
     * shown it returns before cancelling or starting anything.
     */
    private fun refineSuggestion(instruction: String) {
        val currentSug = suggestionText.value.trim()
        if (currentSug.isEmpty()) return
        
        // In a sensitive field the chat text is never read, so an empty string is used and passed
        // on as null.
        val chatInput = if (isSensitiveField(currentInputEditorInfo)) "" else getHostInputText()
        
        suggestionJob?.cancel()
        suggestionJob = serviceScope.launch {
            isLoadingSuggestion.value = true
            val app = SelroraApp.instance
            // ifEmpty turns empty field text into null, so the repository receives either real
            // text or nothing.
            val result = app.repository.improveReply(currentSug, instruction, chatInput.ifEmpty { null })
            isLoadingSuggestion.value = false
            
            // There is no failure branch, so a failed refinement leaves the earlier suggestion in
            // place.
            result.onSuccess { refined ->
                suggestionText.value = refined
            }
        }
    }

    /**
     * Cancelling the scope stops the flow collectors and any pending request. The lifecycle is
     * then destroyed and the view-model store cleared.
     */
    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        store.clear()
    }
}
