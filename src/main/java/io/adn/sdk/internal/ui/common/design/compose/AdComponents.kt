/*
 * Compose building blocks for ad screens: round text buttons, factories that return BoxScope
 * content for the mute, call-to-action, progress, privacy, store and close controls, a view that
 * reports window attach and detach, and a video surface. Each factory's lambda places itself with
 * align, so it works only when invoked inside a Box. AdVideoPlayer keeps one VideoPlayer per uuid
 * and pushes volume and looping into it after each recomposition. It also hands the player the
 * SurfaceView's holder. VideoPlayer reports state, progress, buffering, first frame and errors
 * through the callbacks given at construction.
 */
package io.adn.sdk.internal.ui.common.design.compose

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.ui.fullscreen.viewmodel.CloseConfig
import io.adn.sdk.internal.ui.fullscreen.viewmodel.ControlConfig
import io.adn.sdk.internal.ui.fullscreen.viewmodel.PromotedAppUiState
import io.adn.sdk.internal.ui.utils.UIConstants

/**
 * Round text button that is at least size by size. Its text is black on backgrounds whose relative
 * luminance is above 0.5 and white otherwise: Color.White gives black text, and Color.Blue (about
 * 0.07) gives white text.
 */
@Composable
private fun WordButton(text: String, color: Color, modifier: Modifier, size: Dp = 40.dp, onClick: () -> Unit) =
    BasicText(
        text = text,
        modifier = modifier.sizeIn(size, size).background(color, CircleShape).clickable(onClick = onClick)
            .wrapContentSize().padding(8.dp),
        style = TextStyle(color = if (color.luminance() > 0.5f) Color.Black else Color.White),
    )

/**
 * Renders nothing when hidden. The label shows the current state, and a tap reports the opposite
 * value. The caller must pass that value back in as muted before the label changes; while muted,
 * the background is DarkGray whatever color is given.
 */
@Composable
internal fun MuteButton(
    modifier: Modifier,
    show: Boolean,
    muted: Boolean,
    size: Dp,
    color: Color,
    onMutedChange: (Boolean) -> Unit,
) {
    if (show) {
        WordButton(if (muted) "Muted" else "Sound", if (muted) Color.DarkGray else color, modifier, size) {
            onMutedChange(!muted)
        }
    }
}

/**
 * Places an empty Android View only to learn when it joins or leaves a window. A new uuid makes
 * key discard the old view, which fires its detach, and builds a fresh one. The factory runs once
 * per key, so the callbacks captured at that point stay in use until uuid changes.
 */
@Composable
internal fun AdTrackingView(uuid: String, modifier: Modifier, onViewAttached: (View) -> Unit, onViewDetached: () -> Unit) =
    key(uuid) {
        AndroidView(modifier = modifier, factory = { context ->
            View(context).apply {
                addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(view: View) = onViewAttached(view)

                    override fun onViewDetachedFromWindow(view: View) = onViewDetached()
                })
            }
        })
    }

/**
 * Top-left mute control, shown only while the video plays, using the shared native icon size and
 * color.
 */
internal fun muteButton(
    muteConfig: ControlConfig,
    isVideoPlaying: Boolean,
    isMuted: Boolean,
    onMuteChange: (Boolean) -> Unit,
): @Composable BoxScope.() -> Unit = {
    MuteButton(
        Modifier.align(Alignment.TopStart).padding(16.dp),
        isVideoPlaying,
        isMuted,
        UIConstants.NATIVE_ICON_BUTTON_SIZE,
        UIConstants.NATIVE_ICON_BUTTON_COLOR,
        onMuteChange,
    )
}

/**
 * Nothing is drawn when the CTA is disabled.
 */
internal fun ctaButton(
    ctaConfig: ControlConfig,
    promotedAppUiState: PromotedAppUiState?,
    onClick: () -> Unit,
): @Composable BoxScope.() -> Unit = {
    if (ctaConfig.enabled) {
        // With a promoted app the label is Install; otherwise it is Learn more.
        val text = if (promotedAppUiState != null) "Install" else "Learn more"
        WordButton(text, Color.Blue, Modifier.align(Alignment.BottomEnd).padding(16.dp), onClick = onClick)
    }
}

