// The host's part: it builds the view models with their real collaborators and the stand-ins from
// stubs/, composes the fullscreen ad above a native video and a native image, and prints what the
// ads report. The media are files the app cached: ad.mp4 and ad.png in its files folder.
package io.adn.sdk.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.fullscreen.compose.FullscreenAdVideoScreen
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenAdListener
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneUiState
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.PromotedAppUiState
import io.adn.sdk.internal.ui.nativead.NativeImageMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeVideoMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeVideoUiState
import io.adn.sdk.internal.ui.nativead.compose.NativeAdMediaContent
import io.adn.sdk.internal.ui.utils.ViewVisibilityTracker
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.stubs.LoggingAdMeasurementController
import io.adn.sdk.stubs.LoggingDiagnosticReporter

class ExampleActivity : ComponentActivity(), FullscreenAdListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val video = PlayerSource("file://$filesDir/ad.mp4")
        val fullscreen = FullscreenVideoSceneViewModel(
            applicationContext,
            FullscreenVideoSceneUiState(video, promotedAppUiState = PromotedAppUiState("Example Game")),
            "https://example.com/click",
            "https://example.com/privacy",
            LoggingAdMeasurementController(),
            this,
        )
        val nativeModels = listOf(
            NativeVideoMediaViewModel(NativeVideoUiState(video), ViewVisibilityTracker(), LoggingAdMeasurementController(), LoggingDiagnosticReporter()),
            NativeImageMediaViewModel("$filesDir/ad.png", ViewVisibilityTracker(), LoggingAdMeasurementController(), LoggingDiagnosticReporter()),
        ).onEach { it.setListener { println("native media displayed") } }
        setContent {
            Column {
                FullscreenAdVideoScreen(fullscreen, autoPlay = true, Modifier.weight(2f))
                nativeModels.forEach { model ->
                    DisposableEffect(model) { onDispose(model::destroy) }
                    Box(Modifier.weight(1f)) { NativeAdMediaContent(model) { println("native ad clicked") } }
                }
            }
        }
    }

    override fun onAdDisplayed() = println("fullscreen ad displayed")

    override fun onAdClicked(element: AdnClickElement, position: ClickPosition?) = println("fullscreen ad clicked: $element at $position")

    override fun onAdClosed(completed: Boolean) = finish().also { println("fullscreen ad closed") }
}
