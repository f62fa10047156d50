/*
 * Lists history items collected from the app-wide repository under a History heading, or shows a
 * placeholder when the list is empty. A Clear all button sets a remembered flag that opens a
 * confirmation dialog. Confirming launches ClearHistoryAction on the screen's coroutine scope.
 * Rows are drawn through HistoryItemContent, which is rebuilt on each composition from the current
 * list, context, scope and repository.
 */
package app.selrora.android.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.selrora.android.SelroraApp
import kotlinx.coroutines.launch

@Composable
fun HistoryScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = SelroraApp.instance.repository
    // Read once per composition: the lazy list runs its key and item lambdas later, on this same list.
    val items = repository.historyItems.collectAsState(initial = emptyList()).value
    // The flag survives recomposition but not leaving the screen, so the dialog starts closed each
    // time History is composed again.
    val showClearDialog = remember { mutableStateOf(false) }
    // Keyed on the repository, so the same action object is reused across recompositions and is
    // rebuilt only when a different repository instance is seen.
    val clearHistory = remember(repository) { ClearHistoryAction(repository, showClearDialog) }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("History", fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
            // The button is disabled while the list is empty, and that includes the moment before
            // the first emission, since collection starts from an empty list.
            TextButton(onClick = { showClearDialog.value = true }, enabled = items.isNotEmpty()) {
                Text("Clear all")
            }
        }
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No history yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            val content = HistoryItemContent(items, context, scope, repository)
            LazyColumn {
                // Keying by item id keeps each row's identity stable when other entries are
                // deleted; duplicate ids would be rejected by the lazy list.
                items(items.size, key = { items[it].id }) { index -> with(content) { invoke(index) } }
            }
        }
    }

    // In this code only Cancel and an outside dismiss reset the flag. The Clear path instead
    // launches clearHistory, which was built with the flag.
    if (showClearDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearDialog.value = false },
            title = { Text("Clear history?") },
            text = { Text("Every saved reply in History will be deleted.") },
            confirmButton = { TextButton(onClick = { scope.launch { clearHistory() } }) { Text("Clear") } },
            dismissButton = { TextButton(onClick = { showClearDialog.value = false }) { Text("Cancel") } },
        )
    }
}
