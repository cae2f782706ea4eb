/*
 * Runs OnlineLivenessFragment under Robolectric against a local EnterpriseServer and a fake
 * camera, then follows the upload of the liveness result. setUp grants the camera permission,
 * mounts storage, initialises MJCS, points the camera at an all-black 64 by 48 image, and starts
 * the server with one user; tearDown closes the server. runLivenessTest hosts the fragment with a
 * one-action, one-second setup and presses the start button once it is enabled. The three tests
 * cover a successful upload that moves the journey on, an upload the server refuses, and a server
 * that never answers, where retry must open a new connection.
 */
package com.wellenix.mjcs.liveness

import android.Manifest
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.renvovo.idscan.bento.enterprice.Credentials
import com.renvovo.idscan.bento.enterprice.EnterpriseService
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.renvovo.idscan.standin.EnterpriseServer
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.R
import com.wellenix.mjcs.submitCard
import com.wellenix.mjcs.scanner.ScannerError
import io.fotoapparat.cameraSees
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.awt.image.BufferedImage
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The online liveness screen: a liveness test on the camera and engine stand-ins, uploaded to the server. */
@RunWith(RobolectricTestRunner::class)
class OnlineLivenessFragmentTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var standIn: EnterpriseServer

    /**
     * Records only the result and the network error code; cancellation and scanner errors are
     * ignored.
     */
    private class Recorder : OnlineLivenessFragment.OnResultLivenessListener {
        @Volatile var result: ResponseUpload? = null
        @Volatile var networkError: Int? = null
        override fun onResult(result: ResponseUpload) { this.result = result }
        override fun onNetworkError(code: Int, message: String) { networkError = code }
        override fun onCancelled() {}
        override fun onScannerError(scannerError: ScannerError) {}
    }

    private val recorder = Recorder()

    @Before
    fun setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        MJCS.init(context)
        cameraSees(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB))
        standIn = EnterpriseServer.start()
        standIn.trustInThisJvm()
        standIn.addUser("user", "secret")
    }

    @After
    fun tearDown() {
        standIn.close()
    }

    /**
     * Unlike a plain idle, each round moves the main looper clock on by 100 ms. Delayed tasks,
     * such as the one-second action timeout, therefore fire while the test waits. The default
     * limit is 30 seconds.
     */
    private fun waitFor(seconds: Long = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /**
     * Depth-first search in pre-order that returns the first view matching predicate, or null if
     * none matches.
     */
    private fun find(view: View, predicate: (View) -> Boolean): View? {
        if (predicate(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), predicate)?.let { return it }
        return null
    }

    /** Shows the screen with a one-action test of one second, and starts the test. */
    private fun runLivenessTest(service: EnterpriseService, credentials: Credentials, journeyId: String): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        // One action of one second, with "LivenessMaxFail" set to "0", keeps the run short.
        val configuration = ResponseUpload(entryData = mapOf(
            "LivenessActionTimeout" to "1", "LivenessActionsNumber" to "1", "LivenessMaxFail" to "0"))
        val fragment = OnlineLivenessFragment(service, credentials, recorder, configuration, journeyId)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val start = context.getString(R.string.MJCS_action_liveness_calibrate_proceed)
        // The start button is found by its text rather than by an id, and the !! fails the test if
        // no such button exists.
        val button = find(fragment.requireView()) { it is Button && it.text == start }!!
        waitFor { button.isEnabled }
        button.performClick()
        return activity
    }

    /** A journey of the stand-in whose front was uploaded, so that it waits for the liveness test. */
    private fun journeyAtLiveness(service: EnterpriseService): String {
        // The "Selfie" journey steps through FRONTSIDE and then LIVENESS, so uploading the card
        // leaves the journey waiting at LIVENESS.
        standIn.addJourneyDefinition("Selfie", "FRONTSIDE", "LIVENESS")
        val answer = submitCard(service)
        waitFor { answer.isDone }
        // get() rethrows, wrapped, the AssertionError that submitCard stores when the upload
        // fails.
        return answer.get().journeyId!!
    }

    @Test
    fun theTestRunsAndItsResultIsUploaded() {
        val credentials = Credentials("user", "secret")
        val service = EnterpriseService.Builder(context).baseUrl(standIn.baseUrl()).credentials(credentials).build()
        val journeyId = journeyAtLiveness(service)
        assertEquals("LIVENESS", standIn.journey(journeyId).current())

        runLivenessTest(service, credentials, journeyId)

        waitFor { recorder.result != null }
        assertEquals(journeyId, recorder.result!!.journeyId)
        // After the liveness upload, the server reports the journey as finished, with no current
        // step.
        assertEquals("NONE", standIn.journey(journeyId).current())
    }

    @Test
    fun anUploadTheServerRefusesClosesTheUploadDialog() {
        val credentials = Credentials("user", "secret")
        val service = EnterpriseService.Builder(context).baseUrl(standIn.baseUrl()).credentials(credentials).build()

        // No journey has this id, so the server refuses the upload.
        runLivenessTest(service, credentials, "no-such-journey")

        waitFor { recorder.networkError != null }
        // getLatestDialog returns the upload progress dialog, which must be closed once the error
        // has been reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun anUploadThatTimesOutOffersRetry() {
        // A server that takes the connection and never answers
        val connections = CopyOnWriteArrayList<Socket>()
        // Port 0 lets the system pick a free port; the socket listens on loopback only.
        val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Accepted sockets are kept open and never written to, so the client waits until its
        // timeout. runCatching absorbs the exception that accept throws when the socket is closed,
        // and the loop then ends on isClosed.
        Thread { while (!silent.isClosed) runCatching { connections.add(silent.accept()) } }.start()
        try {
            val credentials = Credentials("user", "secret").apply { setToken("token") }
            // A timeout of 1 makes the silent server trigger the timeout dialog quickly.
            val service = EnterpriseService.Builder(context).baseUrl("http://127.0.0.1:${silent.localPort}/")
                .credentials(credentials).timeout(1).build()

            runLivenessTest(service, credentials, "journey")

            val retry = context.getString(R.string.MJCS_progress_action_retry)
            // Waits until the dialog's positive button shows the retry label, which marks the
            // timeout dialog.
            waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.popup_positive_button)?.text == retry }
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(context.getString(R.string.MJCS_progress_timeout_title),
                dialog.findViewById<TextView>(R.id.popup_title).text.toString())
            val before = connections.size

            dialog.findViewById<View>(R.id.popup_positive_button).performClick()

            // A new accepted connection after the click shows that retry sent the upload again.
            waitFor { connections.size > before }
        } finally {
            // Closing the server socket ends the accept thread; the accepted sockets are closed as
            // well.
            silent.close()
            connections.forEach { it.close() }
        }
    }
}
