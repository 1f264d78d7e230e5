/*
 * UI helpers: fixed size and color for native controls, a text message for a failed image load, a
 * tap modifier that reports coordinates, and a tracker that measures how much of a view is on
 * screen before every draw. A repeated start moves the tracker to another view, stop detaches it,
 * and after destroy start does nothing.
 */
package io.adn.sdk.internal.ui.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import io.adn.sdk.publisher.AdnClickElement

internal object UIConstants {
    val NATIVE_ICON_BUTTON_SIZE = 40.dp
    val NATIVE_ICON_BUTTON_COLOR = Color.White
}

internal val AsyncImagePainter.State.Error.message: String
    get() = result.throwable.toString()

internal fun Modifier.clickWithCoordinates(
    element: AdnClickElement,
    onClick: (AdnClickElement, Int, Int) -> Unit,
) = pointerInput(element, onClick) {
    // Positions are in pixels relative to the modified element, truncated to whole numbers.
    // pointerInput restarts detection when element or onClick changes.
    detectTapGestures { onClick(element, it.x.toInt(), it.y.toInt()) }
}

// Reports the share (0 to 1) of a view on screen as it changes until stop(); destroy() ends it.
internal class ViewVisibilityTracker {
    private var view: View? = null
    private var onChange: ((Float) -> Unit)? = null
    /**
     * -1 lies outside 0..1, so the first check after start always reports.
     */
    private var lastPercent = -1f
    private var destroyed = false
    private val rect = Rect()
    /**
     * Returning true lets each frame draw; the check runs before every frame.
     */
    private val listener = ViewTreeObserver.OnPreDrawListener {
        check()
        true
    }

    fun start(view: View, onChange: (Float) -> Unit) {
        if (destroyed) return
        // Detaches from any earlier view first, so the listener is never registered twice.
        stop()
        this.view = view
        this.onChange = onChange
        view.viewTreeObserver.addOnPreDrawListener(listener)
        // Reports the starting share at once instead of waiting for the next frame.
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
        // Example: a 100 by 200 view whose visible rectangle is 100 by 50 reports 5000 / 20000 =
        // 0.25. A zero-sized, hidden or fully off-screen view reports 0.
        val area = view.width * view.height
        val percent = if (area > 0 && view.isShown && view.getGlobalVisibleRect(rect)) {
            rect.width() * rect.height() / area.toFloat()
        } else {
            0f
        }
        // Repeated values are dropped, so the callback fires only on change.
        if (percent == lastPercent) return
        lastPercent = percent
        onChange?.invoke(percent)
    }
}
