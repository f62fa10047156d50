/*
 * Shows two settings: the reply language and the daily reminders switch. Neither control keeps
 * local state. The language comes from the repository's flow and is written back through a suspend
 * setter. The switch position comes from WorkManager's view of the unique daily work. After a tap,
 * a control changes only once its source reports the new value.
 */
package app.selrora.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.work.WorkManager
import app.selrora.android.SelroraApp
import app.selrora.android.data.model.Language
import app.selrora.android.notification.NotificationHelper
import app.selrora.android.ui.theme.CharmPink
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = SelroraApp.instance.repository
    // Until the flow emits, the first supported language shows as selected, so Language.SUPPORTED
    // must not be empty, or first() throws.
    val selectedLanguage by repository.selectedLanguageFlow.collectAsState(initial = Language.SUPPORTED.first())
    // The switch shows whether the daily work is scheduled, as WorkManager reports it.
    val dailyWork by remember(context) {
        // Remembering the flow keeps one collection running; a new flow on each recomposition
        // would restart it.
        WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(NotificationHelper.WORK_NAME)
    }.collectAsState(initial = emptyList())
    // Work that is enqueued, running or blocked counts as on. An empty list, or only cancelled,
    // succeeded or failed work, counts as off.
    val remindersEnabled = dailyWork.any { !it.state.isFinished }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Settings", modifier = Modifier.padding(top = 4.dp), fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        Text("REPLY LANGUAGE", modifier = Modifier.padding(top = 12.dp), color = CharmPink, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        Language.SUPPORTED.forEach { language ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(selected = language == selectedLanguage) {
                        // The radio button moves only when the repository flow emits the new
                        // language.
                        scope.launch { repository.setSelectedLanguage(language) }
                    }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = language == selectedLanguage, onClick = null)
                Text(language.name, modifier = Modifier.padding(start = 12.dp), fontSize = 15.sp)
            }
        }
        Text("NOTIFICATIONS", modifier = Modifier.padding(top = 16.dp), color = CharmPink, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Daily reminders", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("A texting idea every morning", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Switch(
                checked = remindersEnabled,
                onCheckedChange = { NotificationHelper.setDailyRemindersEnabled(context, it) },
            )
        }
    }
}
