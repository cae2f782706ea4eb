/*
 * Shows the screen after repeated scan attempts: a title and subtitle chosen from the high-level
 * result, a list of the image-quality checks that came back BAD, and the number of attempts left.
 * All three inputs arrive through the constructor and are only read, never changed. After the
 * activity is created, setUpView fills the inflated layout in a fixed order and then wires two
 * buttons: Try Again calls finish and Cancel calls endCustomerJourney, both inherited from
 * CustomerJourneyFragment.
 */
package com.wellenix.mjcs.customerJourney

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.renvovo.idscan.bento.enterprice.journey.ImageQualityCheck
import com.renvovo.idscan.bento.enterprice.journey.RequiredActionAttempted
import com.renvovo.idscan.bento.enterprice.utils.HighLevelResultEnum
import com.google.android.material.button.MaterialButton
import com.wellenix.mjcs.R

/**
 * highLevelResult may be null, which selects the refer texts in setTitle. tripleScanResult
 * supplies the four per-check statuses, and attempted sets the remaining-attempts number.
 */
class TripleScanFragment(private val tripleScanResult: ImageQualityCheck, private val attempted: RequiredActionAttempted, private val highLevelResult: HighLevelResultEnum?) :
    CustomerJourneyFragment() {

    override var TAG: String = "TripleScanFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_triple_scan, container, false)
    }

    /**
     * Setup runs here and not in onCreateView because every helper calls requireView(), which
     * throws until onCreateView has returned the inflated view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpView()
    }

    private fun setUpView() {
        setTitle()
        setQualityIssues()
        setAttempts()

        // This handler only calls finish on this fragment and starts no new scan itself.
        requireView().findViewById<MaterialButton>(R.id.tripleScanTryAgainButton).setOnClickListener {
            finish()
        }

        requireView().findViewById<MaterialButton>(R.id.tripleScanCancelButton).setOnClickListener {
            endCustomerJourney()
        }
    }

    private fun setTitle() {
        // Null, and any value other than the three listed, falls to else and shows the refer
        // texts. Each branch sets the title and subtitle together, so the two never come from
        // different cases.
        when (highLevelResult) {
            HighLevelResultEnum.NOT_ACCEPTED -> {
                requireView().findViewById<TextView>(R.id.tripleScanTitleText).setText(R.string.MJCS_triple_scan_not_accepted_title)
                requireView().findViewById<TextView>(R.id.tripleScanRetryText).setText(R.string.MJCS_triple_scan_not_accepted_subtitle)
            }
            HighLevelResultEnum.NOT_SUPPORTED -> {
                requireView().findViewById<TextView>(R.id.tripleScanTitleText).setText(R.string.MJCS_triple_scan_not_supported_title)
                requireView().findViewById<TextView>(R.id.tripleScanRetryText).setText(R.string.MJCS_triple_scan_not_supported_subtitle)
            }
            HighLevelResultEnum.EXPIRED -> {
                requireView().findViewById<TextView>(R.id.tripleScanTitleText).setText(R.string.MJCS_triple_scan_expired_title)
                requireView().findViewById<TextView>(R.id.tripleScanRetryText).setText(R.string.MJCS_triple_scan_expired_subtitle)
            }
            else -> {
                requireView().findViewById<TextView>(R.id.tripleScanTitleText).setText(R.string.MJCS_triple_scan_refer_title)
                requireView().findViewById<TextView>(R.id.tripleScanRetryText).setText(R.string.MJCS_triple_scan_refer_subtitle)
            }
        }
    }

    private fun setQualityIssues() {

        // The format string gets four arguments in a fixed order: blur, glare, low-res and
        // boundary. An argument is empty unless its check is BAD. Only the blur line has a double
        // break before it. If only glare is BAD, the arguments are "", "<br />" followed by the
        // glare text, "", "", so that line follows the intro after a single break.
        val string = getString(R.string.MJCS_triple_scan_quality_errors_text,
            if (tripleScanResult.blurQualityCheck == ImageQualityCheck.ImageQualityCheckStatus.BAD) "<br /> <br />${getString(R.string.MJCS_triple_scan_quality_errors_blur_text)}" else "",
            if (tripleScanResult.glareQualityCheck == ImageQualityCheck.ImageQualityCheckStatus.BAD) "<br />${getString(R.string.MJCS_triple_scan_quality_errors_glare_text)}" else "",
            if (tripleScanResult.lowResQualityCheck == ImageQualityCheck.ImageQualityCheckStatus.BAD) "<br />${getString(R.string.MJCS_triple_scan_quality_errors_low_res_text)}" else "",
            if (tripleScanResult.documentBoundaryQualityCheck == ImageQualityCheck.ImageQualityCheckStatus.BAD) "<br />${getString(R.string.MJCS_triple_scan_quality_errors_boundary_text)}" else ""
            )

        // Parsing as HTML turns the <br /> markers into line breaks and also interprets any markup
        // in the resource strings themselves.
        val spanned = Html.fromHtml(string)

        requireView().findViewById<TextView>(R.id.tripleScanQualityIssuesText).text = spanned
        requireView().findViewById<TextView>(R.id.tripleScanQualityIssuesTitle).text = resources.getString(R.string.MJCS_triple_scan_quality_errors_title)

        // This tests the same four checks as the arguments above. If none is BAD, the group is
        // hidden even though its text was already set.
        if (tripleScanResult.blurQualityCheck == ImageQualityCheck.ImageQualityCheckStatus.BAD ||
            tripleScanResult.glareQualityCheck == ImageQualityCheck.ImageQualityCheckStatus.BAD ||
            tripleScanResult.lowResQualityCheck == ImageQualityCheck.ImageQualityCheckStatus.BAD ||
            tripleScanResult.documentBoundaryQualityCheck == ImageQualityCheck.ImageQualityCheckStatus.BAD){
            requireView().findViewById<Group>(R.id.tripleScanQualityIssuesGroup).visibility = View.VISIBLE
        } else {
            requireView().findViewById<Group>(R.id.tripleScanQualityIssuesGroup).visibility = View.GONE
        }
    }

    private fun setAttempts() {
        // The when is used as a value and has no else, so it must cover every
        // RequiredActionAttempted entry. A new entry will not compile until it is mapped here.
        // SECOND_ATTEMPT shows 2.
        val attempts = when (attempted) {
            RequiredActionAttempted.REQUIRED_ACTION_FIRST_ATTEMPT -> 3
            RequiredActionAttempted.REQUIRED_ACTION_SECOND_ATTEMPT -> 2
            RequiredActionAttempted.REQUIRED_ACTION_THIRD_ATTEMPT -> 1
        }

        // The integer count fills the resource's format placeholder, so the resource must take
        // exactly one integer argument.
        requireView().findViewById<TextView>(R.id.tripleScanAttemptsRemainingText).text = getString(R.string.MJCS_triple_scan_attempts_remaining_text, attempts)

    }


}
