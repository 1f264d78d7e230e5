/*
 * View models for a native ad's media, one for video and one for image. Both build on a shared
 * base that receives the media kind, a visibility tracker, a measurement controller and a
 * diagnostic reporter. The video model keeps a state flow for the UI. Publisher options,
 * visibility and player callbacks each replace fields through atomic updates, and the first
 * rendered frame goes to the base's notifyMediaRendered. The image model exposes only its fixed
 * source and reports rendering the same way.
 */
package io.adn.sdk.internal.ui.nativead

import android.content.Context
import android.media.MediaPlayer
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdMeasurementController
import io.adn.sdk.internal.ui.common.design.compose.VideoPlayer
import io.adn.sdk.internal.ui.utils.ViewVisibilityTracker
import io.adn.sdk.publisher.AdnNativeMediaOptions
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Has a single method, so callers can pass a lambda to setListener, as the example does.
 */
internal fun interface NativeAdMediaListener {
    fun onMediaDisplayed()
}

/**
 * The only engine; createVideoPlayer's when needs a branch for every value, so adding one requires
 * a new branch there.
 */
internal enum class PlayerEngine { MediaPlayer }

/**
 * Defaults start muted and playing automatically, with a crop-to-fill scale mode unlike the
 * fullscreen fit. isVisible stays false until the tracker reports otherwise.
 */
internal data class NativeVideoUiState(
    val playerSource: PlayerSource?,
    val uuid: String = UUID.randomUUID().toString(),
    val playerEngine: PlayerEngine = PlayerEngine.MediaPlayer,
    val scaleMode: Int = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING,
    val playbackPosition: Long = 0,
    val playAutomatically: Boolean = true,
    val isMuted: Boolean = true,
    val releaseOnDispose: Boolean = true,
    val showMute: Boolean = true,
    val isVisible: Boolean = false,
    val videoState: VideoState? = null,
    val bufferedPercent: Int = 0,
)

internal class NativeVideoMediaViewModel(
    initialState: NativeVideoUiState,
    visibilityTracker: ViewVisibilityTracker,
    adMeasurementController: AdMeasurementController,
    diagnosticReporter: DiagnosticReporter,
) : NativeMediaViewModel(NativeAdAsset.Media.Video, visibilityTracker, adMeasurementController, diagnosticReporter) {
    private val _uiState = MutableStateFlow(initialState)
    val uiState: StateFlow<NativeVideoUiState> = _uiState.asStateFlow()

    /**
     * Maps publisher options onto state. The default AdnNativeMediaOptions() turns on autoplay,
     * muting and the mute button; the tests use it to start a video created without autoplay.
     */
    override fun applyMediaOptions(options: AdnNativeMediaOptions) = _uiState.update {
        it.copy(playAutomatically = options.autoPlay, isMuted = options.startMuted, showMute = options.showMuteButton)
    }

    override fun onViewVisibilityChanged(visiblePercent: Float) {
        // Visible means more than 1% on screen: 0.005 counts as hidden and 0.02 as visible. The
        // state is updated before the base receives the same value.
        _uiState.update { it.copy(isVisible = visiblePercent > 0.01f) }
        super.onViewVisibilityChanged(visiblePercent)
    }

    /**
     * Passes scaleMode through, which the fullscreen model does not.
     */
    fun createVideoPlayer(
        context: Context,
        source: PlayerSource,
        playerEngine: PlayerEngine,
        scaleMode: Int,
        initialPositionMs: Long,
        onVideoRendered: () -> Unit,
        onPlaybackStateChanged: (VideoState) -> Unit,
        onPlayerProgress: (PlaybackProgress) -> Unit,
        onPlayerBufferingUpdate: (Int) -> Unit,
        onError: (String) -> Unit,
    ) = when (playerEngine) {
        PlayerEngine.MediaPlayer -> VideoPlayer(
            context, source, initialPositionMs, onVideoRendered, onPlaybackStateChanged, onPlayerProgress,
            onPlayerBufferingUpdate, onError, scaleMode,
        )
    }

    /**
     * For video, the player's first-frame signal is what counts as rendered.
     */
    fun onVideoRendered() = notifyMediaRendered()

    fun onPlaybackStateChange(state: VideoState) = _uiState.update { it.copy(videoState = state) }

    /**
     * Only the position is stored.
     */
    fun onPlayerProgress(progress: PlaybackProgress) = _uiState.update { it.copy(playbackPosition = progress.position) }

    fun onPlayerBufferingUpdate(percent: Int) = _uiState.update { it.copy(bufferedPercent = percent) }

    fun onMuteToggle(isMuted: Boolean) = _uiState.update { it.copy(isMuted = isMuted) }
}

/**
 * data is handed on as given; the example passes a path string, and the tests pass a File or null.
 */
internal data class NativeImageUiState(val data: Any?, val uuid: String = UUID.randomUUID().toString())

internal class NativeImageMediaViewModel(
    data: Any?,
    visibilityTracker: ViewVisibilityTracker,
    adMeasurementController: AdMeasurementController,
    diagnosticReporter: DiagnosticReporter,
) : NativeMediaViewModel(NativeAdAsset.Media.Image, visibilityTracker, adMeasurementController, diagnosticReporter) {
    /**
     * Built from a flow that nothing keeps, so this state cannot change after construction.
     */
    val uiState: StateFlow<NativeImageUiState> = MutableStateFlow(NativeImageUiState(data)).asStateFlow()

    /**
     * Reports the image as rendered to the base, as onVideoRendered does for video.
     */
    fun onImageRendered() = notifyMediaRendered()
}
