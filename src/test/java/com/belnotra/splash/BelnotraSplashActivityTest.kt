/*
 * Drives the splash activity under Robolectric against a RealNameServer on loopback. Each test
 * checks which route a config answer, network state and permission answer lead to: straight to the
 * game, to VerifyActivity after a two-second delay, or a toast that goes nowhere. ApiClient is a
 * shared object, so each run sets its baseUrl before building the activity. Network answers arrive
 * on okhttp threads, so tests poll with awaitMain and then step virtual time with idleFor to
 * bracket the delay. Offline runs pass no server and use setOnline(false).
 */
package com.belnotra.splash

import android.app.Activity
import android.content.ComponentName
import com.belnotra.stubs.RealNameServer
import game.sdk.base.util.ApiClient
import game.sdk.base.util.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BelnotraSplashActivityTest {
    private var server: RealNameServer? = null

    private fun splash(server: RealNameServer? = RealNameServer(), path: String = "") = started(server, path).get()

    /**
     * Points ApiClient at the server plus path before setup() runs create, start and resume. The
     * path reroutes the config call; for example "/missing" turns it into "/missing/config". With
     * no server, the previous baseUrl stays as it was.
     */
    private fun started(server: RealNameServer? = RealNameServer(), path: String = ""): ActivityController<BelnotraSplashActivity> {
        this.server = server
        server?.let { ApiClient.baseUrl = it.url + path }
        return Robolectric.buildActivity(BelnotraSplashActivity::class.java).setup()
    }

    @After
    fun stopServer() {
        server?.close()
    }

    @Test
    fun launchStartsTheGameAndFinishesTheCaller() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()

        BelnotraSplashActivity.launch(caller)

        val started = shadowOf(caller).nextStartedActivity
        assertEquals("com.belnotra.splash", started.component?.packageName)
        assertEquals(GAME, started.component?.className)
        assertTrue(caller.isFinishing)
    }

    @Test
    fun onlineWithRealNameOnAsksStorageThenOpensVerificationAfterTwoSeconds() {
        val controller = started(RealNameServer(memo = "已在助手认证的可直接进入"))
        val splash = controller.get()
        // The config answer comes from an okhttp thread, so the test polls the main looper until
        // the prompt is requested.
        awaitMain { shadowOf(splash).lastRequestedPermission != null }
        assertTrue(latestDialogView().texts().contains("网络提醒和实名认证"))

        // The prompt covers the splash, which resumes once it is answered.
        controller.pause()
        // Request code 1024 marks the online storage prompt, and the offline prompt uses 2024.
        assertEquals(1024, answerPermission(splash, allow = true))
        controller.resume()
        // Idling 1500 ms and then 600 ms brackets the two-second delay: nothing has started at 1.5
        // s, and the verification screen has started by 2.1 s.
        idleFor(1500)
        assertNull(lastStartedClass())
        idleFor(600)

        // Taking this intent off the queue lets the next line prove that only one activity was
        // started.
        val verify = shadowOf(splash.application).nextStartedActivity
        assertNull(lastStartedClass()) // started once
        assertEquals(VerifyActivity::class.java.name, verify.component?.className)
        assertTrue(verify.getBooleanExtra("screen_switch", false))
        // The config's memo reaches VerifyActivity unchanged as the auth_desc extra.
        assertEquals("已在助手认证的可直接进入", verify.getStringExtra("auth_desc"))
        assertEquals(17, verify.getIntExtra("targetVersion", 0))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun onlineWithRealNameOffOpensTheGameWithoutAsking() {
        val splash = splash(RealNameServer(openStartScreen = 0, openAuthentication = 0))
        awaitMain { lastStarted() != null }

        assertEquals(GAME, lastStartedClass())
        assertNull(shadowOf(splash).lastRequestedPermission)
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun serverRefusalShowsItsMessageAndNothingElse() {
        val splash = splash(RealNameServer(status = 0, msg = "服务维护中"))
        awaitMain { ShadowToast.shownToastCount() > 0 }
        // Two more seconds of virtual time show that no delayed start follows a refusal.
        idleFor(2000)

        assertEquals("服务维护中", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(splash).lastRequestedPermission)
        assertNull(lastStarted())
        assertFalse(splash.isFinishing)
    }

    @Test
    fun unreachableServerShowsTheDialogThenOpensVerificationAfterTwoSeconds() {
        // Closing the server before use leaves a URL that refuses connections, so the call fails
        // instead of being answered.
        val closed = RealNameServer().apply { close() }
        val splash = splash(closed)
        awaitMain { ShadowDialog.getLatestDialog() != null }
        assertTrue(latestDialogView().texts().contains("网络提醒和实名认证"))

        idleFor(1500)
        assertNull(lastStarted())
        idleFor(600)
        assertEquals(VerifyActivity::class.java.name, lastStartedClass())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun httpErrorOrUnreadableAnswerOpensVerificationAtOnce() {
        // No server context matches "/missing/config", so HttpServer answers 404.
        val splash = splash(path = "/missing")
        awaitMain { lastStarted() != null }

        assertEquals(VerifyActivity::class.java.name, lastStartedClass())
        assertTrue(splash.isFinishing)

        // The verify answer is JSON without the config's fields.
        val unreadable = splash(path = "/verify")
        awaitMain { unreadable.isFinishing }
        assertEquals(VerifyActivity::class.java.name, lastStartedClass())
    }

    @Test
    fun offlineShowsTheDialogAsksStorageThenOpensTheGameOnAVerifiedDevice() {
        // The token is written to external storage, where SessionManager finds it and treats the
        // device as verified.
        SessionManager.saveToken("token")
        setOnline(false)
        // The offline dialog is checked without waiting, since no network answer is involved.
        val splash = splash(null)

        assertTrue(latestDialogView().texts().contains("网络提醒和实名认证"))
        assertTrue(latestDialogView().texts().any { it.contains("可安装星辰盒子\n进行实名验证") })
        assertEquals(2024, answerPermission(splash, allow = true))
        assertEquals(GAME, lastStartedClass())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun offlineDialogButtonsLeaveForTheAssistant() {
        setOnline(false)
        val exit = splash(null)
        latestDialogView().withText("直接退出").performClick()
        assertTrue(exit.isFinishing)
        assertNull(lastStartedClass())

        val apk = splash(null)
        latestDialogView().withText("前往助手并退出").performClick()
        assertEquals("https://download.app-box.example/apk/box/box_526-0_nxyxsmrz.apk", lastStarted()?.dataString)
        assertTrue(apk.isFinishing)

        // prefersWebDownload lowercases the maker's name, so HUAWEI matches and the button opens
        // the web page instead of the APK.
        ShadowBuild.setManufacturer("HUAWEI")
        splash(null)
        latestDialogView().withText("前往助手并退出").performClick()
        assertEquals("https://m.app-portal.example/xiazai.html", lastStarted()?.dataString)

        // Once the package is launchable, the button starts it instead of opening either download.
        installAssistant()
        splash(null)
        latestDialogView().withText("前往助手并退出").performClick()
        assertEquals(ComponentName(ASSISTANT, "$ASSISTANT.Main"), lastStarted()?.component)
    }

    @Test
    fun reloadIsDisabledForTwoSecondsAndFetchesTheConfigOnceOnline() {
        setOnline(false)
        val splash = splash(null)
        val reload = latestDialogView().withText("重新加载")

        reload.performClick()
        assertEquals("当前网络不可用，请检查配置后重试", ShadowToast.getTextOfLatestToast())
        // The button stays disabled for two seconds: it is still off at 1.5 s and on again by 2.1
        // s.
        assertFalse(reload.isEnabled)
        idleFor(1500)
        assertFalse(reload.isEnabled)
        idleFor(600)
        assertTrue(reload.isEnabled)

        setOnline(true)
        // Assigning the field means @After closes this server as well.
        server = RealNameServer().also { ApiClient.baseUrl = it.url }
        reload.performClick()
        // Once online, the same button fetches the config, and the online prompt's code 1024 shows
        // that the answer was read.
        awaitMain { shadowOf(splash).lastRequestedPermission?.requestCode == 1024 }
    }

    @Test
    fun deniedStorageFinishesTheSplash() {
        val online = splash()
        awaitMain { shadowOf(online).lastRequestedPermission != null }
        assertEquals(1024, answerPermission(online, allow = false))
        assertTrue(online.isFinishing)

        setOnline(false)
        val offline = splash(null)
        assertEquals(2024, answerPermission(offline, allow = false))
        assertTrue(offline.isFinishing)
        // The extra 2.1 s shows that no delayed start survives the denial.
        idleFor(2100)
        assertNull(lastStartedClass())
    }
}
