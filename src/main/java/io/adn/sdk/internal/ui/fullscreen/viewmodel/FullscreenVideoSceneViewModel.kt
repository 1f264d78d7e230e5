/*
 * Holds the fullscreen video ad's state and its outward effects. The UI reads uiState. Player
 * callbacks write back state, progress, buffering and errors, each as an atomic copy of the
 * current state. A click is tracked with the measurement controller, opens clickUrl in a new task,
 * and then reaches the caller's listener. Display and close events go straight to the caller.
 */
package io.adn.sdk.internal.ui.fullscreen.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdMeasurementController
import io.adn.sdk.internal.ui.common.design.compose.VideoPlayer
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.publisher.AdnClickElement
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Kinds of interaction passed to the measurement controller.
 */
enum class UserInteractionType { Touch, Click }

data class ControlConfig(val enabled: Boolean = true)

// delay is in milliseconds.
data class StoreConfig(val enabled: Boolean = true, val delay: Long = 0, val dismissable: Boolean = true)

// clickThrough: the close button also clicks through.
data class CloseConfig(val clickThrough: Boolean = false)

/**
 * Every control and the store card are enabled by default.
 */
data class FullscreenVideoConfig(
    val muteConfig: ControlConfig = ControlConfig(),
    val ctaConfig: ControlConfig = ControlConfig(),
    val progressConfig: ControlConfig = ControlConfig(),
    val privacyConfig: ControlConfig = ControlConfig(),
    val storeConfig: StoreConfig = StoreConfig(),
)

data class PromotedAppUiState(val name: String)

/**
 * Starts muted. uuid is drawn once when the state is created and then carried through every copy,
 * so it stays fixed for this state's life.
 */
data class FullscreenVideoSceneUiState(
    val playerSource: PlayerSource?,
    val config: FullscreenVideoConfig = FullscreenVideoConfig(),
    val promotedAppUiState: PromotedAppUiState? = null,
    val isMute: Boolean = true,
    val uuid: String = UUID.randomUUID().toString(),
    val playbackPosition: Long = 0,
    val isRedirectionEnabled: Boolean = true,
    val effectiveCloseConfig: CloseConfig = CloseConfig(),
    val effectiveCloseIcon: String = "X",
    val closeButtonText: String? = null,
    val videoState: VideoState? = null,
    val bufferedPercent: Int = 0,
    val error: String? = null,
)

class FullscreenVideoSceneViewModel(
    private val context: Context,
    initialState: FullscreenVideoSceneUiState,
    private val clickUrl: String,
    private val privacyPolicyUrl: String,
    private val adMeasurementController: AdMeasurementController,
    // The caller's listener: the ad was displayed, clicked (element and tap position) or closed.
    private val onAdDisplayed: () -> Unit,
    private val onAdClicked: (AdnClickElement, ClickPosition?) -> Unit,
    private val onAdClosed: (completed: Boolean) -> Unit,
) {
    // Only this class writes the state; callers get the read-only view.
    private val _uiState = MutableStateFlow(initialState)
    val uiState: StateFlow<FullscreenVideoSceneUiState> = _uiState.asStateFlow()

    // Unlike the native model, this always uses VideoPlayer's default scale-to-fit mode.
    fun createVideoPlayer(
        playerSource: PlayerSource,
        startPosition: Long,
        onDisplayed: () -> Unit,
        onPlaybackStateChange: (VideoState) -> Unit,
        onProgressUpdate: (PlaybackProgress) -> Unit,
        onBufferingUpdate: (Int) -> Unit,
        onError: (String) -> Unit,
    ) = VideoPlayer(
        context, playerSource, startPosition, onDisplayed, onPlaybackStateChange, onProgressUpdate,
        onBufferingUpdate, onError,
    )

    fun onDisplayed() = onAdDisplayed()

    // update retries on contention, so concurrent callbacks do not overwrite each other's fields.
    fun onPlaybackStateChange(state: VideoState) = _uiState.update { it.copy(videoState = state) }

    // Only the position is kept; the duration is dropped.
    fun onPlayerProgress(progress: PlaybackProgress) = _uiState.update { it.copy(playbackPosition = progress.position) }

    fun onPlayerBufferingUpdate(percent: Int) = _uiState.update { it.copy(bufferedPercent = percent) }

    fun onError(error: String) = _uiState.update { it.copy(error = error) }

    fun onMuteToggle(isMute: Boolean) = _uiState.update { it.copy(isMute = isMute) }

    fun trackUserInteraction(type: UserInteractionType) = adMeasurementController.trackUserInteraction(type)

    // A tap on the media was tracked as a touch already; other clicks are tracked here.
    fun onClickThrough(element: AdnClickElement, position: ClickPosition? = null, interactionTracked: Boolean = false) {
        if (!interactionTracked) trackUserInteraction(UserInteractionType.Click)
        // The link opens before the caller is told of the click.
        open(clickUrl)
        onAdClicked(element, position)
    }

    // Opens the privacy link without tracking an interaction or notifying the caller.
    fun onPrivacyPolicyClicked() = open(privacyPolicyUrl)

    fun onClose(completed: Boolean) = onAdClosed(completed)

    // FLAG_ACTIVITY_NEW_TASK allows starting an activity from a non-activity context, such as the
    // application context the example passes.
    private fun open(url: String) =
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
