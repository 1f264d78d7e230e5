/*
 * Renders a fullscreen video ad as layers stacked in one Box: an optional video player, a
 * full-size tap area for the main media, then the optional mute, CTA, progress bar, privacy and
 * store overlay controls, and finally a close button drawn on top. The view model's uiState
 * supplies the config, content and player source. Playing, mute and progress live in remembered
 * local state. Each callback updates that local state first and then forwards the event to the
 * view model, so the overlays redraw from local values without waiting for a new uiState.
 */
package io.adn.sdk.internal.ui.fullscreen.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.ui.common.design.compose.AdVideoPlayer
import io.adn.sdk.internal.ui.common.design.compose.ctaButton
import io.adn.sdk.internal.ui.common.design.compose.closeButton
import io.adn.sdk.internal.ui.common.design.compose.muteButton
import io.adn.sdk.internal.ui.common.design.compose.privacyButton
import io.adn.sdk.internal.ui.common.design.compose.storeOverlay
import io.adn.sdk.internal.ui.common.design.compose.videoProgressBar
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.UserInteractionType
import io.adn.sdk.internal.ui.utils.clickWithCoordinates
import io.adn.sdk.publisher.AdnClickElement

@Composable
fun FullscreenAdVideoScreen(
    viewModel: FullscreenVideoSceneViewModel,
    autoPlay: Boolean,
    modifier: Modifier = Modifier,
) {
    // Each emission of uiState recomposes the whole screen, and every read below goes through this
    // State.
    val state = viewModel.uiState.collectAsState()

    val config = state.value.config

    val promotedAppUiState = state.value.promotedAppUiState
    val playerSource: PlayerSource? = state.value.playerSource

    // Starts false and changes only through onPlaybackStateChange, so the mute button and progress
    // bar treat the video as paused until the player reports Playing.
    val isPlaying = remember { mutableStateOf(false) }
    // Seeded once from uiState.isMute, since remember has no key, so later uiState changes do not
    // reset it and only the mute button updates it afterwards.
    val isMuted = remember { mutableStateOf(state.value.isMute) }
    // Stays null until the player's first progress callback, which keeps the progress bar hidden
    // until then.
    val playbackProgress: MutableState<PlaybackProgress?> = remember { mutableStateOf(null) }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        if (playerSource != null) {
            // state is the same State object on every recomposition, so this factory is rebuilt
            // mainly when the view model or playerSource changes. playbackPosition is read when
            // the factory runs, not when it is remembered.
            val createVideoPlayer =
                remember(viewModel, playerSource, state) {
                    {
                        viewModel.createVideoPlayer(
                            playerSource = playerSource,
                            startPosition = state.value.playbackPosition,
                            onDisplayed = { viewModel.onDisplayed() },
                            onPlaybackStateChange = {
                                isPlaying.value = it == VideoState.Playing
                                viewModel.onPlaybackStateChange(it)
                            },
                            onProgressUpdate = {
                                playbackProgress.value = it
                                viewModel.onPlayerProgress(it)
                            },
                            onBufferingUpdate = { viewModel.onPlayerBufferingUpdate(it) },
                            onError = { viewModel.onError(it) },
                        )
                    }
                }

            // Skipped entirely while playerSource is null. The other layers still render, so the
            // controls can appear without a video.
            AdVideoPlayer(
                modifier = Modifier.matchParentSize(),
                uuid = state.value.uuid,
                playerFactory = createVideoPlayer,
                playAutomatically = autoPlay,
                isMuted = isMuted.value,
                looping = true,
            )
        }

        // the main media
        val onMainMediaClick =
            remember(viewModel, state) {
                { element: AdnClickElement, x: Int, y: Int ->
                    viewModel.trackUserInteraction(UserInteractionType.Touch)
                    // Every tap is tracked as a touch, but click-through happens only when
                    // redirection is enabled. state.value is read at tap time, so the current flag
                    // applies even though the lambda is remembered.
                    if (state.value.isRedirectionEnabled) {
                        viewModel.onClickThrough(element, ClickPosition(x, y), true)
                    }
                }
            }
        // Declared after the player, so it is drawn above the video and catches taps on it. The
        // controls declared later sit above this layer and take their own taps.
        Box(
            modifier =
                Modifier
                    .matchParentSize()
                    .clickWithCoordinates(
                        AdnClickElement.MainMedia,
                        onClick = onMainMediaClick,
                    ),
        )

        // mute button
        if (config.muteConfig.enabled) {
            val onMuteChange =
                remember(viewModel) {
                    { newMute: Boolean ->
                        isMuted.value = newMute
                        // Local state is set before the view model is told, so the icon and the
                        // player's isMuted change on the next recomposition.
                        viewModel.onMuteToggle(newMute)
                    }
                }
            // muteButton returns a composable that is called with this Box's scope so it renders
            // inside the Box.
            muteButton(
                muteConfig = config.muteConfig,
                isVideoPlaying = isPlaying.value,
                isMuted = isMuted.value,
                onMuteChange = onMuteChange,
            ).invoke(this)
        }

        // cta button
        if (config.ctaConfig.enabled) {
            val onCtaButtonClick =
                remember(viewModel) {
                    {
                        viewModel.onClickThrough(AdnClickElement.Cta)
                    }
                }
            ctaButton(
                ctaConfig = config.ctaConfig,
                promotedAppUiState = promotedAppUiState,
                onClick = onCtaButtonClick,
            ).invoke(this)
        }

        // progress bar
        if (config.progressConfig.enabled && playbackProgress.value != null) {
            // Reached only after the first progress update, so playbackProgress.value is non-null
            // here.
            videoProgressBar(
                progressbarConfig = config.progressConfig,
                isVideoPlaying = isPlaying.value,
                playbackProgress = playbackProgress.value,
            ).invoke(this)
        }

        // privacy button
        if (config.privacyConfig.enabled) {
            val onPrivacyPolicyClick =
                remember(viewModel) {
                    { viewModel.onPrivacyPolicyClicked() }
                }
            privacyButton(
                privacyConfig = config.privacyConfig,
                onClick = onPrivacyPolicyClick,
            ).invoke(this)
        }

        // store overlay
        if (config.storeConfig.enabled && promotedAppUiState != null) {
            // The store overlay reuses the CTA config rather than one of its own.
            val ctaConfig = config.ctaConfig
            val onClick =
                remember(viewModel) {
                    { viewModel.onClickThrough(AdnClickElement.StoreOverlay) }
                }
            storeOverlay(
                delay = config.storeConfig.delay,
                isDismissable = config.storeConfig.dismissable,
                onClick = onClick,
                promotedAppUiState = promotedAppUiState,
                ctaConfig = ctaConfig,
            ).invoke(this)
        }

        // close button
        val closeButtonConfig = state.value.effectiveCloseConfig
        val onCloseCallback =
            remember(viewModel) {
                { viewModel.onClose(false) }
            }

        // Unlike the other controls, this has no enabled check and is always called. Being
        // declared last, it is drawn above every other layer. A plain click on it is reported as a
        // click-through with the Close element, separate from the onClose callback.
        closeButton(
            closeConfig = closeButtonConfig,
            onClose = onCloseCallback,
            effectiveCloseIcon = state.value.effectiveCloseIcon,
            onClick = remember(viewModel) {
                { viewModel.onClickThrough(AdnClickElement.Close) }
            },
            translatedCloseButtonText = state.value.closeButtonText,
        ).invoke(this)
    }
}
