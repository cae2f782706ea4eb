/*
 * Builds an upload whose entry data marks the blur and glare checks Bad, the low resolution and
 * full-document checks Good, and the triple-scan reason Refer. The test asks
 * DefaultCustomerJourneyNavigator.actionBefore what to show for that upload's requiredAction2. For
 * "FRONTSIDE:SECONDSCAN" it must return a TripleScanFragment, which is hosted in an activity and
 * checked for its issue list, attempts count, title and try-again button. For "FRONTSIDE" it must
 * return null.
 */
package com.wellenix.mjcs.customerJourney

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.wellenix.mjcs.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The quality retry screen that the default navigator puts before a second or third scan. */
@RunWith(RobolectricTestRunner::class)
class TripleScanFragmentTest {

    private fun upload(nextAction: String) = ResponseUpload(requiredAction = nextAction, entryData = mapOf(
        "QualityChecks.BlurCheck" to "Bad",
        "QualityChecks.GlareCheck" to "Bad",
        "QualityChecks.LowResolutionCheck" to "Good",
        "QualityChecks.FullDocumentInViewCheck" to "Good",
        "TripleScanReason" to "Refer"
    ))

    @Test
    fun secondScanShowsTheBadChecksAndTheAttemptsLeft() {
        val upload = upload("FRONTSIDE:SECONDSCAN")
        // The cast fails the test if the navigator returns any other kind of fragment.
        val fragment = DefaultCustomerJourneyNavigator().actionBefore(upload.requiredAction2, upload) as TripleScanFragment
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        var finished = false
        // onFinish is set after the commit; it is read only when the button is clicked.
        fragment.onFinish = { finished = true }

        val view = fragment.requireView()
        // Only the checks marked Bad may appear in the issue text, so the Good low-resolution
        // check must be missing.
        val issues = view.findViewById<TextView>(R.id.tripleScanQualityIssuesText).text.toString()
        assertTrue(issues.contains(activity.getString(R.string.MJCS_triple_scan_quality_errors_blur_text)))
        assertTrue(issues.contains(activity.getString(R.string.MJCS_triple_scan_quality_errors_glare_text)))
        assertFalse(issues.contains(activity.getString(R.string.MJCS_triple_scan_quality_errors_low_res_text)))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tripleScanQualityIssuesText).visibility)
        // On a second scan the screen reports 2 attempts left.
        assertEquals(activity.getString(R.string.MJCS_triple_scan_attempts_remaining_text, 2),
            view.findViewById<TextView>(R.id.tripleScanAttemptsRemainingText).text.toString())
        assertEquals(activity.getString(R.string.MJCS_triple_scan_refer_title),
            view.findViewById<TextView>(R.id.tripleScanTitleText).text.toString())

        view.findViewById<View>(R.id.tripleScanTryAgainButton).performClick()
        assertTrue(finished)
    }

    @Test
    fun firstScanHasNoRetryScreen() {
        val upload = upload("FRONTSIDE")
        assertNull(DefaultCustomerJourneyNavigator().actionBefore(upload.requiredAction2, upload))
    }
}
