/*
 * Tracks the rendering and on-screen visibility of a native ad's media asset and turns them into
 * measurement and diagnostic events. Attaching a view opens a measurement session once and starts
 * a visibility tracker whose callbacks feed one saved visible flag. Each flip of that flag reports
 * a diagnostic show start, or on hiding a success or failure chosen by the current rendering
 * state, which notifyMediaRendered and onError set.
 */
package io.adn.sdk.internal.ui.nativead

import android.view.View
import io.adn.sdk.internal.common.model.Destroyable
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ad.toAnalyticsType
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.domain.repository.AdMeasurementController
import io.adn.sdk.internal.ui.utils.ViewVisibilityTracker
import io.adn.sdk.publisher.AdnNativeMediaOptions

internal open class NativeMediaViewModel(
    private val asset: NativeAdAsset.Media,
    private val visibilityTracker: ViewVisibilityTracker,
    private val adMeasurementController: AdMeasurementController,
    private val diagnosticReporter: DiagnosticReporter,
) : Destroyable {
    /**
     * Anything but Failure, including this initial Progress, is reported as success when the media
     * is hidden.
     */
    protected var renderingState: RenderingState = RenderingState.Progress
    protected val diagnosticAdShow: DiagnosticEventBuilder.NativeAdShow =
        DiagnosticEventBuilder.NativeAdShow(asset)

    /**
     * Starts false, so a detach before any visible callback reports nothing.
     */
    private var savedIsVisible: Boolean = false
    private var mediaDisplayedNotified: Boolean = false
    private var measurementSessionCreated: Boolean = false

    private var mediaListener: NativeAdMediaListener? = null

    fun setListener(listener: NativeAdMediaListener) {
        mediaListener = listener
    }

    open fun applyMediaOptions(options: AdnNativeMediaOptions) = Unit

    fun onViewAttached(view: View) {
        createAdMeasurementSessionIfNeeded()
        adMeasurementController.registerAdSessionView(view)
        visibilityTracker.start(view) { visiblePercent ->
            onViewVisibilityChanged(visiblePercent)
        }
    }

    /**
     * Forcing visibility to false closes an open show with a success or failure report.
     */
    open fun onViewDetached() {
        visibilityTracker.stop()
        notifyMediaVisibilityChange(false)
    }

    open fun onClicked() = Unit

    open fun onError(error: String) {
        renderingState = RenderingState.Failure(
            AdException(
                AdError.AssetRenderingError,
                error,
            )
        )
    }

    // Media counts as visible once more than 1% of it is on screen
    protected open fun onViewVisibilityChanged(visiblePercent: Float) =
        notifyMediaVisibilityChange(visiblePercent > 0.01f)

    protected fun notifyMediaRendered() {
        // Makes the listener callback and impression fire at most once per instance, even if
        // rendering is reported again.
        if (mediaDisplayedNotified) return
        mediaDisplayedNotified = true
        renderingState = RenderingState.Success
        mediaListener?.onMediaDisplayed()
        adMeasurementController.trackImpression()
    }

    private fun notifyMediaVisibilityChange(isVisible: Boolean) {
        if (isVisible == savedIsVisible) return
        savedIsVisible = isVisible
        reportAdShow(isVisible, renderingState)
    }

    private fun reportAdShow(isVisible: Boolean, state: RenderingState) {
        if (isVisible) {
            // Resetting here makes each visible period a fresh show event, so scrolling away and
            // back gives two start reports.
            diagnosticAdShow.resetState()
            diagnosticReporter.updateShowStartedDate()
            diagnosticReporter.reportStart(diagnosticAdShow)
            return
        }

        if (state is RenderingState.Failure) {
            diagnosticReporter.reportFailure(diagnosticAdShow, state.exception)
        } else {
            diagnosticReporter.reportSuccess(diagnosticAdShow)
        }
    }

    override fun destroy() {
        // Any exception is swallowed, and if the tracker's destroy throws, stopSession is skipped.
        runCatching {
            visibilityTracker.destroy()
            adMeasurementController.stopSession()
        }
    }

    private fun createAdMeasurementSessionIfNeeded() {
        // Stops a reattach from creating a second session, though the view is still registered on
        // every attach.
        if (measurementSessionCreated) return
        measurementSessionCreated = true

        val type = asset.toAnalyticsType()
        adMeasurementController.createAdSession(type)
        adMeasurementController.startAdSession(type)
        adMeasurementController.trackAdLoad()
    }
}
