/*
 * Shows the progress of a liveness upload and what went wrong with it, switching one layout
 * between a loading state, a general error and a face-specific passive liveness error. The
 * errorState field remembers which kind of error last arrived through either onError overload.
 * setState reads it both when the activity is created and when the single button is pressed: a
 * loading error shows the spinner again and calls the inherited retry(), a liveness error calls
 * finish(), and no error just shows loading. Because errorState lives on the fragment, an error
 * that arrives before the view exists still decides what onActivityCreated does.
 */
package com.wellenix.mjcs.customerJourney

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.widget.ContentLoadingProgressBar

import com.renvovo.idscan.bento.enterprice.data.liveness.PassiveLivenessError
import com.google.android.material.button.MaterialButton
import com.wellenix.mjcs.R

class LivenessLoadingFragment : CustomerJourneyLoadingFragment() {

    override var TAG: String = "LivenessLoadingFragment"

    /**
     * LOADING_ERROR stands for a nonzero error code or an Int error, LIVENESS_ERROR for a
     * PassiveLivenessError, and NONE for no error yet.
     */
    private enum class ErrorType {
        LOADING_ERROR,
        LIVENESS_ERROR,
        NONE,
    }

    /**
     * Starts as NONE, so the first setState shows the loading state; setState never resets it, so
     * after a loading error it stays LOADING_ERROR until another error replaces it.
     */
    private var errorState = ErrorType.NONE

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_liveness_upload, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setState()

