package io.adn.sdk.internal.domain.model.ui

import io.adn.sdk.internal.domain.error.AdException

internal sealed interface RenderingState {
    data object Progress : RenderingState
    data object Success : RenderingState
    data class Failure(val exception: AdException) : RenderingState
}

sealed interface VideoState {
    data object Playing : VideoState
    data object Paused : VideoState
    data object Completed : VideoState
}
