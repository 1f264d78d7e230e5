/*
 * Renders a native ad's media area in Compose, choosing a video or an image body from the runtime
 * type of the view model. Each body collects the model's uiState flow into Compose state and fills
 * its parent with a clickable Box that forwards taps to onClicked. Over the media it stacks an
 * AdTrackingView of the same size, which reports attach and detach to the model. Player callbacks
 * and image load results flow back into the model.
 */
package io.adn.sdk.internal.ui.nativead.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.ui.common.design.compose.AdTrackingView
import io.adn.sdk.internal.ui.common.design.compose.AdVideoPlayer
import io.adn.sdk.internal.ui.common.design.compose.MuteButton
import io.adn.sdk.internal.ui.nativead.NativeImageMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeVideoMediaViewModel
import io.adn.sdk.internal.ui.utils.UIConstants
import io.adn.sdk.internal.ui.utils.message

@Composable
internal fun NativeAdMediaContent(viewModel: NativeMediaViewModel, onClicked: () -> Unit) {
    // The when has only these two branches, so a model that matches neither draws nothing.
    when (viewModel) {
        is NativeVideoMediaViewModel -> VideoContent(viewModel, onClicked)
        is NativeImageMediaViewModel -> ImageContent(viewModel, onClicked)
    }
}

@Composable
private fun VideoContent(model: NativeVideoMediaViewModel, onClicked: () -> Unit) {
    val context = LocalContext.current
    val state = model.uiState.collectAsState()

    val playerSource = state.value.playerSource
    // Local UI state, kept across recompositions but not held by the model; only the playback
    // callback sets it, and it only decides whether the mute button is shown.
    val isPlaying = remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(onClick = onClicked),
        contentAlignment = Alignment.TopStart,
    ) {
        // With a null playerSource no player is composed, but the tracking view and mute button
        // still are. The factory lambda reads state.value only when it is called, so engine, scale
        // mode and start position come from the state at that moment.
        playerSource?.let { source ->
            AdVideoPlayer(
                modifier = Modifier.matchParentSize(),
                uuid = state.value.uuid,
                playerFactory = {
                    model.createVideoPlayer(
                        context = context,
                        source = source,
                        playerEngine = state.value.playerEngine,
                        scaleMode = state.value.scaleMode,
                        initialPositionMs = state.value.playbackPosition,
                        onVideoRendered = model::onVideoRendered,
                        onPlaybackStateChanged = { playState ->
                            isPlaying.value = playState is VideoState.Playing
                            model.onPlaybackStateChange(playState)
                        },
                        onPlayerProgress = model::onPlayerProgress,
                        onPlayerBufferingUpdate = model::onPlayerBufferingUpdate,
                        onError = model::onError,
                    )
                },
                playAutomatically = state.value.playAutomatically,
                isMuted = state.value.isMuted,
                releasePlayerOnDispose = state.value.releaseOnDispose,
            )
        }
        // Declared after the player, so it is drawn above it with the same bounds.
        AdTrackingView(
            uuid = state.value.uuid,
            modifier = Modifier.matchParentSize(),
            onViewAttached = model::onViewAttached,
            onViewDetached = model::onViewDetached,
        )

        // showMute decides whether the button exists at all. Its show flag also needs isVisible
        // and a last playback state of Playing, so a visible but paused video keeps it hidden.
        if (state.value.showMute) {
            MuteButton(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp),
                show = state.value.isVisible && isPlaying.value,
                muted = state.value.isMuted,
                size = UIConstants.NATIVE_ICON_BUTTON_SIZE,
                color = UIConstants.NATIVE_ICON_BUTTON_COLOR,
                onMutedChange = model::onMuteToggle,
            )
        }
    }
}

/**
 * Same layout as the video body, with an async image in place of the player and no mute control.
 */
@Composable
private fun ImageContent(model: NativeImageMediaViewModel, onClicked: () -> Unit) {
    val state = model.uiState.collectAsState()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(onClick = onClicked),
        contentAlignment = Alignment.TopStart,
    ) {
        val context = LocalContext.current
        // The request is rebuilt on each recomposition from the current state.value.data.
        val request = ImageRequest.Builder(context)
            .data(data = state.value.data)
            .build()
        // Crop fills the box while keeping the aspect ratio and cuts off what overflows. Load
        // success and failure are reported to the model once per outcome through these callbacks.
        AsyncImage(
            model = request,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            onSuccess = {
                model.onImageRendered()
            },
            onError = {
                model.onError(it.message)
            },
            contentScale = ContentScale.Crop,
        )
        AdTrackingView(
            uuid = state.value.uuid,
            modifier = Modifier.matchParentSize(),
            onViewAttached = model::onViewAttached,
            onViewDetached = model::onViewDetached,
        )
    }
}
