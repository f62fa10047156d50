/*
 * Retrofit suspend functions for the backend: one GET health check and five POSTs, each sending
 * its request object as the body and returning the decoded response.
 */
package app.selrora.android.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface SelroraApiService {

    /**
     * Relative paths resolve against the Retrofit base URL.
     */
    @GET("health")
    suspend fun healthCheck(): HealthResponse

    @POST("chat")
    suspend fun chat(@Body request: ChatRequest): ChatResponse

    @POST("starters")
    suspend fun generateStarters(@Body request: StartersRequest): StartersResponse

    @POST("conversation-reply")
    suspend fun conversationReply(@Body request: ConversationReplyRequest): ConversationReplyResponse

    @POST("improve")
    suspend fun improveReply(@Body request: ImproveRequest): ImproveResponse

    @POST("screenshot")
    suspend fun analyzeScreenshot(@Body request: ScreenshotRequest): ScreenshotResponse
}