        view?.findViewById<MaterialButton>(R.id.livenessUploadButton)
            ?.apply {
                setOnClickListener {
                    handleState()
                }
            }
    }

    override fun onError(code: Int, message: String) {
        super.onError(code, message)

        // A nonzero code is a loading error, while code 0 means message holds a
        // PassiveLivenessError constant name; for example, code 0 with message FACE_NOT_FOUND
        // shows the face-not-found subtitle and sets LIVENESS_ERROR.
        errorState = if (code != 0) {
            showErrorState()
            ErrorType.LOADING_ERROR
        } else {
            // valueOf throws IllegalArgumentException for a message that is not a
            // PassiveLivenessError constant, before errorState is set.
            showPassiveLivenessError(PassiveLivenessError.valueOf(message))
            ErrorType.LIVENESS_ERROR
        }
    }

    /**
     * Chooses the state by the runtime type of error; any type other than PassiveLivenessError or
     * Int is ignored and leaves errorState and the screen unchanged.
     */
    override fun <E : Any> onError(error: E) {
        when (error) {
            is PassiveLivenessError -> {
                errorState = ErrorType.LIVENESS_ERROR
                showPassiveLivenessError(error)
            }
            is Int -> {
                errorState = ErrorType.LOADING_ERROR
                showErrorState()
            }
        }
    }

    private fun setState() = when (errorState) {
        // The spinner is shown before retry() is called, so the screen is already in its loading
        // state as the retry begins.
        ErrorType.LOADING_ERROR -> {
            showLoadingState()
            retry()
        }
        ErrorType.LIVENESS_ERROR -> finish()
        ErrorType.NONE -> showLoadingState()
    }

    private fun handleState() {
        setState()
    }

    /**
     * Every passive liveness error gets the same title and a retry label on the button; a constant
     * with no branch below falls into else and keeps whatever subtitle was shown before.
     */
    private fun showPassiveLivenessError(error: PassiveLivenessError) {
        view?.findViewById<TextView>(R.id.textViewLivenessUploadTitle)
            ?.text = getString(R.string.MJCS_passive_liveness_upload_error_title)

        view?.findViewById<MaterialButton>(R.id.livenessUploadButton)
            ?.setText(R.string.MJCS_liveness_upload_loading_button_retry_text)

        when (error) {
            PassiveLivenessError.FACE_TOO_CLOSE -> {
                view?.findViewById<TextView>(R.id.textViewLivenessUploadSubTitle)
                    ?.text = getString(R.string.MJCS_passive_liveness_upload_error_face_too_close_message)
            }
            PassiveLivenessError.FACE_CLOSE_TO_BORDER -> {
                view?.findViewById<TextView>(R.id.textViewLivenessUploadSubTitle)
                    ?.text = getString(R.string.MJCS_passive_liveness_upload_error_face_close_border_message)
            }
            PassiveLivenessError.FACE_NOT_FOUND -> {
                view?.findViewById<TextView>(R.id.textViewLivenessUploadSubTitle)
                    ?.text = getString(R.string.MJCS_passive_liveness_upload_error_face_not_found_message)
            }
            PassiveLivenessError.FACE_TOO_SMALL -> {
                view?.findViewById<TextView>(R.id.textViewLivenessUploadSubTitle)
                    ?.text = getString(R.string.MJCS_passive_liveness_upload_error_face_too_small_message)
            }
            PassiveLivenessError.FACE_ANGLE_TOO_LARGE -> {
                view?.findViewById<TextView>(R.id.textViewLivenessUploadSubTitle)
                    ?.text = getString(R.string.MJCS_passive_liveness_upload_error_face_angle_too_large_message)
            }
            PassiveLivenessError.TOO_MANY_FACES -> {
                view?.findViewById<TextView>(R.id.textViewLivenessUploadSubTitle)
                    ?.text = getString(R.string.MJCS_passive_liveness_upload_error_too_many_faces_message)
            }
            PassiveLivenessError.FACE_CROPPED -> {
                view?.findViewById<TextView>(R.id.textViewLivenessUploadSubTitle)
                    ?.text = getString(R.string.MJCS_passive_liveness_upload_error_face_cropped_message)
            }
            PassiveLivenessError.FACE_IS_OCCLUDED -> {
                view?.findViewById<TextView>(R.id.textViewLivenessUploadSubTitle)
                    ?.text = getString(R.string.MJCS_passive_liveness_upload_error_occluded_face_message)
            }
            PassiveLivenessError.UNKNOWN -> {
                view?.findViewById<TextView>(R.id.textViewLivenessUploadSubTitle)
                    ?.text = getString(R.string.MJCS_passive_liveness_upload_error_unknown_message)
            }
            PassiveLivenessError.INTERNAL -> {
                view?.findViewById<TextView>(R.id.textViewLivenessUploadSubTitle)
                    ?.text = getString(R.string.MJCS_passive_liveness_upload_error_internal_message)
            }
            else -> Unit
        }

        // Hiding the spinner and showing the button lets the user press it, which runs setState
        // with errorState at LIVENESS_ERROR and so calls finish().
        view?.findViewById<ContentLoadingProgressBar>(R.id.livenessUploadProgressBar)
            ?.hide()

        view?.findViewById<MaterialButton>(R.id.livenessUploadButton)
            ?.visibility = View.VISIBLE
    }

    /**
     * Unlike the other show methods this one uses !!, so it throws NullPointerException when the
     * view or any of its four widgets is missing; it must only run once the view is created.
     */
    private fun showLoadingState() {
        view?.findViewById<TextView>(R.id.textViewLivenessUploadTitle)!!
            .text = getString(R.string.MJCS_liveness_upload_loading_title)

        view?.findViewById<TextView>(R.id.textViewLivenessUploadSubTitle)!!
            .text = getString(R.string.MJCS_liveness_upload_loading_subtitle)

        view?.findViewById<ContentLoadingProgressBar>(R.id.livenessUploadProgressBar)!!
            .show()

        view?.findViewById<MaterialButton>(R.id.livenessUploadButton)!!
            .visibility = View.GONE
    }

    /**
     * Pressing the button shown here takes the LOADING_ERROR branch of setState.
     */
    private fun showErrorState() {
        view?.findViewById<TextView>(R.id.textViewLivenessUploadTitle)
            ?.text = getString(R.string.MJCS_liveness_upload_error_title)

        view?.findViewById<TextView>(R.id.textViewLivenessUploadSubTitle)
            ?.text = getString(R.string.MJCS_liveness_upload_error_subtitle)

        view?.findViewById<MaterialButton>(R.id.livenessUploadButton)
            ?.setText(R.string.MJCS_liveness_upload_loading_button_retry_text)

        view?.findViewById<ContentLoadingProgressBar>(R.id.livenessUploadProgressBar)
            ?.hide()

        view?.findViewById<MaterialButton>(R.id.livenessUploadButton)
            ?.visibility = View.VISIBLE
    }
}