/**
 * The filled part of the bar is position over duration, so 1250 of 5000 ms fills 0.25. A zero
 * duration is raised to 1 to avoid dividing by zero, and the result is clamped to 0..1. With no
 * progress yet the bar is empty.
 */
internal fun videoProgressBar(
    progressbarConfig: ControlConfig,
    isVideoPlaying: Boolean,
    playbackProgress: PlaybackProgress?,
): @Composable BoxScope.() -> Unit = {
    val fraction = playbackProgress?.run { position.toFloat() / duration.coerceAtLeast(1) }?.coerceIn(0f, 1f) ?: 0f
    Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(4.dp).background(Color.DarkGray)) {
        // Red while playing, light gray otherwise.
        Box(Modifier.height(4.dp).fillMaxWidth(fraction).background(if (isVideoPlaying) Color.Red else Color.LightGray))
    }
}

internal fun privacyButton(privacyConfig: ControlConfig, onClick: () -> Unit): @Composable BoxScope.() -> Unit = {
    WordButton("Privacy", Color.LightGray, Modifier.align(Alignment.BottomStart).padding(16.dp), onClick = onClick)
}

/**
 * Centered card naming the promoted app, which appears only after delay milliseconds.
 */
internal fun storeOverlay(
    delay: Long,
    isDismissable: Boolean,
    onClick: () -> Unit,
    promotedAppUiState: PromotedAppUiState,
    ctaConfig: ControlConfig,
): @Composable BoxScope.() -> Unit = {
    val shown = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs once per entry into composition, so recomposition does
        // not restart the delay. Once dismissed, the card stays hidden until this content leaves
        // composition and enters it again.
        kotlinx.coroutines.delay(delay)
        shown.value = true
    }
    if (shown.value) {
        // The whole card is clickable and calls the same onClick as its CTA.
        Box(Modifier.align(Alignment.Center).fillMaxWidth(0.8f).height(120.dp).background(Color.White).clickable(onClick = onClick)) {
            BasicText(promotedAppUiState.name, Modifier.align(Alignment.CenterStart).padding(16.dp))
            // The lambda is invoked with this Box as receiver, so the CTA aligns to the card's
            // bottom end.
            ctaButton(ctaConfig, promotedAppUiState, onClick).invoke(this)
            // Without dismissable, nothing hides the card once it is shown.
            if (isDismissable) WordButton("Dismiss", Color.Gray, Modifier.align(Alignment.TopEnd)) { shown.value = false }
        }
    }
}

/**
 * The label joins the translated text and the icon and drops a null text: "Close" with "X" gives
 * "Close X", and null with "X" gives "X".
 */
internal fun closeButton(
    closeConfig: CloseConfig,
    onClose: () -> Unit,
    effectiveCloseIcon: String,
    onClick: () -> Unit,
    translatedCloseButtonText: String?,
): @Composable BoxScope.() -> Unit = {
    val text = listOfNotNull(translatedCloseButtonText, effectiveCloseIcon).joinToString(" ")
    WordButton(text, Color.Black, Modifier.align(Alignment.TopEnd).padding(16.dp)) {
        // The click-through is reported before closing, so the caller hears of it even when
        // closing ends the screen, as the example's finish() does.
        if (closeConfig.clickThrough) onClick()
        onClose()
    }
}

