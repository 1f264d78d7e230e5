// Stand-in for the ad-measurement service, an outside SDK that can't be had here: it logs each call
// with what it was given and keeps whether its session is open; it measures nothing.
package io.adn.sdk.stubs

import android.util.Log
import android.view.View
import io.adn.sdk.internal.domain.repository.AdMeasurementController
import io.adn.sdk.internal.ui.fullscreen.viewmodel.UserInteractionType

class LoggingAdMeasurementController : AdMeasurementController {
    val calls = mutableListOf<String>()
    var sessionOpen = false
        private set

    override fun createAdSession(type: String) = log("createAdSession $type")

    override fun startAdSession(type: String) = log("startAdSession $type").also { sessionOpen = true }

    override fun registerAdSessionView(view: View) = log("registerAdSessionView ${view.javaClass.simpleName}")

    override fun trackAdLoad() = log("trackAdLoad")

    override fun trackImpression() = log("trackImpression")

    override fun trackUserInteraction(type: UserInteractionType) = log("trackUserInteraction $type")

    override fun stopSession() = log("stopSession").also { sessionOpen = false }

    private fun log(call: String) {
        calls += call
        Log.i("AdMeasurement", call)
    }
}
