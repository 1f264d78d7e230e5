/*
 * Closed sets of states: rendering in progress, succeeded, or failed with an AdException; and
 * video playing, paused or completed.
 */
package io.adn.sdk.internal.domain.model.ui

import io.adn.sdk.internal.domain.error.AdException

internal sealed interface RenderingState {
    object Progress : RenderingState
    object Success : RenderingState
    data class Failure(val exception: AdException) : RenderingState
}

sealed interface VideoState {
    object Playing : VideoState
    object Paused : VideoState
    object Completed : VideoState
}
