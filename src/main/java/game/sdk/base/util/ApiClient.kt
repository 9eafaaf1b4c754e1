package game.sdk.base.util

import android.content.Context
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Calls to the real-name server; every answer is handed to the caller's okhttp Callback.
object ApiClient {
    /** The real-name server's address, the one setting of this client. */
    var baseUrl: String = System.getProperty("belnotra.api.url").orEmpty()

    /**
     * One client serves every call, so all requests share its connection pool and threads.
     */
    private val client = OkHttpClient()
    /**
     * toRequestBody encodes the string in the charset named here, UTF-8.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * path starts with a slash, so baseUrl must end without one. Answers come on okhttp's threads,
     * not the main thread.
     */
    private fun post(path: String, body: String, callback: Callback) =
        client.newCall(Request.Builder().url(baseUrl + path).post(body.toRequestBody(jsonType)).build())
            .enqueue(callback)

    /** Asks whether the start screen and the real-name check are on. */
    fun request(context: Context, callback: Callback) = post(
        "/config",
        JSONObject()
            .put("package_name", context.packageName)
            .put("game_sign", NetworkUtils.gameSign(context))
            .toString(),
        callback
    )

    /** Gets a new captcha image as a data URI. */
    fun fetchCaptcha(callback: Callback) =
        client.newCall(Request.Builder().url("$baseUrl/captcha").build()).enqueue(callback)

    /** Submits the real name and ID with the captcha's code. */
    fun submitVerify(json: String, code: String, callback: Callback) =
        post("/verify?code=$code", json, callback)
}
