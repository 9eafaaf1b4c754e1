package game.sdk.base.util

import android.content.Context
import android.text.SpannableStringBuilder

// Builds a dialog's or a screen's message piece by piece.
class TextHelper private constructor(str: CharSequence) {
    private val builder = SpannableStringBuilder(str)

    fun append(text: CharSequence) = apply { builder.append(text) }

    fun newLine() = apply { builder.append("\n") }

    /**
     * Returns the live builder, not a copy, so later appends also change what was returned.
     */
    fun build(): SpannableStringBuilder = builder

    companion object {
        fun start(context: Context, str: CharSequence) = TextHelper(str)
    }
}
