package io.adn.sdk.internal.ui.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

// Reports the share of a view that is on screen (0 to 1) each time it changes, checked before
// every frame, until stop(). destroy() ends it for good.
internal class ViewVisibilityTracker {
    private var view: View? = null
    private var onChange: ((Float) -> Unit)? = null
    private var lastPercent = -1f
    private var destroyed = false
    private val rect = Rect()
    private val listener = ViewTreeObserver.OnPreDrawListener {
        check()
        true
    }

    fun start(view: View, onChange: (Float) -> Unit) {
        if (destroyed) return
        stop()
        this.view = view
        this.onChange = onChange
        view.viewTreeObserver.addOnPreDrawListener(listener)
        check()
    }

    fun stop() {
        view?.viewTreeObserver?.removeOnPreDrawListener(listener)
        view = null
        onChange = null
        lastPercent = -1f
    }

    fun destroy() {
        stop()
        destroyed = true
    }

    private fun check() {
        val view = view ?: return
        val area = view.width * view.height
        val percent = if (area > 0 && view.isShown && view.getGlobalVisibleRect(rect)) {
            rect.width() * rect.height() / area.toFloat()
        } else {
            0f
        }
        if (percent == lastPercent) return
        lastPercent = percent
        onChange?.invoke(percent)
    }
}
