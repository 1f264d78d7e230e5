// Stand-in for the diagnostics backend, an ad service that can't be had here: it logs each report
// with its event and keeps the open show's start time; nothing is sent.
package io.adn.sdk.stubs

import android.os.SystemClock
import android.util.Log
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder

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
