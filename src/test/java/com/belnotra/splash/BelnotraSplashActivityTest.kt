package com.belnotra.splash

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BelnotraSplashActivityTest {

    @Test
    fun launchStartsTheGameAndFinishesTheCaller() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()

        BelnotraSplashActivity.launch(caller)

        val started = shadowOf(caller).nextStartedActivity
        assertEquals("com.belnotra.splash", started.component?.packageName)
        assertEquals("com.sj.commandmonster.android.mobile.CommandMonster", started.component?.className)
        assertTrue(caller.isFinishing)
    }
}
