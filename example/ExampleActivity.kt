// A host app: shows the ads from ad.mp4 and ad.png in its files folder and prints what they report.
package io.adn.sdk.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.ui.fullscreen.compose.FullscreenAdVideoScreen
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneUiState
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.PromotedAppUiState
import io.adn.sdk.internal.ui.nativead.NativeImageMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeVideoMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeVideoUiState
import io.adn.sdk.internal.ui.nativead.compose.NativeAdMediaContent
import io.adn.sdk.internal.ui.utils.ViewVisibilityTracker
import io.adn.sdk.stubs.LoggingAdMeasurementController
import io.adn.sdk.stubs.LoggingDiagnosticReporter

/**
 * Everything is built in onCreate: one fullscreen video view model and two native media view
 * models, laid out in one column. Every callback is printed to standard output, and the tests read
 * it back from there.
 */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A file URI into the app's files folder; the same source value is handed to the native
        // video model below.
        val video = PlayerSource("file://$filesDir/ad.mp4")
        // The application context is passed, which is why open() in the view model adds
        // FLAG_ACTIVITY_NEW_TASK. The close callback ignores the completed flag and finishes the
        // activity.
        val fullscreen = FullscreenVideoSceneViewModel(
            applicationContext,
            FullscreenVideoSceneUiState(video, promotedAppUiState = PromotedAppUiState("Example Game")),
            "https://example.com/click",
            "https://example.com/privacy",
            LoggingAdMeasurementController(),
            onAdDisplayed = { println("fullscreen ad displayed") },
            onAdClicked = { element, position -> println("fullscreen ad clicked: $element at $position") },
            onAdClosed = {
                println("fullscreen ad closed")
                finish()
            },
        )
        // The image model gets a plain path rather than a file URI. onEach installs the same print
        // listener on both models, and the first test waits for that line.
        val nativeModels = listOf(
            NativeVideoMediaViewModel(NativeVideoUiState(video), ViewVisibilityTracker(), LoggingAdMeasurementController(), LoggingDiagnosticReporter()),
            NativeImageMediaViewModel("$filesDir/ad.png", ViewVisibilityTracker(), LoggingAdMeasurementController(), LoggingDiagnosticReporter()),
        ).onEach { it.setListener { println("native media displayed") } }
        setContent {
            // Weights 2, 1 and 1 share the height: the fullscreen ad gets 2 of 4 parts and each
            // native item gets 1.
            Column {
                FullscreenAdVideoScreen(fullscreen, autoPlay = true, Modifier.weight(2f))
                nativeModels.forEach { model ->
                    Box(Modifier.weight(1f)) { NativeAdMediaContent(model) { println("native ad clicked") } }
                }
            }
        }
    }
}
