/*
 * Robolectric UI tests for the example activity and the ad view models. ShadowMediaPlayer is told
 * the video file holds 5000 ms of media that renders its first frame at 100 ms. idle() advances
 * the main looper so player and handler callbacks run. The logging controller and reporter record
 * calls as strings, which the tests compare after replacing every number with N, so tap
 * coordinates and measured durations do not matter.
 */
package io.adn.sdk

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.viewinterop.AndroidView
import io.adn.sdk.example.ExampleActivity
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.ui.fullscreen.compose.FullscreenAdVideoScreen
import io.adn.sdk.internal.ui.fullscreen.viewmodel.ControlConfig
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoConfig
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneUiState
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.PromotedAppUiState
import io.adn.sdk.internal.ui.fullscreen.viewmodel.StoreConfig
import io.adn.sdk.internal.ui.nativead.NativeImageMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeVideoMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeVideoUiState
import io.adn.sdk.internal.ui.nativead.compose.NativeAdMediaContent
import io.adn.sdk.internal.ui.utils.ViewVisibilityTracker
import io.adn.sdk.publisher.AdnNativeMediaOptions
import io.adn.sdk.stubs.LoggingAdMeasurementController
import io.adn.sdk.stubs.LoggingDiagnosticReporter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

private val app get() = RuntimeEnvironment.getApplication()
/**
 * The same file URI the example builds, so the registered media matches its source.
 */
private val video get() = "file://${app.filesDir}/ad.mp4"

/**
 * Runs main-looper tasks due within the next second: the prepared callback, the 100 ms first-frame
 * event and several 250 ms progress ticks.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

/**
 * MediaInfo(5000, 0) means a 5000 ms duration with no preparation delay.
 */
private fun addVideo() = ShadowMediaPlayer.addMediaInfo(
    DataSource.toDataSource(app, Uri.parse(video)),
    ShadowMediaPlayer.MediaInfo(5000, 0).apply { scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0) },
)

@RunWith(RobolectricTestRunner::class)
class AdTest {
    @get:Rule val rule = createComposeRule()
    // The models in each test share these, so assertions see every call made during that test.
    private val measurement = LoggingAdMeasurementController()
    private val diagnostics = LoggingDiagnosticReporter()
    private val events = mutableListOf<String>()

    @Test
    fun `the example shows its ads, a tap and the CTA click through, close closes`() {
        // Standard output is captured because the example reports only through println. The
        // original stream is restored, and the capture is echoed to it before asserting.
        val console = System.out
        val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
        addVideo()
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // A native display line means the activity is composed and its players are running.
        rule.waitUntil { idle(); "native media displayed" in out.toString() }
        // A tap at the top left is expected to click through as MainMedia with a position.
        rule.onRoot().performTouchInput { click(topLeft) }
        // More than one node can read Install, since the store card has its own CTA. The first is
        // taken and is expected to report Cta without a position.
        rule.onAllNodesWithText("Install")[0].performClick()
        // The default store config is dismissable, so Dismiss hides the card and its app name.
        rule.onNodeWithText("Dismiss").performClick()
        rule.onNodeWithText("Example Game").assertDoesNotExist()
        // X is the default close icon, with no translated text.
        rule.onNodeWithText("X").performClick()
        System.setOut(console.also { it.print(out) })
        // Expected order: display, the tap, the CTA click, then close.
        assertEquals(
            "[fullscreen ad displayed, fullscreen ad clicked: MainMedia at ClickPosition(x=N, y=N), " +
                "fullscreen ad clicked: Cta at null, fullscreen ad closed]",
            out.toString().lines().filter { it.startsWith("fullscreen") }.toString().replace(Regex("\\d+"), "N"),
        )
    }

    private fun image(data: Any?) = NativeImageMediaViewModel(data, ViewVisibilityTracker(), measurement, diagnostics)
        .apply { setListener { events += "media displayed" } }

