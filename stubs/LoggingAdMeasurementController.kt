// Stand-in for the ad-measurement service, an outside SDK that can't be had here: it logs each
// call with what it was given and keeps the session's state, and measures nothing.
package io.adn.sdk.stubs

import android.util.Log
import android.view.View
import io.adn.sdk.internal.domain.repository.AdMeasurementController
import io.adn.sdk.internal.ui.fullscreen.viewmodel.UserInteractionType

class LoggingAdMeasurementController : AdMeasurementController {
    val calls = mutableListOf<String>()
    var sessionType: String? = null
        private set
    var sessionStarted = false
        private set

    override fun createAdSession(type: String) {
        sessionType = type
        log("createAdSession $type")
    }

    override fun startAdSession(type: String) {
        sessionStarted = true
        log("startAdSession $type")
    }

    override fun registerAdSessionView(view: View) = log("registerAdSessionView ${view.javaClass.simpleName}")

    override fun trackAdLoad() = log("trackAdLoad")

    override fun trackImpression() = log("trackImpression")

    override fun trackUserInteraction(type: UserInteractionType) = log("trackUserInteraction $type")

    override fun stopSession() {
        sessionStarted = false
        log("stopSession")
    }

    private fun log(call: String) {
        calls += call
        Log.i("AdMeasurement", call)
    }
}
