/*
 * Stand-in for the real-name server (the game SDK's backend, which can't be had here): a small HTTP server
 * on loopback that answers the three calls of game.sdk.base.util.ApiClient as their callers read them.
 *   POST /config  -> {"status","msg","data":{"open_start_screen","open_authentication","memo"}} from the values it is started with
 *   GET  /captcha -> data:image/png;base64,... of a new random 4-character code, which it keeps for the next submit
 *   POST /verify?code=... -> {"errcode","errmsg","data":{"result":{"token"}}}: 997 for a wrong code, 1001 for a name
 *                            that is not Chinese, 1002 for an ID failing its GB 11643 check digit, else 0 and a new token
 */
package com.belnotra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random

class RealNameServer(
    status: Int = 1,
    msg: String = "success",
    openStartScreen: Int = 1,
    openAuthentication: Int = 1,
    memo: String = "说明：若本机已安装<b>星辰盒子app</b>并完成了实名认证，则可直接运行本游戏，无需重复认证。"
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val config = JSONObject().put("status", status).put("msg", msg).put(
        "data", JSONObject()
            .put("open_start_screen", openStartScreen)
            .put("open_authentication", openAuthentication)
            .put("memo", memo)
    ).toString()

    /** The code of the captcha last issued, as a user reads it off the image. */
    @Volatile
    var captchaCode: String? = null
        private set

    /** The last verification form received. */
    @Volatile
    var lastForm: JSONObject? = null
        private set

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/config") { reply(it, config) }
        server.createContext("/captcha") { reply(it, "data:image/png;base64," + Base64.getEncoder().encodeToString(newCaptcha())) }
        server.createContext("/verify") { reply(it, verify(it)) }
        server.start()
    }

    private fun newCaptcha(): ByteArray {
        val code = (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        captchaCode = code
        val image = BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, 120, 40)
            repeat(6) {
                color = Color(Random.nextInt(0x1000000))
                drawLine(Random.nextInt(120), Random.nextInt(40), Random.nextInt(120), Random.nextInt(40))
            }
            color = Color.DARK_GRAY
            font = Font(Font.SANS_SERIF, Font.BOLD, 28)
            drawString(code, 12, 30)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun verify(exchange: HttpExchange): String {
        val code = exchange.requestURI.query.orEmpty().substringAfter("code=", "")
        val issued = captchaCode
        captchaCode = null
        val form = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).also { lastForm = it }
        val (errcode, errmsg) = when {
            issued == null || !code.equals(issued, ignoreCase = true) -> 997 to "验证码错误"
            !form.optString("real_name").matches(Regex("[\\u4e00-\\u9fa5]+(·[\\u4e00-\\u9fa5]+)*")) -> 1001 to "姓名格式不正确"
            !idCardValid(form.optString("id_card")) -> 1002 to "身份证号码无效"
            else -> 0 to "实名认证成功"
        }
        val result = JSONObject().put("errcode", errcode).put("errmsg", errmsg)
        if (errcode == 0) result.put("data", JSONObject().put("result", JSONObject().put("token", UUID.randomUUID().toString())))
        return result.toString()
    }

    /** GB 11643: the 18th character is the check of the weighted sum of the first 17 digits. */
    private fun idCardValid(id: String): Boolean {
        if (!id.matches(Regex("\\d{17}[\\dX]"))) return false
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val sum = (0 until 17).sumOf { (id[it] - '0') * weights[it] }
        return id[17] == "10X98765432"[sum % 11]
    }

    private fun reply(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
