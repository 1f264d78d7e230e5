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
    // One player per ad, kept across recompositions.
    val player = remember(uuid) { playerFactory() }
    SideEffect {
        player.setMuted(isMuted)
        player.setLooping(looping)
    }
    LaunchedEffect(player, playAutomatically) {
        if (playAutomatically) player.play()
    }
    DisposableEffect(player) {
        onDispose { if (releasePlayerOnDispose) player.release() else player.pause() }
    }
    AndroidView(modifier = modifier, factory = { SurfaceView(it).apply { holder.addCallback(player) } })
}

// Plays one source on android.media.MediaPlayer. It prepares at once, without waiting for a
// surface, and shows the video on the surface once there is one.
class VideoPlayer(
    context: Context,
    source: PlayerSource,
    private val startPosition: Long,
    private val onRendered: () -> Unit,
    private val onStateChange: (VideoState) -> Unit,
    private val onProgress: (PlaybackProgress) -> Unit,
    onBuffering: (Int) -> Unit,
    private val onError: (String) -> Unit,
    scaleMode: Int = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT,
) : SurfaceHolder.Callback {
    private val player = MediaPlayer()
    private val handler = Handler(Looper.getMainLooper())
    private var prepared = false
    private var playWhenReady = false
    private val progressUpdate = object : Runnable {
        override fun run() {
            onProgress(PlaybackProgress(player.currentPosition.toLong(), player.duration.toLong()))
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    init {
        player.setOnPreparedListener {
            prepared = true
            it.seekTo(startPosition.toInt())
            if (playWhenReady) play()
        }
        player.setOnCompletionListener {
            handler.removeCallbacks(progressUpdate)
            onStateChange(VideoState.Completed)
        }
        player.setOnBufferingUpdateListener { _, percent -> onBuffering(percent) }
        player.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) onRendered()
            false
        }
        player.setOnErrorListener { _, what, extra ->
            onError("MediaPlayer error $what ($extra)")
            true
        }
        try {
            player.setDataSource(context, Uri.parse(source.uri))
            player.setVideoScalingMode(scaleMode)
            player.prepareAsync()
        } catch (e: Exception) {
            onError(e.toString())
        }
    }

    fun play() {
        playWhenReady = true
        if (!prepared || player.isPlaying) return
        player.start()
        onStateChange(VideoState.Playing)
        handler.post(progressUpdate)
    }

    fun pause() {
        playWhenReady = false
        if (!prepared || !player.isPlaying) return
        player.pause()
        handler.removeCallbacks(progressUpdate)
        onStateChange(VideoState.Paused)
    }

    fun setMuted(muted: Boolean) {
        val volume = if (muted) 0f else 1f
        player.setVolume(volume, volume)
    }

    fun setLooping(looping: Boolean) {
        player.isLooping = looping
    }

    fun release() {
        handler.removeCallbacks(progressUpdate)
        prepared = false
        player.release()
    }

    override fun surfaceCreated(holder: SurfaceHolder) = player.setDisplay(holder)

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) = player.setDisplay(null)

    private companion object {
        const val PROGRESS_INTERVAL_MS = 250L
    }
}
