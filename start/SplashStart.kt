// The README's start: runs the splash in Robolectric against the stand-in real-name server, doing only the
// host's part (Allow on the permission prompt, the main looper through the delays, this app's activities
// started with their intents) and printing what each screen shows. Not part of the test command.
package com.belnotra.start

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.belnotra.splash.BelnotraSplashActivity
import com.belnotra.splash.VerifyActivity
import com.belnotra.stubs.RealNameServer
import game.sdk.base.util.ApiClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Runs as a JUnit test so that Robolectric's runner sets up Android; it asserts nothing and only
 * prints what happens.
 */
@RunWith(RobolectricTestRunner::class)
class SplashStart {
    /**
     * Counts the dialogs and toasts already printed, so settle reports only newer ones.
     */
    private var dialogsShown = 0
    private var toastsShown = 0

    @Test
    fun start() = RealNameServer(
        openStartScreen = Integer.getInteger("open_start_screen", 1),
        openAuthentication = Integer.getInteger("open_authentication", 1)
    ).use { server ->
        ApiClient.baseUrl = server.url
        println("== started ${BelnotraSplashActivity::class.java.name}")
        var activity: Activity = Robolectric.buildActivity(BelnotraSplashActivity::class.java).setup().get()
        // Each pass handles one screen: settle it, print it, allow any prompt, then follow the
        // intent it started. The loop ends when nothing was started or when the start was anything
        // other than VerifyActivity.
        while (true) {
            settle()
            println("screen: " + texts(activity.window.decorView))
            shadowOf(activity).lastRequestedPermission?.let { asked ->
                println("permission asked (${asked.requestCode}): ${asked.requestedPermissions.joinToString()} -> Allow")
                // Granting first means later permission checks see the grant, and every requested
                // permission gets a granted result.
                shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
                activity.onRequestPermissionsResult(
                    asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                settle()
            }
            val intent = shadowOf(activity).nextStartedActivity ?: break
            // Clearing drops any other queued starts, so the next pass sees only what the new
            // screen starts.
            shadowOf(activity).clearNextStartedActivities()
            // Only VerifyActivity is built and followed; the game or a download link is printed
            // and ends the run.
            if (intent.component?.className != VerifyActivity::class.java.name) {
                println("started outside the app: ${intent.component?.className ?: intent}")
                break
            }
            println("== started ${intent.component?.className} with ${intent.extras}")
            activity = Robolectric.buildActivity(VerifyActivity::class.java, intent).setup().get()
        }
    }

    /** Lets the server's answers arrive and runs the main looper through the delays they start. */
    private fun settle() = repeat(20) {
        // Each of the 20 rounds sleeps 50 ms of real time so that okhttp threads can post their
        // answers, then moves the virtual clock 200 ms: 4 s in all, past the two-second delays.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // getShownDialogs lists every dialog since the start, and dropping the count already
        // printed leaves only the new ones.
        ShadowDialog.getShownDialogs().drop(dialogsShown).forEach {
            println("dialog: " + texts(it.window!!.decorView))
        }
        dialogsShown = ShadowDialog.getShownDialogs().size
        // Only the latest toast's text can be read, so when several toasts show in one round only
        // the last is printed.
        if (ShadowToast.shownToastCount() > toastsShown) println("toast: " + ShadowToast.getTextOfLatestToast())
        toastsShown = ShadowToast.shownToastCount()
    }

    private fun texts(view: View): String = when {
        // Hidden views and all their children print nothing.
        view.visibility != View.VISIBLE -> ""
        view is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" | ")
        // EditText is checked before TextView, its superclass, so fields print their hint in
        // brackets rather than their text.
        view is EditText -> "[${view.hint}]"
        view is TextView -> view.text.toString()
        // The captcha is read from the ImageView's background, as VerifyActivityTest reads it;
        // anything else prints as just <image>.
        view is ImageView -> (view.background as? BitmapDrawable)?.bitmap?.let { "<image ${it.width}x${it.height}>" } ?: "<image>"
        else -> ""
    }
}
