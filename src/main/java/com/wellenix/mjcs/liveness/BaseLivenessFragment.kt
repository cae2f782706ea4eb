/*
 * Hosts the liveness screen and serves as the presenter's view, turning each presenter call into
 * an action on the LivenessView, the camera fragment or the progress overlay. Subclasses must
 * assign presenter in their own onActivityCreated after calling super, because the overlay is
 * created in super and its button callbacks read presenter only when clicked. User input flows
 * back the other way through the LivenessView listeners and the overlay buttons. The camera
 * fragment is lateinit, so initCamera must run before showCameraView or any frame feed toggle.
 */
package com.wellenix.mjcs.liveness

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment

import com.wellenix.cameracontroller.Callback
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.idfb.liveness.Liveness
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.R
import com.wellenix.mjcs.liveness.internal.ActionEvent
import com.wellenix.mjcs.ui.ProgressOverlay
import com.wellenix.mjcs.util.getStringValue
import com.wellenix.mjcs.util.isSafeToShow

import com.wellenix.mjcs.liveness.view.LivenessView

internal val TAG = BaseLivenessFragment::class.java.simpleName
private const val TAG_CAMERA = "Liveness-Camera"

open class BaseLivenessFragment : Fragment(), LivenessPresenter.View {

    protected lateinit var presenter: LivenessPresenter
    private lateinit var cameraFragment: CameraFragment
    private lateinit var progressOverlay: ProgressOverlay
    /**
     * Looked up on every access through requireView, so it is only usable between onCreateView and
     * onDestroyView.
     */
    private val livenessView: LivenessView
        get() = requireView().findViewById(R.id.livenessView)
    /**
     * Set when a pose count is shown and cleared when the view reports progress completion;
     * combined with the face outline state in isLivenessViewAnimating.
     */
    private var livenessViewAnimating = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        MJCS.logI(TAG, "onCreateView")
        return inflater.inflate(R.layout.fragment_liveness, container, false)
    }

    @CallSuper
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initProgressDialog()
    }

    /**
     * Adds a listener to react to events emitted by CameraFragment.
     */
    override fun initCamera(cameraListener: Callback) {
        // Tap-to-focus is on and the flash button hidden; the photo size and facing values are
        // passed through unchanged.
        cameraFragment = CameraFragment.Builder()
            .allowTapToFocus(true)
            .setPhotoSize(1)
            .setDefaultFacing(1)
            .setFlashButtonVisibility(false)
            .build()
        cameraFragment.registerCallback(cameraListener)
        // Frames are held back until the presenter calls enableCameraFrameFeed, so no frames
        // arrive while the intro is shown.
        cameraFragment.isFrameFeedEnabled = false
        cameraFragment.isLogoVisible = MJCS.configuration.mjcsLogoShow
    }

    override fun reset() {
        livenessView.reset()
    }

    override fun isLivenessViewAnimating(): Boolean {
        return livenessViewAnimating || livenessView.isFaceOutlineAnimating
    }

    override fun showCameraView() {
        // Replacing under a fixed tag means a repeated call swaps the fragment in the same
        // container rather than stacking a second one; commit is asynchronous.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragmentCamera, cameraFragment, TAG_CAMERA)
            .commit()
        MJCS.logI(TAG, " CameraFragment -> Committed")
    }

    override fun enableCameraFrameFeed() {
        cameraFragment.isFrameFeedEnabled = true
    }

    override fun disableCameraFrameFeed() {
        cameraFragment.isFrameFeedEnabled = false
    }

    override fun initLiveness(livenessEngineListener: com.wellenix.idfb.liveness.Callback): Liveness {
        // Initialisation is asynchronous, so readiness is reported later through
        // livenessEngineListener; the Liveness object itself is returned right away.
        Liveness.initAsync(requireContext(), callback = livenessEngineListener)
        return Liveness
    }

    override fun initLivenessView() {
        // The flag is cleared before the presenter is told, so a presenter that checks
        // isLivenessViewAnimating during onProgressCompleted sees false.
        livenessView.progressCompletionListener = {
            livenessViewAnimating = false
            presenter.onProgressCompleted()
        }
        livenessView.cancelClickedListener = { presenter.onCancelClicked() }
        livenessView.proceedClickedListener = { presenter.onProceedClicked() }
        livenessView.progressListener = { progress, flag ->
            presenter.onProgressChanged(progress, flag)
        }
    }

    override fun showLivenessView() {
        livenessView.visibility = View.VISIBLE
    }

    override fun hideLivenessIntroView() {
        livenessView.hideLivenessIntroView()
    }

    override fun setLivenessAction(actionEvent: ActionEvent) {
        // A null inner action leaves the view unchanged.
        actionEvent.actionEvent?.let {
            livenessView.setLivenessAction(it)
        }
    }

    override fun setStartButtonEnabled(enabled: Boolean) {
        livenessView.setStartButtonEnabled(enabled)
    }

    override fun showLivenessPoseError() {
        livenessView.setError()
    }

    override fun showLivenessFaceFound() {
        livenessView.focusOnFace()
    }

    override fun hideLivenessPoseError() {
        livenessView.hideError()
    }

    override fun setLivenessPoseCount(count: Int, limit: Int) {
        // Marked as animating before the update so the presenter does not start the next step
        // until progressCompletionListener fires.
        livenessViewAnimating = true
        livenessView.setPoseCount(count, limit)
    }

    override fun runOnUiThread(block: () -> Unit){
        // When the fragment is detached, activity is null and the block is silently dropped.
        activity?.runOnUiThread {
            block()
        }

    }

    @CallSuper
    override fun showDialogUpload() {
        if (!isSafeToShow()) {
            return
        }
        // The upload state shows an indeterminate spinner with no buttons; the retry states below
        // add cancel and retry buttons, which reach the presenter through the overlay callbacks.
        progressOverlay.updateView(
            title = getStringValue(R.string.MJCS_progress_upload_title),
            message = getStringValue(R.string.MJCS_progress_upload_message),
            drawable = R.drawable.ic_cloud,
            isIndeterminate = true,
            tag = "DEFAULT"
        )
        progressOverlay.show()
    }

    @CallSuper
    override fun showDialogUnreachable() {
        if (!isSafeToShow()) {
            return
        }
        progressOverlay.updateView(
            title = getStringValue(R.string.MJCS_progress_unreachable_title),
            negativeText = getStringValue(R.string.MJCS_progress_action_cancel),
            positiveText = getStringValue(R.string.MJCS_progress_action_retry),
            drawable = R.drawable.ic_cloud_offline,
            tag = "RETRY"
        )
        progressOverlay.show()
    }

    override fun showDialogTimeOut() {
        if (!isSafeToShow()) {
            return
        }
        progressOverlay.updateView(
            title = getStringValue(R.string.MJCS_progress_timeout_title),
            negativeText = getStringValue(R.string.MJCS_progress_action_cancel),
            positiveText = getStringValue(R.string.MJCS_progress_action_retry),
            drawable = R.drawable.ic_cloud_offline,
            tag = "RETRY"
        )
        progressOverlay.show()
    }

    @CallSuper
    override fun hideDialog() {
        if (!isSafeToShow()) {
            return
        }
        progressOverlay.dismiss()
    }

    @CallSuper
    override fun onDestroyView() {
        // The presenter is notified while the view still exists, before super tears it down.
        presenter.onViewDestroyed()
        super.onDestroyView()
    }

    private fun initProgressDialog() {
        if (!isSafeToShow()) {
            return
        }
        // Skipped when isSafeToShow is false, which leaves progressOverlay uninitialised for the
        // show and hide calls.
        progressOverlay = ProgressOverlay(
            requireContext(),
            mPositiveCallback = View.OnClickListener { presenter.progressDialogPositiveClicked() },
            mNegativeCallback = View.OnClickListener { presenter.progressDialogNegativeClicked() }
        )
        progressOverlay.setCancelable(false)
    }
}
