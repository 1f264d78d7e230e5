package io.adn.sdk.internal.domain.model.ad

internal sealed interface NativeAdAsset {
    enum class Media : NativeAdAsset { Video, Image }
}

// The creative type that the measurement session is opened with.
internal fun NativeAdAsset.Media.toAnalyticsType(): String = name.lowercase()

data class PlaybackProgress(val position: Long, val duration: Long)

// What the player plays: a URL or a content/file URI.
data class PlayerSource(val uri: String)