@Composable
internal fun AdVideoPlayer(
    modifier: Modifier,
    uuid: String,
    playerFactory: () -> VideoPlayer,
    playAutomatically: Boolean,
    isMuted: Boolean,
    releasePlayerOnDispose: Boolean = true,
    looping: Boolean = false,
) {
    // A new player is built only when uuid changes; recomposition does not call the factory again.
    val player = remember(uuid) { playerFactory() }
    // Runs after every successful recomposition, so mute and looping follow the latest arguments;
    // muted means volume 0 on both channels.
    SideEffect {
        val volume = if (isMuted) 0f else 1f
        player.setVolume(volume, volume)
        player.isLooping = looping
    }
    // Restarts when the player or the flag changes; switching playAutomatically off does not
    // pause.
    LaunchedEffect(player, playAutomatically) {
        if (playAutomatically) player.play()
    }
    // When this leaves composition or the player changes, the old player is released, or only
    // paused when releasePlayerOnDispose is false.
    DisposableEffect(player) {
        onDispose { if (releasePlayerOnDispose) player.release() else player.pause() }
    }
    // The player is the holder's callback, so it sets and clears its own display as the surface
    // comes and goes.
    AndroidView(modifier = modifier, factory = { SurfaceView(it).apply { holder.addCallback(player) } })
}

// Plays a source and reports what it does. It prepares without waiting for a surface.
class VideoPlayer(
    context: Context,
    source: PlayerSource,
    startPosition: Long,
    onRendered: () -> Unit,
    private val onStateChange: (VideoState) -> Unit,
    private val onProgress: (PlaybackProgress) -> Unit,
    onBuffering: (Int) -> Unit,
    onError: (String) -> Unit,
    scaleMode: Int = VIDEO_SCALING_MODE_SCALE_TO_FIT,
) : MediaPlayer(), SurfaceHolder.Callback {
    private val handler = Handler(Looper.getMainLooper())
    private var prepared = false
    /**
     * Set by play() and cleared by pause(). A play() before preparation therefore starts playback
     * once preparation ends, and a later pause() cancels that.
     */
    private var playWhenReady = false
    /**
     * Makes onRendered fire for the first rendered frame only.
     */
    private var rendered = false
    /**
     * Lets surfaceDestroyed leave a released player alone.
     */
    private var released = false
    /**
     * Reports position and duration, then reposts itself every 250 ms. play() starts the loop;
     * pause, completion and release remove it.
     */
    private val progressUpdate = object : Runnable {
        override fun run() {
            onProgress(PlaybackProgress(currentPosition.toLong(), duration.toLong()))
            handler.postDelayed(this, 250)
        }
    }

    init {
        // Listeners are registered before prepareAsync below, so the prepared event cannot be
        // missed.
        setOnPreparedListener {
            prepared = true
            // The start position is applied before any playback begins.
            seekTo(startPosition.toInt())
            if (playWhenReady) play()
        }
        setOnCompletionListener {
            handler.removeCallbacks(progressUpdate)
            onStateChange(VideoState.Completed)
        }
        setOnBufferingUpdateListener { _, percent -> onBuffering(percent) }
        setOnInfoListener { _, what, _ ->
            if (what == MEDIA_INFO_VIDEO_RENDERING_START && !rendered) {
                rendered = true
                onRendered()
            }
            false
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        setOnErrorListener { _, what, extra -> true.also { onError("MediaPlayer error $what/$extra") } }
        // A bad source fails here. The error is reported and the player stays unprepared, so
        // play() only records the request.
        try {
            setDataSource(context, Uri.parse(source.uri))
            setVideoScalingMode(scaleMode)
            prepareAsync()
        } catch (e: Exception) {
            onError(e.toString())
        }
    }

    fun play() {
        playWhenReady = true
        // The isPlaying check keeps a second play() from posting a second progress loop or
        // repeating the Playing report.
        if (!prepared || isPlaying) return
        start()
        onStateChange(VideoState.Playing)
        handler.post(progressUpdate)
    }

    override fun pause() {
        // Because this overrides MediaPlayer's pause, every caller, including AdVideoPlayer's
        // dispose, also cancels a pending start.
        playWhenReady = false
        if (!prepared || !isPlaying) return
        super.pause()
        handler.removeCallbacks(progressUpdate)
        onStateChange(VideoState.Paused)
    }

    override fun release() {
        // Progress ticks are removed first, so none runs against a released player.
        handler.removeCallbacks(progressUpdate)
        released = true
        super.release()
    }

    override fun surfaceCreated(holder: SurfaceHolder) = setDisplay(holder)

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (!released) setDisplay(null)
    }
}
