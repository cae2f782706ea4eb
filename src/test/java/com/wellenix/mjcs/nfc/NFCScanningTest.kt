/*
 * Tests the NFC step of a journey against an EnterpriseServer started fresh for each test with one
 * user. Each test uploads a front side through submitCard on a journey defined as FRONTSIDE then
 * NFC. It then hands the upload's answer to NFCScanning with a Listener that only records
 * failures. With NFC switched on, the tests check the started activity and the ICAO access key
 * built from the document's fields. With NFC switched off, they check the listener's failure and
 * the journey's state on the server.
 */
package com.wellenix.mjcs.nfc

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import com.pelmelin.core.ReadIDData
import com.pelmelin.core.activities.ReadIDActivity
import com.pelmelin.core.results.ICAONFCAccessKey
import com.renvovo.idscan.bento.enterprice.Credentials
import com.renvovo.idscan.bento.enterprice.EnterpriseService
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.standin.EnterpriseServer
import com.wellenix.mjcs.submitCard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNfcAdapter
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The NFC step of a journey: the chip reader is started from the document's fields, or the step is skipped on the server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NFCScanningTest {

    private lateinit var standIn: EnterpriseServer
    /**
     * Built when the test instance is created, before setUp runs; JUnit makes a new instance for
     * each test, so each test has its own activity.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun setUp() {
        standIn = EnterpriseServer.start()
        standIn.trustInThisJvm()
        standIn.addUser("user", "secret")
        // Both the hardware flag and the package manager's NFC feature are set, so that
        // NfcAdapter.getDefaultAdapter in the tests gives an adapter whose enabled state each test
        // then sets.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    @After
    fun tearDown() {
        standIn.close()
    }

    /**
     * Drives the main looper while it waits, because callbacks posted there do not run on their
     * own under Robolectric. 400 rounds of idle plus a 25 ms sleep come to about 10 seconds. After
     * that, a last get with a 1 second timeout throws if the future is still not done.
     */
    private fun <T> await(future: CompletableFuture<T>): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (future.isDone) return future.get()
            Thread.sleep(25)
        }
        return future.get(1, TimeUnit.SECONDS)
    }

    private fun service() = EnterpriseService.Builder(activity).baseUrl(standIn.baseUrl())
        .credentials(Credentials("user", "secret")).build()

    private class Listener : NFCScanning.NfcListener {
        // Completed by onFailure with the error and the action; onSuccess completes it
        // exceptionally, so a test waiting on it fails at once instead of timing out.
        val failure = CompletableFuture<Pair<NFCError, Action>>()
        override fun onFailure(error: NFCError, action: Action) { failure.complete(error to action) }
        override fun onSuccess(action: Action) { failure.completeExceptionally(AssertionError("NFC step reported as read")) }
    }

    /** The front of a journey whose next step is NFC, uploaded to the stand-in; its answer with the fields read from the document. */
    private fun frontUploaded(service: EnterpriseService): ResponseUpload {
        // A journey named Chip whose steps run FRONTSIDE then NFC, so the upload's answer leads on
        // to the NFC step.
        standIn.addJourneyDefinition("Chip", "FRONTSIDE", "NFC")
        // These are the fields the server reports as read from the document; the first test
        // expects them to reappear in the access key.
        mapOf("DocumentNumber" to "NL1234567", "BirthDate" to "1990-01-01", "ExpiryDate" to "2030-01-01",
            "DocumentType" to "Passport").forEach(standIn::documentShows)
        val answer = submitCard(service)
        return await(answer)
    }

    @Test
    fun extractedFieldsStartTheChipReader() {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true)
        val service = service()
        val upload = frontUploaded(service)

        NFCScanning(activity, service, upload.journeyId!!).startActivityForResult(upload, Listener())

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(123, started.requestCode)
        assertEquals(ReadIDActivity::class.java.name, started.intent.component?.className)
        val key = ReadIDData.getNFCConfiguration().nfcAccessKey as ICAONFCAccessKey
        assertEquals("NL1234567", key.documentNumber)
        // Dates reach the key in YYMMDD form: 1990-01-01 becomes 900101 and 2030-01-01 becomes
        // 300101.
        assertEquals("900101", key.dateOfBirth)
        assertEquals("300101", key.dateOfExpiry)
    }

    @Test
    fun nfcSwitchedOffSkipsTheStepOnTheServer() {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false)
        val service = service()
        val upload = frontUploaded(service)
        val listener = Listener()

        NFCScanning(activity, service, upload.journeyId!!).startActivityForResult(upload, listener)

        // The test awaits the listener rather than an activity result, because with NFC off no
        // activity is started.
        val (error, _) = await(listener.failure)
        assertEquals("NFC_ACCESS_CONTROL_ERROR", error.errorCode)
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
        // The step is skipped on the server, which leaves the journey's current step as NONE.
        assertEquals("NONE", standIn.journey(upload.journeyId).current())
    }
}
