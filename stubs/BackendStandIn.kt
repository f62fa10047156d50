// Stand-in for the app's backend: the LLM server behind data/remote/SelroraApiService (health, chat,
// starters, conversation-reply, improve, screenshot) and the version document that
// MandatoryUpdateManager reads. It can't be had here, so this small HTTP server takes its place for
// the tests and the start command. It listens on 127.0.0.1 only, at the port of the app's
// api_base_url setting, decodes the app's own request types and writes every answer from what the
// request carries; it runs no model.
package app.selrora.android.stubs

import app.selrora.android.data.model.Language
import app.selrora.android.data.model.Tone
import app.selrora.android.data.remote.ChatRequest
import app.selrora.android.data.remote.ChatResponse
import app.selrora.android.data.remote.ConversationReplyRequest
import app.selrora.android.data.remote.ConversationReplyResponse
import app.selrora.android.data.remote.HealthResponse
import app.selrora.android.data.remote.ImproveRequest
import app.selrora.android.data.remote.ImproveResponse
import app.selrora.android.data.remote.ScreenshotAnalysisData
import app.selrora.android.data.remote.ScreenshotRequest
import app.selrora.android.data.remote.ScreenshotResponse
import app.selrora.android.data.remote.StartersRequest
import app.selrora.android.data.remote.StartersResponse
import app.selrora.android.data.remote.SuggestedReply
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object BackendStandIn {
    const val PORT = 8787
    private const val MODEL = "stand-in"
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** The JSON the version path serves; a test may replace it. */
    @Volatile
    var versionDocument: String = """{"android":{"versionCode":1,"versionName":"1.0.0","minVersionCode":1}}"""

    /** How many requests reached each path, so a test can tell whether the backend was asked. */
    val hits: MutableMap<String, Int> = java.util.concurrent.ConcurrentHashMap()

    private var server: HttpServer? = null

    /** Starts the server once per JVM; later calls find it running. */
    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0).apply {
            createContext("/api/") { exchange -> handle(exchange) }
            start()
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/")
        hits.merge(path, 1, Int::plus)
        val body = exchange.requestBody.readBytes().decodeToString()
        val (status, answer) = try {
            200 to when (path) {
                "health" -> json.encodeToString(HealthResponse("ok", "selrora backend stand-in", MODEL))
                "version" -> versionDocument
                "chat" -> chat(json.decodeFromString(body))
                "starters" -> starters(json.decodeFromString(body))
                "conversation-reply" -> conversationReply(json.decodeFromString(body))
                "improve" -> improve(json.decodeFromString(body))
                "screenshot" -> screenshot(json.decodeFromString(body))
                else -> return reply(exchange, 404, """{"error":"No such path: $path"}""")
            }
        } catch (e: SerializationException) {
            400 to """{"error":"Malformed request"}"""
        } catch (e: IllegalArgumentException) {
            400 to """{"error":"Malformed request"}"""
        }
        reply(exchange, status, answer)
    }

    private fun reply(exchange: HttpExchange, status: Int, answer: String) {
        val bytes = answer.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The tone, its prompt and the language that every written answer names. */
    private fun voice(tone: Tone?, language: Language?): String =
        "[${tone?.name ?: "No tone"}: ${tone?.promptPrefix ?: "plain"} | ${language?.name ?: "English"}]"

    private fun chat(request: ChatRequest): String {
        if (request.message.isBlank()) return json.encodeToString(ChatResponse("", MODEL, "Nothing to reply to."))
        val fresh = if (request.context != null) " (another take)" else ""
        return json.encodeToString(
            ChatResponse("Reply to “${request.message}”$fresh ${voice(request.tone, request.language)}", MODEL)
        )
    }

    private fun starters(request: StartersRequest): String {
        if (request.topic.isBlank()) return json.encodeToString(StartersResponse("", MODEL, "A topic is required."))
        return json.encodeToString(
            StartersResponse("Opener about “${request.topic}”, ${request.strategy} ${voice(request.tone, request.language)}", MODEL)
        )
    }

    private fun conversationReply(request: ConversationReplyRequest): String {
        val target = request.replyTarget
        if (request.messages.isEmpty() || target.isNullOrBlank()) {
            return json.encodeToString(ConversationReplyResponse("", MODEL, "The conversation has no message to answer."))
        }
        val task = if (request.mode == "follow_up") "Follow-up to “$target”" else "Reply to “$target”"
        val facts = request.userFacts?.let { " knowing “$it”" } ?: ""
        return json.encodeToString(
            ConversationReplyResponse("$task$facts ${voice(request.tone, request.language)}", MODEL)
        )
    }

    private fun improve(request: ImproveRequest): String {
        if (request.currentReply.isBlank() || request.requestedChange.isBlank()) {
            return json.encodeToString(ImproveResponse("", MODEL, "A reply and a change are required."))
        }
        return json.encodeToString(
            ImproveResponse(
                "“${request.currentReply}” made ${request.requestedChange.lowercase()} ${voice(request.tone, request.language)}",
                MODEL,
            )
        )
    }

    /**
     * Reads the image it was sent. Bytes that aren't an image give an error; an image of one plain
     * colour holds no chat, so the answer carries no analysis.
     */
    private fun screenshot(request: ScreenshotRequest): String {
        val bytes = Base64.getDecoder().decode(request.imageBase64)
        val image = ImageIO.read(ByteArrayInputStream(bytes))
            ?: return json.encodeToString(ScreenshotResponse(model = MODEL, error = "The ${request.mimeType} data is not an image."))
        val colours = HashMap<Int, Int>()
        for (x in 0 until image.width) for (y in 0 until image.height) colours.merge(image.getRGB(x, y) and 0xFFFFFF, 1, Int::plus)
        if (colours.size == 1) return json.encodeToString(ScreenshotResponse(model = MODEL))
        val main = "#%06X".format(colours.maxBy { it.value }.key)
        val size = "${image.width}×${image.height}"
        val tones = listOfNotNull(request.tone?.name, "Friendly").distinct()
        return json.encodeToString(
            ScreenshotResponse(
                analysis = ScreenshotAnalysisData(
                    detectedApp = "Chat screenshot $size",
                    replyTargetMessage = "The last message of the $size image, mostly $main",
                    suggestedReplies = tones.map { SuggestedReply(it, "$it reply to the $size screenshot (${colours.size} colours)") },
                ),
                model = MODEL,
            )
        )
    }
}
