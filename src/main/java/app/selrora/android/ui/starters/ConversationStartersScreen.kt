/*
 * Collects a topic, a tone and a strategy, asks the repository for an opener and shows it with
 * refinement controls underneath. Only tones that are not locked by the billing state are offered.
 * That state comes from two billing flows. Every piece of screen state is a plain MutableState
 * holder, so the same holders can be handed to ConversationStartersContent, and its writes show up
 * here. A failed request shows its message in a banner above any opener already on screen.
 */
package app.selrora.android.ui.starters

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.selrora.android.SelroraApp
import app.selrora.android.billing.isLocked
import app.selrora.android.ui.navigation.BackTopBar
import app.selrora.android.data.model.Tone
import app.selrora.android.ui.theme.CharmPink
import kotlinx.coroutines.launch

/** Ways to open a conversation, sent to the backend as the starter strategy. */
private val STRATEGIES = listOf("natural", "playful", "curious", "direct")

@Composable
fun ConversationStartersScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val billingManager = SelroraApp.instance.billingManager
    // Until the billing flows emit, the tone row is filtered as if the user were not Pro and had
    // bought nothing.
    val isPro by billingManager.isProFlow.collectAsState(initial = false)
    val purchasedIds by billingManager.purchasedIdsFlow.collectAsState(initial = emptySet())
    // Kept as MutableState objects rather than delegated properties so they can be passed down and
    // written by child composables.
    val topic = remember { mutableStateOf("") }
    val selectedTone = remember { mutableStateOf(Tone.DEFAULT_TONES.first()) }
    // Nullable, with STRATEGIES.first() as the fallback when a request is built.
    val strategy = remember { mutableStateOf<String?>(STRATEGIES.first()) }
    val generatedStarter = remember { mutableStateOf("") }
    val isGenerating = remember { mutableStateOf(false) }
    val isRefining = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val customRefinement = remember { mutableStateOf("") }
    // Rebuilt on each recomposition; these labels are handed to the refinement content.
    val revisionChips = listOf("Shorter", "More playful", "More curious", "Add humor", "Bolder")

    Scaffold(
        topBar = { BackTopBar("Conversation Starters", onBack) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            OutlinedTextField(
                value = topic.value,
                onValueChange = { topic.value = it },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                label = { Text("Who and what") },
                placeholder = { Text("A classmate who just got back from Japan") },
            )
            Spacer(Modifier.height(16.dp))
            Text("Select Tone", modifier = Modifier.padding(bottom = 8.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tones still locked in the Tone shop are not offered.
                for (tone in Tone.DEFAULT_TONES.filterNot { it.isLocked(isPro, purchasedIds) }) {
                    // Selection is matched by tone name, so a tone instance with the same name as
                    // the stored one shows as selected.
                    val isSelected = tone.name == selectedTone.value.name
                    Surface(
                        modifier = Modifier.clickable { selectedTone.value = tone },
                        shape = CircleShape,
                        color = if (isSelected) CharmPink else MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Text(
                            text = tone.name,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("Strategy", modifier = Modifier.padding(bottom = 8.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                STRATEGIES.forEach { option ->
                    FilterChip(
                        selected = strategy.value == option,
                        onClick = { strategy.value = option },
                        label = { Text(option.replaceFirstChar { it.uppercase() }) },
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // Setting the flag before launching disables the button at once, so a second tap
            // cannot start another request.
            Button(
                onClick = {
                    isGenerating.value = true
                    errorMessage.value = null
                    scope.launch {
                        // The topic is trimmed first, so "  a coworker  " is sent as "a coworker".
                        val result = SelroraApp.instance.repository.generateStarters(
                            topic.value.trim(),
                            strategy.value ?: STRATEGIES.first(),
                            selectedTone.value,
                        )
                        // Cleared before the result is applied, on both success and failure.
                        isGenerating.value = false
                        // Success replaces the earlier opener. Failure leaves the earlier opener
                        // on screen under the new error banner.
                        result.onSuccess { generatedStarter.value = it }
                            .onFailure { errorMessage.value = it.message ?: "Failed to create an opener." }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = topic.value.isNotBlank() && !isGenerating.value,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CharmPink),
            ) {
                Text(if (isGenerating.value) "Generating..." else "Generate Opener", fontWeight = FontWeight.Bold)
            }
            errorMessage.value?.let { message ->
                Spacer(Modifier.height(16.dp))
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer) {
                    Text(message, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
                }
            }
            val starter = generatedStarter.value
            // The empty string means no opener yet, so the result card stays hidden until the
            // first success.
            if (starter.isNotEmpty()) {
                Spacer(Modifier.height(24.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                ) {
                    // Hands over the scope, the context and the same state holders, so any change
                    // the content makes to the starter, error or refinement state appears on this
                    // screen.
                    ConversationStartersContent(
                        starter = starter,
                        selectedTone = selectedTone,
                        scope = scope,
                        context = context,
                        topic = topic,
                        revisionChips = revisionChips,
                        generatedStarter = generatedStarter,
                        isRefining = isRefining,
                        errorMessage = errorMessage,
                        strategy = strategy,
                        customRefinement = customRefinement,
                    )
                }
            }
        }
    }
}
