package com.dralarix.gbg

import android.Manifest
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.preference.PreferenceManager
import com.dralarix.gbg.example.CordovaJavaScript
import com.dralarix.gbg.example.MainActivity
import com.pelmelin.core.ReadIDData
import com.pelmelin.core.activities.ReadIDActivity
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.renvovo.idscan.standin.EnterpriseServer
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.idfb.liveness.cameraSeesFace
import com.wellenix.idfb.liveness.models.Action as LivenessAction
import com.wellenix.idfb.liveness.stepsOf
import com.wellenix.mjcs.CustomerJourneyEventListener
import com.wellenix.mjcs.MjcsEventService
import com.wellenix.mjcs.MultiJourneyDefinitionListener
import com.wellenix.mjcs.R
import com.wellenix.mjcs.customerJourney.CustomerJourneyActivity
import com.wellenix.mjcs.customerJourney.EnterpriseRequestModifier
import com.wellenix.mjcs.customerJourney.TripleScanFragment
import com.wellenix.mjcs.liveness.internal.ActionEvent
import com.wellenix.mjcs.ui.editor.ManualExtractionFragment
import io.fotoapparat.cameraSees
import nl.galtatia.nfcjmrtd.ChipIsoDep
import nl.galtatia.nfcjmrtd.ChipStandIns
import nl.galtatia.standin.DocumentChip
import nl.galtatia.standin.DocumentSigner
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNfcAdapter
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/**
 * The plugin as Cordova runs it: the example host calls gbgInit through Cordova's JavaScript bridge,
 * the journey runs against the stand-in server, camera and engines, and the test plays the user.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChipIsoDep::class])
class GbgTest {

    private val application = RuntimeEnvironment.getApplication()
    private lateinit var server: EnterpriseServer
    private lateinit var host: ActivityController<MainActivity>
    private lateinit var javaScript: CordovaJavaScript
    /**
     * Stays null when gbgInit starts no journey screen, as when the camera permission is missing.
     */
    private var journey: ActivityController<CustomerJourneyActivity>? = null
    /**
     * Everything sent to JavaScript during the test, in order; answer searches this text, and it
     * is never cleared.
     */
    private val messages = StringBuilder()
    /**
     * Each enterprise request with the action it was for, in the order the journey made them.
     */
    private val requests = mutableListOf<Pair<Action, EnterpriseRequestModifier>>()
    /**
     * The id of the second definition unless a test overwrites it before calling gbgInit.
     */
    private lateinit var definition: String

    @Before
    fun startStandIns() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        server = EnterpriseServer.start()
        server.trustInThisJvm()
        server.addUser("user", "password")
        // Two definitions, so the definition-list test can check that both are offered and the
        // right one is chosen.
        server.addJourneyDefinition("Documents only", "FRONTSIDE", "BACKSIDE")
        definition = server.addJourneyDefinition("Document, liveness and chip", "FRONTSIDE", "BACKSIDE", "LIVENESS", "NFC")
        // The default image is a 480x303 card; tests that need another image call cameraSees again
        // before the camera looks.
        cameraSees(card(480, 303))
        // The camera is allowed by default; the permission test takes this back.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun stop() {
        // The journey screen may already have destroyed itself at its end, so it is destroyed here
        // only if it has not.
        journey?.let { if (!it.get().isDestroyed) it.destroy() }
        // host is still unset when a test fails before gbgInit.
        if (::host.isInitialized) host.pause().stop().destroy()
        server.close()
    }

    @Test
    fun gbgInitRunsTheWholeJourney() {
        // The document the camera sees holds a chip, and the phone an NFC adapter
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(application)).setEnabled(true)
        // The server's connector trusts this signer's country certificate, so the chip it signs
        // can pass the DS check asserted below.
        val signer = DocumentSigner("NLD")
        server.connector().trustCountrySigner(signer.countrySigningCertificate())
        // The face on the chip is a blank 120x160 JPEG.
        val face = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        ChipIsoDep.chip = DocumentChip.icao(ChipStandIns.passportMrz(), face.toByteArray(), signer)
        mapOf("DocumentNumber" to "SPECI2014", "BirthDate" to "1965-03-10", "ExpiryDate" to "2034-03-09",
            "DocumentType" to "Passport").forEach(server::documentShows)
        gbgInit()
        // The journey starts the reading screens; the user taps "next" and holds the document to the phone
        val reading = until {
            // Waits for the journey to start the reading screen for a result, and keeps that
            // request for the answer later.
            shadowOf(journey!!.get()).nextStartedActivityForResult?.takeIf { it.intent.component?.className == ReadIDActivity::class.java.name }
        }
        val reader = Robolectric.buildActivity(ReadIDActivity::class.java, reading.intent).setup()
        val clock = shadowOf(Looper.getMainLooper())
        // Moves the main-looper clock in 50 ms steps until the reading session exists.
        until { clock.idleFor(Duration.ofMillis(50)).let { ReadIDData.getReadIDSession() } }
        // Taps the primary button in the first view of the animation switcher, which is the user
        // tapping "next".
        reader.get().supportFragmentManager.findFragmentById(com.pelmelin.core.R.id.fragmentContainer)!!.requireView()
            .findViewById<ViewSwitcher>(com.pelmelin.nfc.R.id.vsAnimationVsReading).getChildAt(0)
            .findViewById<Button>(com.pelmelin.nfc.R.id.btnPrimary).performClick()
        clock.idleFor(Duration.ofSeconds(1))
        shadowOf(NfcAdapter.getDefaultAdapter(application)).dispatchTagDiscovered(ChipIsoDep.tag())
        until { clock.idleFor(Duration.ofMillis(50)).let { reader.get().isFinishing.takeIf { it } } }
        // Hands the reader's result code and intent back to the journey screen, as the system
        // would for startActivityForResult.
        shadowOf(journey!!.get()).receiveResult(reading.intent, shadowOf(reader.get()).resultCode, shadowOf(reader.get()).resultIntent)
        // Waits for the callback with status S01 and parses its JSON.
        val answer = answer("S01")
        assertEquals(answer.getString("journeyId"), server.journey(answer.getString("journeyId")).id)
        // The camera saw the card, then the face performing the liveness actions; the chip is read and
        // verified: every step passed.
        assertEquals("Passed", answer.getString("response"))
        // The server's journey has no step left.
        assertEquals("NONE", server.journey(answer.getString("journeyId")).current())
        assertEquals("PRESENT_SUCCEEDED", server.connector().sessions().single()
            .getAsJsonObject("nfcSession").getAsJsonObject("verificationStatus").get("DS").asString)
        // Every upload carries the custom reference that JavaScript passed
        assertEquals(listOf(Action.FrontSide, Action.BackSide), requests.map { it.first })
        requests.forEach { (_, modifier) ->
            assertEquals(listOf("customReference" to "ref-42"), modifier.additionalData.map { it.name to it.value })
        }
    }

    @Test
    fun badFrontImageLeadsThroughTripleScanToASecondScan() {
        // Sharp enough for the device, too small for the server's resolution check
        cameraSees(card(330, 220))
        gbgInit()
        // The server rejects the small card's front, and the journey shows the triple-scan screen.
        val tripleScan = until { journeyFragment<TripleScanFragment>() }
        assertEquals(listOf(Action.FrontSide), requests.map { it.first })
        // The camera is switched to the good card before the tap, so the second scan sees it.
        cameraSees(card(480, 303))
        tripleScan.requireView().findViewById<View>(R.id.tripleScanTryAgainButton).performClick()
        // The second request is again a front, and the third, a back, follows the accepted front.
        until { (requests.size == 2).takeIf { it } }
        assertEquals(listOf(Action.FrontSide, Action.FrontSide), requests.map { it.first })
        until { (requests.size == 3).takeIf { it } }
        assertEquals(Action.BackSide, requests[2].first)
    }

    @Test
    fun aRecreatedJourneyScreenStartsItsJourneyAgainWithoutTheScreensOfTheOneBefore() {
        cameraSees(card(330, 220))
        gbgInit()
        until { journeyFragment<TripleScanFragment>() }
        // Recreating the screen at the triple-scan step must start the journey over.
        journey!!.recreate()
        // A second front upload rather than the triple-scan screen coming back shows that the
        // recreated screen started over.
        until { (requests.size == 2).takeIf { it } }
        assertEquals(listOf(Action.FrontSide, Action.FrontSide), requests.map { it.first })
    }

    @Test
    fun serverFailureComesBackAsAnError() {
        // An unknown definition id makes the server fail the journey before it starts.
        definition = "no-such-definition"
        gbgInit()
        // The failure callback holds no journey id, the 400 code, and a message naming the unknown
        // id.
        val error = answer("F09")
        assertEquals("", error.getString("journeyId"))
        assertEquals("400", error.getString("errorCode"))
        assertTrue(error.getString("error").contains(definition))
    }

    @Test
    fun withoutCameraPermissionGbgInitAsksForItAndStartsTheJourneyOnceGranted() {
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA)
        gbgInit()
        // The host asked for exactly the camera permission.
        val asked = shadowOf(host.get()).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())
        // PluginManager answers an action that execute refuses as an invalid one (status 7)
        assertFalse(messages.toString(), messages.contains("F07 Gbg1 "))
        // No journey screen is started while the permission is missing.
        assertEquals(null, journey)
        // The user allows the camera, and Cordova hands the answer to the plugin
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        // Hands the grant to the host as Cordova would, after which the plugin starts the journey
        // screen.
        host.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(CustomerJourneyActivity::class.java.name, shadowOf(application).nextStartedActivity?.component?.className)
    }

    @Test
    fun withTheDefinitionSettingTheDefinitionPassedInIsChosenFromTheServersList() {
        // Turns on the setting that makes the plugin choose among the server's definitions.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("customer_journey_definition", true).commit()
        val offered = mutableListOf<String>()
        var chosen: String? = null
        // Wraps the plugin's own definition listener to record the ids offered and the one it
        // chose.
        gbgInit { service ->
            val gbgListener = service.multiJourneyDefinitionListener!!
            service.multiJourneyDefinitionListener = object : MultiJourneyDefinitionListener {
                override fun onList(definitions: List<JourneyDefinition>): String {
                    offered.addAll(definitions.map { it.journeyDefinitionId })
                    return gbgListener.onList(definitions).also { chosen = it }
                }
            }
        }
        // The first request shows that a definition has been chosen and the journey runs.
        until { requests.firstOrNull() }
        // Both definitions on the server are offered, and the one passed to gbgInit is chosen.
        assertEquals(2, offered.size)
        assertTrue(definition in offered)
        assertEquals(definition, chosen)
    }

    @Test
    fun theCaptureButtonTakesTheFrontByHandAfterAStillWithoutADocument() {
        // A plain black frame, in which nothing can be found as a document.
        cameraSees(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB))
        gbgInit()
        captureByHand()
        // Nothing to crop in the plain still: the camera opens again, now before the card
        cameraSees(card(480, 303))
        until { finishButton() }.performClick()
        // Waits until the editor is gone and a camera is back in its place.
        until { journeyFragment<CameraFragment>()?.takeIf { journeyFragment<ManualExtractionFragment>() == null } }
        // The empty still uploaded nothing.
        assertEquals(emptyList<Any>(), requests)
        // The second still, of the card, is finished in the editor and uploaded as the front.
        captureByHand()
        until { finishButton() }.performClick()
        until { requests.firstOrNull() }
        assertEquals(Action.FrontSide, requests.first().first)
    }

    /** Taps the camera's capture button once it shows, after its delay. */
    private fun captureByHand() {
        // Each round moves the clock 500 ms, so the delayed post that shows the capture button
        // gets to run.
        until {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            journeyFragment<CameraFragment>()?.view?.findViewById<View>(com.wellenix.cameracontroller.R.id.captureButton)?.takeIf { it.isShown }
        }.performClick()
    }

    /** The bounds editor's finish button, once the editor shows the still. */
    private fun finishButton(): View? {
        // Returns null until the editor has enabled its button, so it can serve as an until
        // condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return journeyFragment<ManualExtractionFragment>()?.view?.findViewById<View>(R.id.manualExtractionFinishButton)?.takeIf { it.isEnabled }
    }

    /** Opens the example host and calls gbgInit as its JavaScript does; the journey screen it starts is built too. */
    private fun gbgInit(onService: (MjcsEventService) -> Unit = {}) {
        host = Robolectric.buildActivity(MainActivity::class.java).setup()
        javaScript = CordovaJavaScript(host.get())
        // The arguments are the definition id, "default", a fresh token, the custom reference and
        // the server's address, in the order the JavaScript passes them.
        record(javaScript.exec("Gbg", "gbgInit", definition, "default", token(), "ref-42", server.baseUrl()))
        idle()
        // The plugin may start no journey screen, as without the permission; journey then stays
        // null.
        val intent = shadowOf(application).nextStartedActivity
            ?.takeIf { it.component?.className == CustomerJourneyActivity::class.java.name } ?: return
        // The plugin registers its listeners on Cordova's thread pool
        val service = until { var registered: MjcsEventService? = null
            MjcsEventService.registerService(application) { if (it.customerJourneyEventListener != null) registered = it }
            registered }
        // Lets a test replace listeners before the journey screen exists.
        onService(service)
        val gbgListener = service.customerJourneyEventListener!!
        // Hands every call to the plugin's listener, and records each request with the modifier
        // the plugin returned.
        service.customerJourneyEventListener = object : CustomerJourneyEventListener by gbgListener {
            override fun onEnterpriseRequest(requestModifier: EnterpriseRequestModifier, requiredAction: Action) =
                gbgListener.onEnterpriseRequest(requestModifier, requiredAction).also { requests.add(requiredAction to it) }
        }
        journey = Robolectric.buildActivity(CustomerJourneyActivity::class.java, intent).setup()
    }

    /** The callback that JavaScript gets: its status code and the plugin's JSON. */
    private fun answer(status: String): JSONObject {
        // For example, "S01 Gbg1 {"journeyId":"j"} 0\n" gives the JSON {"journeyId":"j"}: the text
        // after the prefix, up to the end of its line and then up to its last brace.
        val prefix = "$status Gbg1 "
        until { poll().takeIf { it.contains(prefix) } }
        return JSONObject(messages.substring(messages.indexOf(prefix) + prefix.length).substringBefore("\n").trim().let { it.substring(0, it.lastIndexOf('}') + 1) })
    }

    /**
     * record returns all the text so far, so a condition on poll sees earlier messages too.
     */
    private fun poll(): String = record(javaScript.poll())

    private fun record(sent: String): String {
        if (sent.isNotEmpty()) println("To JavaScript: $sent")
        return messages.append(sent).toString()
    }

    /** Runs the app, and taps the start of the liveness test when it shows, until the condition gives a value. */
    private fun <T> until(condition: () -> T?): T {
        // Two minutes of real time, after which the test fails with everything JavaScript
        // received.
        val end = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < end) {
            idle()
            condition()?.let { return it }
            journey?.get()?.let {
                // Taps the liveness start button whenever it shows, and then plays the liveness
                // actions.
                tap(it, it.getString(R.string.MJCS_action_liveness_calibrate_proceed))
                followLiveness(it)
            }
            // Gives the server and background threads time to progress between rounds of the
            // looper.
            Thread.sleep(20)
        }
        throw AssertionError("Timed out; JavaScript got: $messages")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The user's face before the camera at the liveness step (steps of cameraSeesFace), where it is turning to, and since when. */
    private var head: Pair<Int, Int>? = null
    private var turningTo = 0 to 0
    private var turnedAt = 0L

    /**
     * At the liveness step, plays the user: faces the camera and performs the action that the screen
     * shows, turning a step at a time as a head turns (the journey's engine fails a test that jumps).
     */
    private fun followLiveness(activity: Activity) {
        // Does nothing away from the liveness screen.
        val title = activity.findViewById<TextView>(R.id.livenessInstructionsActionTitle) ?: return
        // Finds the action whose message matches the title that is shown.
        val shown = LivenessAction.values().firstOrNull { title.text == activity.getString(ActionEvent.Factory.factory(it).actionMessageId) }
        // With no action shown, the user faces the camera at (0, 0).
        val target = shown?.let(::stepsOf) ?: (0 to 0)
        val (x, y) = head ?: (0 to 0)
        val now = System.currentTimeMillis()
        // Once the target is reached, or while the same target was last stepped toward under 500
        // ms ago, the head stays still, so it turns at most one step per half second.
        if (head == target || (target == turningTo && now - turnedAt < 500)) return
        // The first call puts the face at (0, 0); after that the head moves one step in x, then in
        // y. Toward (2, -1) from (0, 0), it goes to (1, 0), then (2, 0), then (2, -1).
        val next = when {
            head == null -> x to y
            x != target.first -> x + Integer.signum(target.first - x) to y
            else -> x to y + Integer.signum(target.second - y)
        }
        head = next
        turningTo = target
        turnedAt = now
        cameraSeesFace(next.first, next.second)
    }

    private fun tap(activity: Activity, text: String) {
        // Depth-first search for the first enabled, shown button with exactly this text.
        fun find(view: View): Button? = when {
            view is Button && view.text == text && view.isEnabled && view.isShown -> view
            view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        find(activity.window.decorView)?.performClick()
    }

    /**
     * The first fragment of the type in the journey screen, or null when there is no screen or no
     * such fragment.
     */
    private inline fun <reified F> journeyFragment(): F? =
        journey?.get()?.supportFragmentManager?.fragments?.filterIsInstance<F>()?.firstOrNull()

    /** A token from the server, as the host's back end would get one for its session. */
    private fun token(): String {
        val body = FormBody.Builder().add("username", "user").add("password", "password")
            .add("area", "").add("grant_type", "password").build()
        val response = OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "idscanenterprisesvc/token").post(body).build()).execute()
        return JSONObject(response.body!!.string()).getString("access_token")
    }

    /** A light card with dark lines of text, of the given size, on a dark 640x480 background. */
    private fun card(width: Int, height: Int): BufferedImage {
        val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        // The card is centred; 480x303 gives left 80 and top 88.
        val left = (640 - width) / 2
        val top = (480 - height) / 2
        for (y in 0 until 480) for (x in 0 until 640) {
            val onCard = x in left until left + width && y in top until top + height
            // In each 20-pixel band of the card, rows 8 to 11 are text, inset 30 pixels on both
            // sides and kept out of the card's last 12 rows.
            val text = onCard && (y - top) % 20 in 8..11 && x in left + 30 until left + width - 30 && y < top + height - 12
            image.setRGB(x, y, when {
                text -> 0x1e1e1e
                onCard -> 0xd2d2c8
                else -> 0x282828
            })
        }
        return image
    }
}
