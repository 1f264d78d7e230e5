package io.adn.sdk.internal.ui.utils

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

// Reports each tap with its position in pixels inside the element.
internal fun Modifier.clickWithCoordinates(
    element: AdnClickElement,
    onClick: (AdnClickElement, Int, Int) -> Unit,
) = pointerInput(element, onClick) {
    detectTapGestures { onClick(element, it.x.toInt(), it.y.toInt()) }
}
