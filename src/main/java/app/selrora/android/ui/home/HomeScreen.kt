/*
 * Builds the home menu. It shows the app title, a label with the currently selected tone from the
 * repository, and one tappable card for each entry in a fixed list. Every card uses the same
 * layout and navigates to its entry's screen route, so adding a menu item means adding a
 * HomeEntry. The whole column scrolls, so every card stays reachable on short screens.
 */
package app.selrora.android.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import app.selrora.android.SelroraApp
import app.selrora.android.data.model.Tone
import app.selrora.android.ui.navigation.Screen
import app.selrora.android.ui.theme.CharmPink

/**
 * One menu card: an emoji, a heading, a one-line description, and the Screen whose route a tap
 * navigates to.
 */
private data class HomeEntry(val emoji: String, val title: String, val subtitle: String, val screen: Screen)

/**
 * The list order is the on-screen order of the cards, from top to bottom.
 */
private val HOME_ENTRIES = listOf(
    HomeEntry("📋", "Paste a Conversation", "Get a reply that fits the chat", Screen.Paste),
    HomeEntry("📸", "Upload a Screenshot", "Replies read from a chat screenshot", Screen.Screenshot),
    HomeEntry("💡", "Conversation Starters", "An opener for the person and the moment", Screen.Starters),
    HomeEntry("🎭", "Tone Shop", "Choose the tone of your replies", Screen.ToneShop),
    HomeEntry("⌨️", "Keyboard Setup", "Selrora suggestions in any app", Screen.KeyboardSetup),
)

@Composable
fun HomeScreen(navController: NavHostController) {
    /**
     * Until the preferences flow emits, the first default tone is shown, so the label never starts
     * blank. This call throws if DEFAULT_TONES is empty.
     */
    val activeTone by SelroraApp.instance.repository.selectedToneFlow.collectAsState(initial = Tone.DEFAULT_TONES.first())

    /**
     * verticalScroll comes before padding, so the 20 dp padding lies inside the scrolled content
     * and moves with it.
     */
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // This spacer plus the 12 dp arrangement gap puts the title 20 + 12 + 12 = 44 dp below the
        // top edge.
        Spacer(Modifier.height(12.dp))
        Text("Selrora", fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            "Active tone: ${activeTone.emoji} ${activeTone.name}",
            color = CharmPink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        // Navigation here sets no popUpTo or single-top option, so each tap pushes a new back
        // stack entry and Back returns to this menu.
        HOME_ENTRIES.forEach { entry ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { navController.navigate(entry.screen.route) },
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
            ) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(entry.emoji, fontSize = 26.sp)
                    Spacer(Modifier.width(14.dp))
                    Column {
                        Text(entry.title, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                        Text(entry.subtitle, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
