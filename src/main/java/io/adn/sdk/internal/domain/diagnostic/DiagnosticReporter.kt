/*
 * Contract for reporting a diagnostic event's start, its success, or its failure with an
 * AdException, and for updating a show start date.
 */
package io.adn.sdk.internal.domain.diagnostic

import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder

internal interface DiagnosticReporter {
    fun updateShowStartedDate()
    fun reportStart(event: DiagnosticEventBuilder)
    fun reportSuccess(event: DiagnosticEventBuilder)
    fun reportFailure(event: DiagnosticEventBuilder, exception: AdException)
}
