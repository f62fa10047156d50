// Start command's host: Robolectric plays Android here, and nothing more. It starts the backend
// stand-in, has Robolectric create MainActivity from the manifest (so SelroraApp runs first), lets
// the splash end and prints the texts on screen; it also saves target/screen.png where
// Robolectric's native graphics run. Run: mvn -q test -Dtest=AppLauncher (see README).
package app.selrora.android.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.selrora.android.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppLauncher {
    init {
        BackendStandIn.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The splash shows the 💬 mark; it is gone once the splash has ended.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("💬").fetchSemanticsNodes().isEmpty() }
        val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        println("== Selrora, on screen ==")
        texts(root).forEach { println(it) }
        try {
            val png = File("target/screen.png")
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screen saved to ${png.path} ==")
        } catch (e: Throwable) {
            println("== no screen image: ${e.message} ==")
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap { texts(it) }
}
