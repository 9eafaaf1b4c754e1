/*
 * Builds a GradientDrawable rectangle with a fill colour, a stroke of the given width and colour,
 * and rounded corners.
 */
package game.sdk.base.util

import android.graphics.drawable.GradientDrawable

object ShapeFactory {
    fun roundRect(fillColor: Int, strokeColor: Int, strokeWidth: Int, radius: Float) = GradientDrawable().apply {
        setColor(fillColor)
        setStroke(strokeWidth, strokeColor)
        cornerRadius = radius
    }
}
