package io.adn.sdk.internal.ui.common.design.compose

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.model.ui.VideoState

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
    val player = remember(uuid) { playerFactory() }
    SideEffect {
        val volume = if (isMuted) 0f else 1f
        player.setVolume(volume, volume)
        player.isLooping = looping
    }
    LaunchedEffect(player, playAutomatically) {
        if (playAutomatically) player.play()
    }
    DisposableEffect(player) {
        onDispose { if (releasePlayerOnDispose) player.release() else player.pause() }
    }
    AndroidView(modifier = modifier, factory = { SurfaceView(it).apply { holder.addCallback(player) } })
}

// Plays one source on android.media.MediaPlayer and reports what it does. It prepares at once,
// without waiting for a surface, and shows the video on the surface once there is one.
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
    private var playWhenReady = false
    private var rendered = false
    private val progressUpdate = object : Runnable {
        override fun run() {
            onProgress(PlaybackProgress(currentPosition.toLong(), duration.toLong()))
            handler.postDelayed(this, 250)
        }
    }

    init {
        setOnPreparedListener {
            prepared = true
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
        setOnErrorListener { _, what, extra -> true.also { onError("MediaPlayer error $what/$extra") } }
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
        if (!prepared || isPlaying) return
        start()
        onStateChange(VideoState.Playing)
        handler.post(progressUpdate)
    }

    override fun pause() {
        playWhenReady = false
        if (!prepared || !isPlaying) return
        super.pause()
        handler.removeCallbacks(progressUpdate)
        onStateChange(VideoState.Paused)
    }

    override fun release() {
        handler.removeCallbacks(progressUpdate)
        prepared = false
        super.release()
    }

    override fun surfaceCreated(holder: SurfaceHolder) = setDisplay(holder)

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) = setDisplay(null)
}
