/*
 * Lets the user pick an image, turns it into Base64 JPEG off the main thread and sends it to the
 * repository's screenshot analysis. The detected app, the message being answered and each
 * suggested reply are then shown, each suggestion with a Copy button. Three state values drive the
 * screen: isAnalyzing locks the button and changes its label, errorMessage shows a banner, and
 * analysis holds the latest result. Each new pick clears the old result and error before its
 * request starts. The request runs in the composition's coroutine scope, so it is cancelled if the
 * screen leaves composition.
 */
package app.selrora.android.ui.screenshot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.selrora.android.SelroraApp
import app.selrora.android.ui.navigation.BackTopBar
import app.selrora.android.data.remote.ScreenshotAnalysisData
import app.selrora.android.ui.starters.copyToClipboard
import app.selrora.android.ui.theme.CharmPink
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ScreenshotScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held with remember, so the values last across recompositions but not across a configuration
    // change.
    var isAnalyzing by remember { mutableStateOf(false) }
    var analysis by remember { mutableStateOf<ScreenshotAnalysisData?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // A cancelled pick hands back null and leaves the screen as it was.
        if (uri != null) {
            // Clearing first means an old result or error never shows beside the "Analyzing..."
            // label.
            isAnalyzing = true
            errorMessage = null
            analysis = null
            scope.launch {
                // Decoding and compressing run on the IO dispatcher. mapCatching puts a failed
                // read and a failed analysis into the same Result, so one failure path covers
                // both.
                val result = runCatching { withContext(Dispatchers.IO) { readAsJpegBase64(context, uri) } }
                    .mapCatching { SelroraApp.instance.repository.analyzeScreenshot(it).getOrThrow() }
                // Cleared before branching, so the button comes back after both success and
                // failure.
                isAnalyzing = false
                // An exception without a message falls back to the fixed text.
                result.onSuccess { analysis = it }
                    .onFailure { errorMessage = it.message ?: "Failed to analyze screenshot." }
            }
        }
    }

    Scaffold(
        topBar = { BackTopBar("Screenshot Reply", onBack) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Choose a screenshot of a chat. Selrora finds the message to answer and suggests replies.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                fontSize = 14.sp,
            )
            Button(
                onClick = { picker.launch("image/*") },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !isAnalyzing,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CharmPink),
            ) {
                Text(if (isAnalyzing) "Analyzing..." else "Choose Screenshot", fontWeight = FontWeight.Bold)
            }
            errorMessage?.let { message ->
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer) {
                    Text(message, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
                }
            }
            // Each optional field shows only when present. An empty suggestion list shows nothing
            // below the header lines.
            analysis?.let { data ->
                data.detectedApp?.let { Text("Detected app: $it", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                data.replyTargetMessage?.let { Text("Replying to: “$it”", fontSize = 14.sp) }
                data.suggestedReplies.forEach { suggestion ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(suggestion.tone.uppercase(), color = CharmPink, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                            Text(suggestion.reply, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                                // Copies only this card's reply text.
                                TextButton(onClick = { copyToClipboard(context, suggestion.reply) }) { Text("Copy") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The repository always labels the image as JPEG, so whatever was picked is decoded and encoded
 * again as JPEG before it is sent.
 */
private fun readAsJpegBase64(context: Context, uri: Uri): String {
    // openInputStream can give null, and decodeStream gives null for data that is not an image.
    // Either way the exception is raised, and its message reaches the error banner through
    // runCatching.
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IllegalArgumentException("That file isn't an image. Choose a screenshot.")
    // Compresses the bitmap at its full decoded size, at quality 90 on the 0–100 scale.
    val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    // NO_WRAP leaves out line breaks, so the encoded image is one unbroken string.
    return Base64.encodeToString(jpeg, Base64.NO_WRAP)
}
