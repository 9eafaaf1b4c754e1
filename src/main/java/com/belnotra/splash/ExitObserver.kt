package com.belnotra.splash

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

// Finishes the activity when the observed time changes twice within two seconds.
class ExitObserver(
    val initialValue: Long,
    startValue: Long,
    private val activity: VerifyActivity
) : ObservableProperty<Long>(startValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Long, newValue: Long) {
        // Only a change under 2000 ms finishes the activity; a slower one just shows the hint
        // toast.
        if (newValue - oldValue < 2000) {
            activity.finish()
        } else {
            activity.showToast("再点一次返回退出游戏")
        }
    }
}
