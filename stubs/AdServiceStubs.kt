// Stand-ins for two ad services that can't be had here, ad measurement and diagnostics: each logs
// and keeps what it is given; nothing is measured or sent.
package io.adn.sdk.stubs

import android.os.SystemClock
import android.util.Log
import android.view.View
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder
import io.adn.sdk.internal.domain.repository.AdMeasurementController
import io.adn.sdk.internal.ui.fullscreen.viewmodel.UserInteractionType

class LoggingAdMeasurementController : AdMeasurementController {
    val calls = mutableListOf<String>()

    override fun createAdSession(type: String) = log("createAdSession $type")

    override fun startAdSession(type: String) = log("startAdSession $type")

    override fun registerAdSessionView(view: View) = log("registerAdSessionView ${view.javaClass.simpleName}")

    override fun trackAdLoad() = log("trackAdLoad")

    override fun trackImpression() = log("trackImpression")

    override fun trackUserInteraction(type: UserInteractionType) = log("trackUserInteraction $type")

    override fun stopSession() = log("stopSession")

    private fun log(call: String) {
        calls += call
        Log.i("AdMeasurement", call)
    }
}

internal class LoggingDiagnosticReporter : DiagnosticReporter {
    val reports = mutableListOf<String>()
    private var showStartedAt = 0L

    override fun updateShowStartedDate() {
        showStartedAt = SystemClock.uptimeMillis()
    }

    override fun reportStart(event: DiagnosticEventBuilder) = log("start", event)

    override fun reportSuccess(event: DiagnosticEventBuilder) = log("success", event)

    override fun reportFailure(event: DiagnosticEventBuilder, exception: AdException) {
        event.params["error"] = "${exception.error}: ${exception.message}"
        log("failure", event)
    }

    private fun log(result: String, event: DiagnosticEventBuilder) {
        if (result != "start") event.params["durationMs"] = SystemClock.uptimeMillis() - showStartedAt
        val report = "${event.name} $result ${event.params}"
        reports += report
        Log.i("Diagnostics", report)
    }
}
