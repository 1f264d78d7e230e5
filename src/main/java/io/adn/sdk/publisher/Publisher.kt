/*
 * Click targets for publishers, and native media options that are all on by default.
 */
package io.adn.sdk.publisher

enum class AdnClickElement { MainMedia, Cta, StoreOverlay, Close }

data class AdnNativeMediaOptions(
    val autoPlay: Boolean = true,
    val startMuted: Boolean = true,
    val showMuteButton: Boolean = true,
)
