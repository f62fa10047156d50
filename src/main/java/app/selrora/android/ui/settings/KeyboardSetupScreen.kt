/*
 * Walks the user through two keyboard steps. The first is having this app's input method enabled;
 * the second is having it set as the current keyboard. Each step shows its status and has a button
 * that opens the matching system screen or dialog. Both statuses come from system queries,
 * InputMethodManager's enabled list and the secure default-input-method setting. They are worked
 * out inside a remember keyed on a resume counter. KeyboardSetupStep only draws one step card from
 * the values it is given.
 */
package app.selrora.android.ui.settings

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.selrora.android.ui.navigation.BackTopBar
import app.selrora.android.ui.theme.CharmPink

/**
 * Each step shows whether Android already has it done; the state is read again whenever the screen
 * resumes, so it follows changes made in the system's settings.
 */
@Composable
fun KeyboardSetupScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Each ON_RESUME raises this counter, and because it is the remember key below, both checks
    // run again on every resume.
    var resumeCount by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumeCount++ }
    val (isEnabled, isDefault) = remember(resumeCount) {
        // Any enabled input method whose package is this app's package counts as enabled.
        val enabled = imm.enabledInputMethodList.any { it.packageName == context.packageName }
        // The setting holds a component name like "package/class", or null when unset; null yields
        // false.
        val default = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        // Checking the package with a trailing "/" avoids false matches:
        // "app.selrora.android.beta/X" does not start with "app.selrora.android/".
        enabled to (default?.startsWith(context.packageName + "/") == true)
    }

    Scaffold(
        topBar = { BackTopBar("Keyboard Setup", onBack) },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Use Selrora's suggestions while you type in any app.", fontSize = 14.sp)
            KeyboardSetupStep(
                number = 1,
                title = "Enable the Selrora keyboard",
                done = isEnabled,
                doneText = "Selrora is enabled",
                pendingText = "Selrora is not enabled",
                actionLabel = "Open keyboard settings",
                onAction = {
                    context.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                },
            )
            KeyboardSetupStep(
                number = 2,
                title = "Switch to Selrora",
                done = isDefault,
                doneText = "Selrora is your keyboard",
                pendingText = "Another keyboard is in use",
                actionLabel = "Choose keyboard",
                onAction = { imm.showInputMethodPicker() },
            )
        }
    }
}

/**
 * Draws one numbered step card: a title, a status line picked by done, and an action button. The
 * button stays enabled even when the step is done.
 */
@Composable
private fun KeyboardSetupStep(
    number: Int,
    title: String,
    done: Boolean,
    doneText: String,
    pendingText: String,
    actionLabel: String,
    onAction: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$number", color = CharmPink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.width(12.dp))
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            }
            // The check mark and hollow circle come before the done or pending text, e.g. done =
            // true gives "✅ Selrora is enabled".
            Text(
                if (done) "✅ $doneText" else "⚪ $pendingText",
                modifier = Modifier.padding(vertical = 8.dp),
                fontSize = 13.sp,
            )
            Button(
                onClick = onAction,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CharmPink),
            ) { Text(actionLabel, fontWeight = FontWeight.Bold) }
        }
    }
}
