/*
 * Declares the two halves of a customer journey screen. Journey is the side that receives input,
 * such as camera stills and raw frames, back presses, manual-extraction results and
 * progress-dialog clicks, and it can be started, destroyed and asked whether it runs. View is the
 * side it drives: opening and closing the camera, feeding frames, showing dialogs, errors, help
 * and injected fragments, and ending with a result or an error code. Both are interfaces only, so
 * any call order and shared state are set by whatever implements them.
 */
package com.wellenix.mjcs.customerJourney

import android.graphics.Bitmap
import android.os.Parcelable

import androidx.fragment.app.Fragment

import com.renvovo.idscan.bento.enterprice.Credentials
import com.renvovo.idscan.bento.enterprice.EnterpriseService
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.wellenix.bento.annotation.Internal
import com.wellenix.mjcs.SmartCaptureError
import com.wellenix.mjcs.liveness.OnlineLivenessFragment
import com.wellenix.mjcs.nfc.NFCScanning
import com.wellenix.mjcs.util.ScannerType

import java.util.ArrayList

@Internal
interface JourneyViewContract {
    interface Journey {

        fun start()

        fun destroy()

        fun onBackPressed()

        fun onStill(bitmap: Bitmap)

        /**
         * A frame comes as raw bytes with its width and height passed separately, since the array
         * carries no size of its own.
         */
        fun onFrameReady(array: ByteArray, width: Int, height: Int)

        fun cancelSmartCapture()

        fun setSmartCapturePipeline(on: Boolean)

        fun onManualExtractionFinish(documentBitmap: Bitmap?)

        fun progressDialogPositiveClicked()

        fun progressDialogNegativeClicked()

        fun isRunning(): Boolean
    }

    interface View {

        fun openCamera()

        fun closeCamera()

        fun finish(resultResponse: Parcelable?, journeyID: String)

        fun startFrameFeed()

        fun stopFrameFeed()

        fun finishWithError(code: Int, message: String, journeyID: String)

        fun animateId()

        fun animateHelp(startAnimate: Boolean)

        fun updateCameraConfiguration(cameraConfiguration: ScannerType)

        fun setHelpState(helpState: Action)

        fun showInjectedFragment(fragment: Fragment)

        fun removeFragment(fragment: Fragment)

        fun resetErrorState()

        fun notifyDefinition(state: ArrayList<JourneyDefinition>)

        fun notifyAction(state: Action)

        /**
         * Unlike the other notify calls this one returns a value, so the View answers with a
         * request modifier of its own or with null.
         */
        fun notifyRequest(state: EnterpriseRequestModifier): EnterpriseRequestModifier?

        fun showDialog(title: Int, message: Int, icon: Int, isCancellable: Boolean)

        fun dismissDialog()

        fun showSmartCaptureError(type: SmartCaptureError.SmartCaptureErrorState)

        fun hideSmartCaptureError()

        fun showSmartCaptureSuccess()

        fun showSmartCaptureActivated(enabled: Boolean)

        fun openLiveness(
            livenessListener: OnlineLivenessFragment.OnResultLivenessListener,
            uploadRequest: ResponseUpload,
            service: EnterpriseService,
            credentials: Credentials,
            journeyId: String
        )

        /**
         * These return the retry and cancel handlers as functions rather than running them, so the
         * caller decides when to invoke them.
         */
        fun livenessRetryAction(): () -> Unit

        fun livenessCancelAction(): () -> Unit

        fun hideLivenessDialog()

        fun showNFC(
            journeyId: String,
            service: EnterpriseService,
            uploadRequest: ResponseUpload,
            nfcListener: NFCScanning.NfcListener?
        )

        fun openManualExtraction(documentImage: Bitmap, longestEdge: Int, rotation: Int)

        fun showRetryDialog(errorMessage: Int)
    }

}
