/*
 * Opens VerifyActivity under Robolectric with the screen_switch and targetVersion extras. The
 * tests check captcha loading, the order of the form's checks, what a submission leads to, the
 * assistant button and double back. JUnit builds a new instance, and so a new RealNameServer, for
 * each test, and open waits until that server's captcha image is shown. Views are found by tag.
 * The server's captchaCode lets a test type the right code, and lastForm shows what was sent.
 */
package com.belnotra.splash

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.belnotra.stubs.RealNameServer
import com.sun.net.httpserver.HttpServer
import game.sdk.base.util.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class VerifyActivityTest {
    private val server = RealNameServer()

    @After
    fun stopServer() = server.close()

    private fun open(screenSwitch: Boolean = true): VerifyActivity {
        ApiClient.baseUrl = server.url
        val intent = Intent(RuntimeEnvironment.getApplication(), VerifyActivity::class.java)
            .putExtra("screen_switch", screenSwitch).putExtra("targetVersion", 17)
        return Robolectric.buildActivity(VerifyActivity::class.java, intent).setup().get()
            .also { screen -> awaitMain { screen.captcha().background is BitmapDrawable } }
    }

    private fun VerifyActivity.view(tag: String): View = window.decorView.findViewWithTag(tag)
    private fun VerifyActivity.captcha() = view("iv_verify_code") as ImageView
    /**
     * The ic_popup_sync icon shown in place of an image marks a captcha that could not be loaded.
     */
    private fun VerifyActivity.showsRefreshIcon() =
        captcha().drawable?.let { shadowOf(it).createdFromResId } == android.R.drawable.ic_popup_sync

    private fun VerifyActivity.submit(name: String, id: String, code: String?) {
        (view("et_name") as EditText).setText(name)
        (view("et_id") as EditText).setText(id)
        (view("et_code") as EditText).setText(code)
        view("submit").performClick()
    }

    @Test
    fun captchaLoadsFromTheServerAndATapLoadsANewOne() {
        val screen = open()
        val first = screen.captcha().background as BitmapDrawable
        // The size matches the 120 by 40 image the server draws.
        assertEquals(120, first.bitmap.width)
        assertEquals(40, first.bitmap.height)

        screen.captcha().performClick()
        // After a tap the captcha is fetched again; object identity, not content, shows that a new
        // drawable arrived.
        awaitMain { screen.captcha().background !== first }

        // This server answers /captcha with 200 and no body (length -1), which leads to a toast
        // rather than the refresh icon that the closed server leads to below.
        val empty = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/captcha") { it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        ApiClient.baseUrl = "http://${empty.address.address.hostAddress}:${empty.address.port}"
        screen.captcha().performClick()
        awaitMain { ShadowToast.getTextOfLatestToast() == "验证码获取失败" }
        empty.stop(0)
        // The real server is restored so the last click meets a refused connection rather than an
        // empty answer.
        ApiClient.baseUrl = server.url

        server.close()
        screen.captcha().performClick()
        awaitMain { screen.showsRefreshIcon() }
    }

    @Test
    fun submitChecksRunInOrderEachWithItsToast() {
        val screen = open()
        // The server's check accepts this ID: the weighted sum of its first 17 digits is 167, 167
        // mod 11 = 2, and index 2 of the check table is X.
        val valid = "11010519491231002X"
        // The network check comes before any field check, since this otherwise valid form still
        // gets only the network toast.
        setOnline(false)
        screen.submit("张三", valid, "ABCD")
        assertEquals("当前网络不可用，请检查配置后重试", ShadowToast.getTextOfLatestToast())
        setOnline(true)

        // Each row passes every check before its own and fails that one; valid + "1" has 19
        // characters. The three-letter code only matters in the last row, where the name and ID
        // pass.
        listOf(
            Triple("", "", "请输入您的真实姓名"),
            Triple("张三", "", "请输入您的身份证号"),
            Triple("张三a1", "1234", "姓名中不能输入数字、英文或特殊字符"),
            Triple("买买提·艾力", "1234", "当前输入的身份证号小于18位"),
            Triple("张三", valid + "1", "当前输入的身份证号大于18位"),
            Triple("张三", "110101199013074477", "请输入有效的身份证号码"),
            Triple("张三", valid, "请输入正确的验证码")
        ).forEach { (name, id, toast) ->
            screen.submit(name, id, "ABC")
            assertEquals("$name/$id", toast, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun validSubmissionRecordsTheDeviceSoTheNextStartOpensTheGame() {
        // device_id is expected to be this ANDROID_ID Base64-encoded on one line, as
        // StringCodec.encode produces.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val screen = open()

        // The name is typed with ". " and expected to arrive as "·", the only separator the
        // server's name pattern accepts.
        screen.submit("买买提. 艾力", "11010519491231002X", server.captchaCode)
        // These are read before any looper run, so they show the state while the request is still
        // in flight.
        assertEquals(View.VISIBLE, screen.view("loading").visibility)
        assertEquals(View.GONE, screen.view("submit").visibility)
        awaitMain { lastStartedClass() == GAME }
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        val form = server.lastForm!!
        assertEquals("买买提·艾力", form.getString("real_name"))
        assertEquals("11010519491231002X", form.getString("id_card"))
        assertEquals(Base64.encodeToString("a1b2c3".toByteArray(), Base64.NO_WRAP), form.getString("device_id"))
        assertEquals("com.belnotra.splash", form.getString("package_name"))
        assertTrue(form.has("game_sign"))

        // The next start, with the real-name check on, goes to the game and not to verification.
        val splash = Robolectric.buildActivity(BelnotraSplashActivity::class.java).setup().get()
        awaitMain { shadowOf(splash).lastRequestedPermission != null }
        answerPermission(splash, allow = true)
        idleFor(2100)
        assertEquals(GAME, lastStartedClass())
    }

    @Test
    fun wrongCaptchaShowsTheMessageAndANewCaptcha() {
        val screen = open()
        val first = screen.captcha().background

        // The server's code alphabet has no 0, so "0000" always gets errcode 997.
        screen.submit("张三", "11010519491231002X", "0000")
        awaitMain { ShadowToast.getTextOfLatestToast() == "验证码错误" && screen.captcha().background !== first }
        assertEquals(View.VISIBLE, screen.view("submit").visibility)
        assertNull(lastStarted())
    }

    @Test
    fun networkFailureOnSubmitAsksToRetryAndReloadsTheCaptcha() {
        val screen = open()
        // With the server closed, both the submission and the captcha reload after it fail.
        server.close()

        screen.submit("张三", "11010519491231002X", "ABCD")
        awaitMain { ShadowToast.getTextOfLatestToast() == "当前网络拥挤，请稍后重试" && screen.showsRefreshIcon() }
        assertEquals(View.VISIBLE, screen.view("submit").visibility)
    }

    @Test
    fun assistantButtonLeavesForTheAssistant() {
        // Setting screen_switch to false hides the assistant button.
        assertEquals(View.GONE, open(screenSwitch = false).view("submitByMwzs").visibility)

        val notInstalled = open()
        notInstalled.view("submitByMwzs").performClick()
        assertEquals("https://downloads.example/apk/assistant/assistant.apk", lastStarted()?.dataString)
        assertTrue(notInstalled.isFinishing)

        installAssistant()
        val installed = open()
        installed.view("submitByMwzs").performClick()
        assertEquals(ComponentName(ASSISTANT, "$ASSISTANT.Main"), lastStarted()?.component)
        assertTrue(installed.isFinishing)
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        val screen = open()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)

        // The first back press is consumed and only shows a warning; the second, with no virtual
        // time passed, finishes the screen.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals("再点一次返回退出游戏", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(screen.isFinishing)
    }
}
