// The host's part: an app that shows this library's ads. It builds the view models with their real
// collaborators and the stand-ins from stubs/, composes the fullscreen ad above a native video and
// a native image, and prints what the ads report. The media are files the app cached: ad.mp4 and
// ad.png in its files folder.
package io.adn.sdk.example

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.fullscreen.compose.FullscreenAdVideoScreen
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenAdListener
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneUiState
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.PromotedAppUiState
import io.adn.sdk.internal.ui.nativead.NativeAdMediaListener
import io.adn.sdk.internal.ui.nativead.NativeImageMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeVideoMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeVideoUiState
import io.adn.sdk.internal.ui.nativead.compose.NativeAdMediaContent
import io.adn.sdk.internal.ui.utils.ViewVisibilityTracker
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.publisher.AdnNativeMediaOptions
import io.adn.sdk.stubs.LoggingAdMeasurementController
import io.adn.sdk.stubs.LoggingDiagnosticReporter
import java.io.File

class ExampleActivity : ComponentActivity() {
    private val video by lazy { PlayerSource(Uri.fromFile(File(filesDir, "ad.mp4")).toString()) }
    private val nativeListener = object : NativeAdMediaListener {
        override fun onMediaDisplayed() = println("native media displayed")
    }
    private val nativeModels by lazy {
        listOf(
            NativeVideoMediaViewModel(
                NativeVideoUiState(video), ViewVisibilityTracker(), LoggingAdMeasurementController(), LoggingDiagnosticReporter(),
            ),
            NativeImageMediaViewModel(
                File(filesDir, "ad.png"), ViewVisibilityTracker(), LoggingAdMeasurementController(), LoggingDiagnosticReporter(),
            ),
        ).onEach {
            it.setListener(nativeListener)
            it.applyMediaOptions(AdnNativeMediaOptions())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fullscreen = FullscreenVideoSceneViewModel(
            applicationContext,
            FullscreenVideoSceneUiState(video, promotedAppUiState = PromotedAppUiState("Example Game")),
            "https://example.com/click",
            "https://example.com/privacy",
            LoggingAdMeasurementController(),
            object : FullscreenAdListener {
                override fun onAdDisplayed() = println("fullscreen ad displayed")

                override fun onAdClicked(element: AdnClickElement, position: ClickPosition?) =
                    println("fullscreen ad clicked: $element at $position")

                override fun onAdClosed(completed: Boolean) {
                    println("fullscreen ad closed")
                    finish()
                }
            },
        )
        setContent {
            Column {
                FullscreenAdVideoScreen(fullscreen, autoPlay = true, Modifier.weight(2f))
                nativeModels.forEach { model ->
                    Box(Modifier.weight(1f)) { NativeAdMediaContent(model) { println("native ad clicked") } }
                }
            }
        }
    }

    override fun onDestroy() {
        nativeModels.forEach { it.destroy() }
        super.onDestroy()
    }
}
