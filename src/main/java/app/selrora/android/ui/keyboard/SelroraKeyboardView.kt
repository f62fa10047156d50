/*
 * Draws the keyboard's panel in Compose. From top to bottom it shows a row of tone chips with the
 * reply language, a line for the message being replied to, a suggestion card, quick rewrite chips,
 * a row of action icons and, optionally, the typing keys. The view keeps no text or suggestion
 * state: each tap is reported through a callback, and the caller sends back the tone, language,
 * host message and suggestion. Billing flows from the app-wide billing manager decide which tones
 * get a chip. The typing keys keep their own mode and shift state inside TypingKeys.
 */
package app.selrora.android.ui.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.selrora.android.SelroraApp
import app.selrora.android.billing.isLocked
import app.selrora.android.data.model.Language
import app.selrora.android.data.model.Tone
import app.selrora.android.ui.theme.CharmPink
import app.selrora.android.ui.theme.CharmPurple

/**
 * Each label is sent unchanged through onCustomInstructionRequest when its chip is tapped.
 */
private val QUICK_INSTRUCTIONS = listOf("Shorter", "Warmer", "Funnier", "More confident")
/**
 * There are three letter rows; the shift key goes before the last row and backspace goes after it.
 */
private val LETTER_ROWS = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
/**
 * Each string is split into one key per Char, so every symbol here must be a single character; the
 * escaped quote becomes one key.
 */
private val NUMBER_ROWS = listOf("1234567890", "-/:;()$&@\"", ".,?!'#%*")
/**
 * Emoji are held as strings, not Chars, because many need more than one UTF-16 unit, for example a
 * surrogate pair or a base sign followed by a variation selector.
 */
private val EMOJI_ROWS = listOf(
    listOf("😊", "😂", "😍", "😘", "😉", "😎", "🤔", "😅"),
    listOf("❤️", "🔥", "✨", "👍", "🙏", "🎉", "💯", "😈"),
    listOf("🥺", "😭", "🙌", "👀", "💅", "🤣", "😇", "💬"),
)

/**
 * The keyboard's whole UI: the suggestion panel on top, and the typing keys when [showKeyboard].
 * Tones that are still locked in the Tone shop (a product not owned, and no Pro) are not offered.
 */
