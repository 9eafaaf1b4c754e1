/*
 * Shared helpers for the splash and verify tests that play the host's part: they run Robolectric's
 * main looper, answer the storage prompt, read the started intents and shown dialogs, and switch
 * the network or install the assistant package. The looper helpers come in two kinds. awaitMain
 * polls with real sleeps for work posted from other threads, while idleFor moves virtual time so
 * that posted delays fire.
 */
package com.belnotra.splash

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

// The host's part in the tests: the main looper, the permission prompt, what was started and shown.

/** Runs the main looper, without moving the clock, until [done] holds (network answers come from okhttp's threads). */
fun awaitMain(done: () -> Boolean) {
    // Runs at most 500 rounds with a 10 ms sleep each, about five seconds, before failing; idle()
    // runs only tasks that are already due.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/**
 * Advances the virtual clock and runs every task that falls due within it, which is how tests
 * cross the two-second delays.
 */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** The intent started last, by any activity of the app. */
fun lastStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()

fun lastStartedClass(): String? = lastStarted()?.component?.className

/** Answers the last storage prompt as a user tapping Allow or Deny. */
fun answerPermission(activity: Activity, allow: Boolean): Int {
    val asked = shadowOf(activity).lastRequestedPermission
    // The permissions are granted in the shadow application first, so a permission check made
    // inside the callback sees the grant.
    if (allow) shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
    val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
    // Returning the request code lets a test tell which prompt it answered.
    return asked.requestCode
}

fun latestDialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

/**
 * Collects texts depth-first; Buttons and EditTexts are TextViews, so their texts are included
 * too.
 */
fun View.texts(): List<String> = when (this) {
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    is TextView -> listOf(text.toString())
    else -> emptyList()
}

/**
 * Matches the whole text exactly, and the first match in depth-first order wins.
 */
private fun View.findText(text: String): TextView? = when (this) {
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
    is TextView -> takeIf { it.text.toString() == text }
    else -> null
}

fun View.withText(text: String): TextView = findText(text) ?: throw AssertionError("no view shows $text")

const val GAME = "com.sj.commandmonster.android.mobile.CommandMonster"
const val ASSISTANT = "com.shanling.mwzs"

fun setOnline(online: Boolean) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // A null active network makes NetworkUtils.isNetworkAvailable false, and the connected Wi-Fi
    // info makes it true.
    shadowOf(manager).setActiveNetworkInfo(if (!online) null else ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
}

/**
 * Gives the package a MAIN/LAUNCHER activity, so a launch intent for it resolves to the ".Main"
 * component that the tests expect.
 */
fun installAssistant() = shadowOf(RuntimeEnvironment.getApplication().packageManager).run {
    val main = ComponentName(ASSISTANT, "$ASSISTANT.Main")
    addActivityIfNotPresent(main)
    addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}
