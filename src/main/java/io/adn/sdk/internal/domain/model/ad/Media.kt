/*
 * Media kinds map to lowercase analytics names, so Video becomes "video"; progress and source only
 * hold values.
 */
package io.adn.sdk.internal.domain.model.ad

internal sealed interface NativeAdAsset {
    enum class Media : NativeAdAsset { Video, Image }
}

internal fun NativeAdAsset.Media.toAnalyticsType(): String = name.lowercase()

data class PlaybackProgress(val position: Long, val duration: Long)

data class PlayerSource(val uri: String)
