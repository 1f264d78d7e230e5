package io.adn.sdk.internal.domain.model.analytics

import io.adn.sdk.internal.domain.model.ad.NativeAdAsset

internal sealed class DiagnosticEventBuilder(val name: String) {
    // What the reporter has added to the event so far.
    val params = mutableMapOf<String, Any>()

    fun resetState() = params.clear()

    class NativeAdShow(val asset: NativeAdAsset.Media) : DiagnosticEventBuilder("native_ad_show")
}
