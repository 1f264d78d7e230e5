/*
 * A named event with a mutable parameter map that resetState() empties; the native show event also
 * carries its media kind.
 */
package io.adn.sdk.internal.domain.model.analytics

import io.adn.sdk.internal.domain.model.ad.NativeAdAsset

internal sealed class DiagnosticEventBuilder(val name: String) {
    val params = mutableMapOf<String, Any>()

    fun resetState() = params.clear()

    class NativeAdShow(val asset: NativeAdAsset.Media) : DiagnosticEventBuilder("native_ad_show")
}
