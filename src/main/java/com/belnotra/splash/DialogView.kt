/*
 * Builds a modal-style card inside a FrameLayout: a white vertical column holding a title, a body
 * text, two full-width buttons and an optional reload link. The init block calls buildLayout once.
 * Each button forwards its click to the lambda given to the constructor. The reload link is found
 * again later by its tag, so the tag set in buildLayout and the one looked up lazily must match.
 */
package com.belnotra.splash

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import game.sdk.base.util.ShapeFactory

/**
 * The context parameter comes last, after defaulted ones, so callers pass it by name or supply
 * every argument. With showReload left false, the reload link is built but stays hidden.
 */
class DialogView(
    val title: String,
    val content: CharSequence,
    val leftText: String,
    val leftClick: () -> Unit,
    val rightText: String,
    val rightClick: () -> Unit,
    val showReload: Boolean = false,
    val onReload: ((TextView) -> Unit)? = null,
    context: Context
) : FrameLayout(context) {
    private val progressBar by lazy { findViewWithTag<View>("loading") as ProgressBar }
    /**
     * Lookup happens on first access and searches this view's subtree. Init has already built the
     * tagged TextView before any click can reach this.
     */
    private val reloadView by lazy { findViewWithTag<View>("reload") as TextView }

    init {
        buildLayout()

    }

    /**
     * The link disables itself, then hands onReload the tagged TextView, which is the same view as
     * v when wired from buildLayout. If onReload is null, only the disable and re-enable take
     * place.
     */
    fun onReloadClick(v: TextView, view: View) {
        v.isEnabled = false
        onReload?.invoke(reloadView)
        // Re-enables after 2000 ms on the view's own handler, so taps during that window are
        // ignored.
        v.postDelayed({
            reenableView(v)
        }, 2000)
    }

    private fun reenableView(v: TextView) {
        v.isEnabled = true
    }

    fun onLeftClick(view: View) {
        leftClick.invoke()
    }

    fun onRightClick(view: View) {
        rightClick.invoke()
    }

    /**
     * Every call appends another column to this FrameLayout, so it is only meant to run from init.
     */
    fun buildLayout() {
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            background = ColorDrawable(Color.WHITE)
        }
        addView(layout)

        TextView(layout.context).apply {
            text = title
            gravity = Gravity.CENTER_HORIZONTAL
            textSize = 18F
            setTextColor(Color.parseColor("#404040"))
            layoutParams = (LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).apply {
                // Margins and padding are raw pixels, not dp, while textSize values are in sp.
                marginStart = 40
                marginEnd = 40
            }
            setPadding(0, 40, 0, 0)
            layout.addView(this)
        }

        TextView(layout.context).apply {
            text = content
            textSize = 14F
            setTextColor(Color.parseColor("#404040"))
            layoutParams = (LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).apply {
                setMargins(40, 0, 40, 0)
            }
            setPadding(0, 40, 0, 0)
            layout.addView(this)
        }

        Button(layout.context).apply {
            layoutParams = (LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // Only the first button has a top margin. The 40 px gap between the two buttons
                // comes from its bottom margin.
                topMargin = 40
                marginStart = 40
                marginEnd = 40
                bottomMargin = 40
            })
            gravity = Gravity.CENTER
            text = leftText
            textSize = 14F
            background = ShapeFactory.roundRect(Color.parseColor("#0279FF"), Color.WHITE, 0, 72F)
            setTextColor(Color.WHITE)
            setOnClickListener { onLeftClick(it) }
            layout.addView(this)
        }

        Button(layout.context).apply {
            layoutParams = (LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = 40
                marginEnd = 40
                bottomMargin = 40
            })
            gravity = Gravity.CENTER
            text = rightText
            textSize = 14F
            background = ShapeFactory.roundRect(Color.WHITE, Color.parseColor("#0279FF"), 1, 72F)
            setTextColor(Color.parseColor("#0279FF"))
            setOnClickListener { onRightClick(it) }
            layout.addView(this)
        }

        TextView(layout.context).apply {
            tag = "reload"
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = 40
                marginEnd = 40
                bottomMargin = 40
            }
            // GONE takes no space, so the column ends at the second button's bottom margin.
            visibility = if (showReload) View.VISIBLE else View.GONE
            textSize = 12F
            gravity = Gravity.CENTER
            text = "重新加载"

            setOnClickListener { onReloadClick(this@apply, it) }
            layout.addView(this)
        }
    }
}