@Composable
fun SelroraKeyboardView(
    currentTone: Tone,
    availableTones: List<Tone>,
    currentLanguage: Language,
    hostMessage: String,
    showKeyboard: Boolean,
    onShowKeyboardChange: (Boolean) -> Unit,
    onToneSelected: (Tone) -> Unit,
    suggestionText: String,
    isLoadingSuggestion: Boolean,
    onKeyTap: (String) -> Unit,
    onBackspaceTap: () -> Unit,
    onSendTap: () -> Unit,
    onSpaceTap: () -> Unit,
    onApplySuggestion: (String) -> Unit,
    onProactiveSuggestionRequest: () -> Unit,
    onCustomInstructionRequest: (String) -> Unit,
    onOpenAppRequest: () -> Unit,
    onHideKeyboardRequest: () -> Unit,
    onSwitchKeyboardRequest: () -> Unit,
) {
    // The flows start as not Pro and no purchases, so tones that have a product ID are hidden
    // until the billing state arrives.
    val billingManager = SelroraApp.instance.billingManager
    val isPro by billingManager.isProFlow.collectAsState(initial = false)
    val purchasedIds by billingManager.purchasedIdsFlow.collectAsState(initial = emptySet())
    // Example: with isPro false and purchasedIds empty, a tone with a non-null productID is
    // dropped and a tone with a null productID stays. With isPro true, every tone stays.
    val unlockedTones = availableTones.filterNot { it.isLocked(isPro, purchasedIds) }

    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(8.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // currentTone does not have to be in this list. If it is locked it gets no chip, and
            // then no chip is highlighted.
            unlockedTones.forEach { tone ->
                val selected = tone.name == currentTone.name
                // Tones are matched by name rather than by equality, and tapping the selected chip
                // does nothing, so onToneSelected fires only on a real change.
                Surface(
                    modifier = Modifier.clickable { if (!selected) onToneSelected(tone) },
                    shape = CircleShape,
                    color = if (selected) CharmPink else MaterialTheme.colorScheme.surface,
                ) {
                    Text(
                        "${tone.emoji} ${tone.name}",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
                        fontSize = 12.sp,
                    )
                }
            }
            // The language label sits at the end of the scrolling chip row, so when there are many
            // tones it can be scrolled out of view.
            Text(currentLanguage.name, color = CharmPurple, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        // The line is left out when there is no host message, and a long message is cut to one
        // line with an ellipsis.
        if (hostMessage.isNotEmpty()) {
            Text(
                "Replying to: $hostMessage",
                modifier = Modifier.padding(top = 6.dp),
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The card is tappable only while a finished, non-empty suggestion is shown, so
        // onApplySuggestion never receives an empty string or a text that is still loading from
        // here.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .clickable(enabled = suggestionText.isNotEmpty() && !isLoadingSuggestion) { onApplySuggestion(suggestionText) },
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Loading takes priority over text: an old suggestion that is still present while
                // a new one loads stays hidden behind the spinner.
                when {
                    isLoadingSuggestion -> {
                        CircularProgressIndicator(strokeWidth = 2.dp, color = CharmPink, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Writing a suggestion…", fontSize = 13.sp)
                    }
                    suggestionText.isNotEmpty() -> Text(suggestionText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    else -> Text("Type a message, or tap ↻ for an opener", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // The quick-instruction chips follow the same rule as the card and appear only for a
        // finished, non-empty suggestion.
        if (suggestionText.isNotEmpty() && !isLoadingSuggestion) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                QUICK_INSTRUCTIONS.forEach { instruction ->
                    Surface(
                        modifier = Modifier.clickable { onCustomInstructionRequest(instruction) },
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        Text(instruction, modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp), fontSize = 11.sp)
                    }
                }
            }
        }
        // Of the five icons, only the keys toggle has logic here: it asks the caller to flip
        // showKeyboard. The other four call their callbacks directly.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            IconButton(onClick = onProactiveSuggestionRequest) { Icon(Icons.Default.Refresh, contentDescription = "New suggestion") }
            IconButton(onClick = { onShowKeyboardChange(!showKeyboard) }) {
                Icon(Icons.Default.Keyboard, contentDescription = if (showKeyboard) "Hide keys" else "Show keys")
            }
            IconButton(onClick = onOpenAppRequest) { Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Open Selrora") }
            IconButton(onClick = onSwitchKeyboardRequest) { Icon(Icons.Default.Language, contentDescription = "Switch keyboard") }
            IconButton(onClick = onHideKeyboardRequest) { Icon(Icons.Default.KeyboardHide, contentDescription = "Hide keyboard") }
        }
        // When hidden, TypingKeys leaves the composition, so its mode and shift state start again
        // at letters and lowercase the next time it is shown.
        if (showKeyboard) {
            TypingKeys(onKeyTap, onBackspaceTap, onSendTap, onSpaceTap)
        }
    }
}

/**
 * Letters, numbers and emoji sets. One tap on shift capitalizes the next letter only, a second tap
 * locks capitals, a third goes back to lowercase.
 */
@Composable
private fun TypingKeys(
    onKeyTap: (String) -> Unit,
    onBackspaceTap: () -> Unit,
    onSendTap: () -> Unit,
    onSpaceTap: () -> Unit,
) {
    // Both states are remembered only inside this composable, so the parent never sees the current
    // mode or shift state.
    var mode by remember { mutableStateOf(KeyboardMode.LETTERS) }
    var shift by remember { mutableStateOf(ShiftState.LOWERCASE) }

    // Example: when SHIFTED, tapping q sends Q and drops back to LOWERCASE; when CAPS_LOCK, it
    // sends Q and stays locked.
    fun typeLetter(letter: Char) {
        onKeyTap(if (shift == ShiftState.LOWERCASE) "$letter" else "${letter.uppercaseChar()}")
        if (shift == ShiftState.SHIFTED) shift = ShiftState.LOWERCASE
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when (mode) {
            KeyboardMode.LETTERS -> LETTER_ROWS.forEachIndexed { index, row ->
                KeyRow {
                    // Shift and backspace each weigh 1.5, so the last row totals 1.5 + 7 + 1.5 =
                    // 10, the same width share as the ten-key top row.
                    if (index == LETTER_ROWS.lastIndex) {
                        val label = when (shift) {
                            ShiftState.LOWERCASE -> "⇧"
                            ShiftState.SHIFTED -> "⬆"
                            ShiftState.CAPS_LOCK -> "⇪"
                        }
                        Key(label, weight = 1.5f) {
                            // The exhaustive when above shows ShiftState has exactly three
                            // entries, so the step wraps after the last one. From ordinal 2, (2 +
                            // 1) % 3 = 0, which returns to the first entry.
                            shift = ShiftState.entries[(shift.ordinal + 1) % ShiftState.entries.size]
                        }
                    }
                    // The key's label is built with the same shift test as typeLetter, so the
                    // label always matches the character that a tap sends.
                    row.forEach { letter ->
                        Key(if (shift == ShiftState.LOWERCASE) "$letter" else "${letter.uppercaseChar()}") { typeLetter(letter) }
                    }
                    if (index == LETTER_ROWS.lastIndex) Key("⌫", weight = 1.5f, onClick = onBackspaceTap)
                }
            }
            KeyboardMode.NUMBERS -> NUMBER_ROWS.forEachIndexed { index, row ->
                KeyRow {
                    // Symbols go straight to onKeyTap; shift state has no effect in this mode but
                    // is kept for when letters return.
                    row.forEach { symbol -> Key("$symbol") { onKeyTap("$symbol") } }
                    if (index == NUMBER_ROWS.lastIndex) Key("⌫", weight = 1.5f, onClick = onBackspaceTap)
                }
            }
            // The emoji rows have no backspace, so deleting needs a switch back to letters or
            // numbers first.
            KeyboardMode.EMOJIS -> EMOJI_ROWS.forEach { row ->
                KeyRow { row.forEach { emoji -> Key(emoji) { onKeyTap(emoji) } } }
            }
        }
        // Every mode shares this bottom row. 123 and ABC toggle between numbers and letters, and
        // the emoji key toggles between emoji and letters; from numbers, the emoji key goes
        // straight to emoji.
        KeyRow {
            Key(if (mode == KeyboardMode.NUMBERS) "ABC" else "123", weight = 1.5f) {
                mode = if (mode == KeyboardMode.NUMBERS) KeyboardMode.LETTERS else KeyboardMode.NUMBERS
            }
            Key(if (mode == KeyboardMode.EMOJIS) "ABC" else "😊", weight = 1.5f) {
                mode = if (mode == KeyboardMode.EMOJIS) KeyboardMode.LETTERS else KeyboardMode.EMOJIS
            }
            // The weights in this row total 9.5, so space gets 5/9.5, a little over half of the
            // width left after the 4 dp gaps.
            Key("space", weight = 5f, onClick = onSpaceTap)
            Key("⏎", weight = 1.5f, onClick = onSendTap)
        }
    }
}

@Composable
private fun KeyRow(content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), content = content)
}

@Composable
private fun RowScope.Key(label: String, weight: Float = 1f, onClick: () -> Unit) {
    Box(
        Modifier
            .weight(weight)
            .height(42.dp)
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, fontSize = 16.sp)
    }
}