    // Drives the image model's lifecycle by hand: attach, render, detach twice, re-attach, render
    // again, fail, hide and destroy.
    @Test
    fun `native media opens one session, reports each show and one impression`() {
        val view = View(app)
        rule.setContent { AndroidView({ view }) }
        val model = image(null)
        model.onViewAttached(view)
        idle()
        model.onImageRendered()
        model.onViewDetached()
        model.onViewDetached()
        model.onViewAttached(view)
        model.onImageRendered()
        model.onError("broken")
        // Hiding the view lets the tracker see a 0% share on the next frame.
        view.visibility = View.GONE
        idle()
        model.destroy()
        // One session and one impression across both showings. Each attach registers the view
        // again, and the run ends with stopSession.
        assertEquals(
            "[createAdSession image, startAdSession image, trackAdLoad, registerAdSessionView View, trackImpression, " +
                "registerAdSessionView View, stopSession]",
            measurement.calls.toString(),
        )
        // Each showing reports a start. The first ends in success; the second, after onError, ends
        // in failure carrying the error kind and message.
        assertEquals(
            "[native_ad_show start {}, native_ad_show success {durationMs=N}, native_ad_show start {}, " +
                "native_ad_show failure {error=AssetRenderingError: broken, durationMs=N}]",
            diagnostics.reports.toString().replace(Regex("\\d+"), "N"),
        )
    }

    @Test
    fun `native video shows its mute button only while playing and it toggles, images load or fail`() {
        addVideo()
        var clicks = 0
        // Autoplay is off, so the absent mute button can be checked before playback.
        val model = NativeVideoMediaViewModel(
            NativeVideoUiState(PlayerSource(video), playAutomatically = false), ViewVisibilityTracker(), measurement, diagnostics,
        )
        val png = File(app.filesDir, "ad.png")
        // A real 4 by 4 PNG, so one image loads, while missing.png does not exist.
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val missing = image(File("missing.png"))
        rule.setContent {
            NativeAdMediaContent(missing) {}
            NativeAdMediaContent(image(png)) {}
            NativeAdMediaContent(model) { clicks++ }
        }
        // Waits until the video counts as visible and an image model's listener has fired.
        rule.waitUntil { idle(); model.uiState.value.isVisible && "media displayed" in events }
        rule.onNodeWithText("Muted").assertDoesNotExist()
        // The default options switch autoplay on, which starts playback.
        model.applyMediaOptions(AdnNativeMediaOptions())
        rule.waitUntil { idle(); model.uiState.value.videoState == VideoState.Playing }
        // Muted is the label while muted; tapping it shows Sound and stores unmuted.
        rule.onNodeWithText("Muted").performClick()
        rule.onNodeWithText("Sound").assertExists()
        // A click on the root reaches the video's click handler once.
        rule.onRoot().performClick()
        missing.onViewDetached()
        assertEquals(false, model.uiState.value.isMuted)
        assertEquals(1, clicks)
        // The missing image is expected to leave a failure as the latest diagnostic report.
        assertEquals("failure", diagnostics.reports.last().split(" ")[1])
    }

    @Test
    fun `without redirection a tap only tracks, disabled controls are absent, the overlay waits its delay`() {
        // ControlConfig(false) turns off mute, CTA, progress and privacy, and the store card waits
        // 10 000 ms and cannot be dismissed.
        val off = ControlConfig(false)
        val state = FullscreenVideoSceneUiState(
            PlayerSource(video),
            FullscreenVideoConfig(off, off, off, off, StoreConfig(delay = 10_000, dismissable = false)),
            PromotedAppUiState("Game"),
            isRedirectionEnabled = false,
        )
        addVideo()
        val model = FullscreenVideoSceneViewModel(
            app, state, "", "", measurement, { events += "displayed" }, { _, _ -> events += "clicked" }, {},
        )
        rule.setContent { FullscreenAdVideoScreen(model, autoPlay = true) }
        rule.waitUntil { idle(); "displayed" in events }
        // With redirection off, the tap is expected only to track a Touch, and no click is
        // reported.
        rule.onRoot().performTouchInput { click(centerLeft) }
        listOf("Muted", "Install", "Privacy", "Game").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
        // Moves the compose clock past the card's 10 000 ms delay.
        rule.mainClock.advanceTimeBy(10_000)
        rule.onNodeWithText("Game").assertExists()
        // The card is not dismissable, so it has no Dismiss button.
        rule.onNodeWithText("Dismiss").assertDoesNotExist()
        assertEquals("[displayed]", events.toString())
        assertEquals("[trackUserInteraction Touch]", measurement.calls.toString())
    }
}
