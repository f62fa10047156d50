/*
 * Shows the saved starters from the app-wide repository as a lazy list under a Favorites heading,
 * or a centered placeholder when there are none. Collection starts from an empty list, so the
 * placeholder also shows until the flow's first emission arrives. Rows are drawn through
 * FavoriteItemContent, which is built on each composition from the current list, the context, a
 * composition-bound scope and the repository.
 */
package app.selrora.android.ui.favorites

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.selrora.android.SelroraApp

@Composable
fun FavoritesScreen() {
    val context = LocalContext.current
    // This scope is tied to the screen's composition, so coroutines launched through it are
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val repository = SelroraApp.instance.repository
    // Read once per composition: the lazy list runs its key and item lambdas later, on this same list.
    val starters = repository.savedStarters.collectAsState(initial = emptyList()).value

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Text(
            "Favorites",
            modifier = Modifier.padding(top = 24.dp, bottom = 8.dp),
            fontSize = 28.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        if (starters.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No saved starters yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            val content = FavoriteItemContent(starters, context, scope, repository)
            LazyColumn {
                // Rows are keyed by starter id, so a row keeps its identity when others are added
                // or removed; the lazy list rejects two items with the same key.
                items(starters.size, key = { starters[it].id }) { index -> content(this, index) }
            }
        }
    }
}
