/*
 * Runs liveness with no server: it builds the presenter from a LivenessListener and an engine
 * Configuration, and it reports images, per-action audits, the aggregated result and errors
 * through that listener.
 */
package com.wellenix.mjcs.liveness

import android.graphics.Bitmap
import android.os.Bundle

import com.wellenix.bento.annotation.Beta
import com.wellenix.idfb.liveness.models.ActionResultState
import com.wellenix.idfb.liveness.models.AggregatedResult
import com.wellenix.idfb.liveness.models.Configuration
import com.wellenix.mjcs.scanner.ScannerError

/**
 * Manages the flow of the offline version of MJCS liveness part.
 */
class OfflineLivenessFragment() : BaseLivenessFragment() {

    /**
     * Set only by the secondary constructor; the fragment is retained, so a configuration change
     * keeps them.
     */
    private lateinit var livenessListener: LivenessListener
    private lateinit var configuration: Configuration

    /**
     * This is the only way to supply the listener; without a default, Configuration() is used.
     */
    constructor(
        livenessListener: LivenessListener,
        configuration: Configuration = Configuration()
    ) : this(){
        this.livenessListener = livenessListener
        this.configuration = configuration
        retainInstance = true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The presenter is created after super so the progress overlay already exists; onViewReady
        // then starts the flow against this view.
        presenter = LivenessPresenter(livenessListener, configuration)
        presenter.onViewReady(this)
    }

    @Beta
    interface LivenessListener {
        @Beta
        fun onNewImage(bitmap: Bitmap)

        @Beta
        fun onActionEventAudit(audit: ActionResultState)

        @Beta
        fun onAggregatedResult(result: AggregatedResult)

        @Beta
        fun onError(livenessError: ScannerError)
    }
}
