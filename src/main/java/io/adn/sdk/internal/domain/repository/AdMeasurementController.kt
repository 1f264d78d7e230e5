/*
 * Contract that the views drive for ad measurement: create and start a session by type, register
 * its view, track load, impression and interactions, then stop.
 */
package io.adn.sdk.internal.domain.repository

import android.view.View
import io.adn.sdk.internal.ui.fullscreen.viewmodel.UserInteractionType

interface AdMeasurementController {
    fun createAdSession(type: String)
    fun startAdSession(type: String)
    fun registerAdSessionView(view: View)
    fun trackAdLoad()
    fun trackImpression()
    fun trackUserInteraction(type: UserInteractionType)
    fun stopSession()
}
