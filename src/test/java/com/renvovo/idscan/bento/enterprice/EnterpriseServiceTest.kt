package com.renvovo.idscan.bento.enterprice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import com.renvovo.idscan.bento.enterprice.data.Certificate
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.journey.ImageQualityCheck.ImageQualityCheckStatus
import com.renvovo.idscan.bento.enterprice.journey.RequiredActionAttempted
import com.renvovo.idscan.bento.enterprice.listeners.EnterpriseServiceListener
import com.renvovo.idscan.bento.enterprice.listeners.OnGetJourneyListener
import com.renvovo.idscan.bento.enterprice.listeners.OnJourneyDefinitionCallback
import com.renvovo.idscan.bento.enterprice.listeners.OnServerVersionCallback
import com.renvovo.idscan.bento.enterprice.metadata.JourneyMetadata
import com.renvovo.idscan.bento.enterprice.metadata.MetadataManager
import com.renvovo.idscan.bento.enterprice.response.ResponseJourney
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.renvovo.idscan.bento.enterprice.response.data.ResponseVersionInfo
import com.renvovo.idscan.bento.enterprice.utils.HighLevelResultEnum
import com.renvovo.idscan.standin.EnterpriseServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The client's calls against the stand-in server, each answer read through the listener the code declares. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EnterpriseServiceTest {

    private lateinit var standIn: EnterpriseServer

    @Before
    fun startServer() {
        standIn = EnterpriseServer.start()
        standIn.trustInThisJvm()
        standIn.addUser("user", "secret")
    }

    @After
    fun stopServer() {
        standIn.close()
        // MetadataManager keeps its metadata statically, so it is cleared so that one test's
        // metadata does not reach the next.
        MetadataManager.generalMetadata = null
    }

    private fun service(builder: EnterpriseService.Builder.() -> Unit) =
        EnterpriseService.Builder(RuntimeEnvironment.getApplication()).baseUrl(standIn.baseUrl())
            .apply(builder).build()

    private fun login() = service { credentials(Credentials("user", "secret")) }

    /** Waits for a listener's answer, letting the main looper run in case callbacks are posted to it. */
    private fun <T> await(future: CompletableFuture<T>): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (future.isDone) return future.get()
            Thread.sleep(25)
        }
        return future.get(1, TimeUnit.SECONDS)
    }

    /**
     * Completes with the response on success or the Int error code on failure, so upload's cast
     * fails with a ClassCastException when an error arrives.
     */
    private class Upload : OnDocumentSubmittedListener {
        val answer = CompletableFuture<Any>()
        override fun onDocumentUploadedResponse(response: ResponseUpload?) { answer.complete(response) }
        override fun onError(errorCode: Int, message: String) { answer.complete(errorCode) }
    }

    private fun upload(service: EnterpriseService, request: RequestDocumentSend): ResponseUpload {
        val listener = Upload()
        service.submitDocument(request, listener)
        return await(listener.answer) as ResponseUpload
    }

    /**
     * A Void success completes with null, which is what the skipNfc check expects.
     */
    private fun <T> serviceListener() = object : EnterpriseServiceListener<T> {
        val answer = CompletableFuture<Any?>()
        override fun onSuccess(result: T?) { answer.complete(result) }
        override fun onError(errorCode: Int, message: String) { answer.complete(errorCode) }
    }

    /**
     * Returns either a ResponseJourney or the Int error code, leaving the caller to cast or
     * compare.
     */
    private fun journey(service: EnterpriseService, id: String, credentials: Credentials? = null): Any {
        val answer = CompletableFuture<Any>()
        service.getJourney(id, credentials, object : OnGetJourneyListener {
            override fun onGetJourney(journey: ResponseJourney?) { answer.complete(journey) }
            override fun onError(errorCode: Int, message: String) { answer.complete(errorCode) }
        })
        return await(answer)
    }

    /** A card on a plain background; sharp when striped, featureless and close to the background otherwise. */
    private fun document(sharp: Boolean, width: Int = 640, height: Int = 400): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(60, 60, 60))
        val paint = Paint().apply { color = if (sharp) Color.rgb(200, 200, 190) else Color.rgb(70, 70, 70) }
        canvas.drawRect(width * 0.1f, height * 0.1f, width * 0.9f, height * 0.9f, paint)
        if (sharp) {
            paint.color = Color.BLACK
            var x = width * 0.15f
            while (x < width * 0.85f) {
                canvas.drawRect(x, height * 0.3f, x + 4, height * 0.7f, paint)
                x += 12
            }
        }
        return bitmap
    }

    @Test
    fun serverVersionComesBackThroughTheCallback() {
        val answer = CompletableFuture<ResponseVersionInfo>()
        service {}.serverVersion(object : OnServerVersionCallback {
            override fun onSuccess(versionInfo: ResponseVersionInfo) { answer.complete(versionInfo) }
            override fun onError(errorCode: Int, message: String) { answer.completeExceptionally(AssertionError(message)) }
        })
        assertEquals("1.2", await(answer).apiVersion)
    }

    @Test
    fun definitionsAreFetchedAfterLoggingInWhenTheCredentialsHoldNoToken() {
        val id = standIn.addJourneyDefinition("Documents", "FRONTSIDE", "BACKSIDE")
        val service = login()
        val answer = CompletableFuture<List<JourneyDefinition>>()
        service.getPossibleJourneyDefinitions(object : OnJourneyDefinitionCallback {
            override fun onSuccess(definitions: List<JourneyDefinition>) { answer.complete(definitions) }
            override fun onError(errorCode: Int, message: String) { answer.completeExceptionally(AssertionError(message)) }
        })
        val definition = await(answer).single()
        assertEquals(id, definition.journeyDefinitionId)
        // The server's step names come back as step types with an underscore, FRONTSIDE becoming
        // FRONT_SIDE.
        assertEquals(listOf("FRONT_SIDE", "BACK_SIDE"), definition.stepList.map { it.getType().name })
        assertNotNull(service.credentials?.token)
    }

    @Test
    fun documentJourneyRetriesBadImagesAndEndsReferredWhenNfcIsSkipped() {
        val definitionId = standIn.addJourneyDefinition("Full", "FRONTSIDE", "BACKSIDE", "LIVENESS", "NFC")
        val service = login()
        // The first upload names the definition and a customReference that reappears in the final
        // journey at the end of the test; every later call uses the journeyId returned here.
        val front = upload(service, RequestDocumentSend().setDocumentImage(document(true))
            .setJourneyDefinition(definitionId).addAdditionalData("customReference", "case-7"))
        assertEquals(Action.BackSide, front.requiredAction2)
        assertFalse(front.requiredAction2.isRetry)
        val journeyId = front.journeyId!!

        // A flat image keeps the journey on the back side as a second attempt, with blur BAD,
        // resolution GOOD and the retry reason REFER; a further flat image makes it a third
        // attempt.
        val second = upload(service, RequestDocumentSend().setDocumentImage(document(false)).setJourneyId(journeyId))
        assertEquals(Action.BackSide, second.requiredAction2)
        assertEquals(RequiredActionAttempted.REQUIRED_ACTION_SECOND_ATTEMPT, second.requiredAction2.attempt)
        assertEquals(ImageQualityCheckStatus.BAD, second.imageQualityCheck.blurQualityCheck)
        assertEquals(ImageQualityCheckStatus.GOOD, second.imageQualityCheck.lowResQualityCheck)
        assertEquals(HighLevelResultEnum.REFER, second.tripleScanReason)
        val third = upload(service, RequestDocumentSend().setDocumentImage(document(false)).setJourneyId(journeyId))
        assertEquals(RequiredActionAttempted.REQUIRED_ACTION_THIRD_ATTEMPT, third.requiredAction2.attempt)

        // A sharp image moves the journey to liveness, and entryData carries its timeout.
        val back = upload(service, RequestDocumentSend().setDocumentImage(document(true)).setJourneyId(journeyId))
        assertEquals(Action.Liveness, back.requiredAction2)
        assertEquals("10", back.entryData?.get("LivenessActionTimeout"))

        val passed = RequestLiveness.ActionDetail(action = 1, result = 1).apply {
            // The action's image is a 320 by 240 document compressed to JPEG at quality 80.
            setImage(java.io.ByteArrayOutputStream().also { document(true, 320, 240).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray())
        }
        val liveness = Upload()
        service.submitLiveness(RequestLiveness(journeyId, finalResult = 1, actionDetails = listOf(passed)), true, null, liveness)
        assertEquals(Action.NfcScan, (await(liveness.answer) as ResponseUpload).requiredAction2)

        val skip = serviceListener<Void>()
        service.skipNfc("No chip reader", journeyId, skip)
        assertEquals(null, await(skip.answer))

        // With NFC skipped, the journey ends REFER, its NFC detail reads Skipped, and the
        // customReference from the first upload is returned.
        val result = journey(service, journeyId) as ResponseJourney
        assertEquals(HighLevelResultEnum.REFER, result.highLevelResultEnum)
        assertEquals("Skipped", result.resultDetailsMap["NFC"])
        assertEquals("case-7", result.getAdditionalDataEntryByKey("customReference")?.value)
    }

    @Test
    fun passiveAndMultipartLivenessPassTheJourney() {
        standIn.addJourneyDefinition("Selfie checks", "FRONTSIDE", "PASSIVE_LIVENESS", "LIVENESS")
        val service = login()
        val front = upload(service, RequestDocumentSend().setDocumentImage(document(true)))
        val journeyId = front.journeyId!!

        val passive = serviceListener<ResponseUpload>()
        // The passive liveness image moves the journey on to active liveness.
        service.submitPassiveLiveness(journeyId, document(true), passive)
        assertEquals(Action.Liveness, (await(passive.answer) as ResponseUpload).requiredAction2)

        // Liveness metadata is set before submitLiveness so the call can send it; here the image
        // is set through setImageBytes at quality 70.
        MetadataManager.setLivenessMetadata(object : JourneyMetadata {
            override var step: Action = Action.Liveness
            override var profileVersion = ""
            override fun getMetadata() = listOf(Metadata("MJCS_METADATA_LIVENESS_TIME", "4", step, Metadata.Type.SIMPLE))
        })
        val detail = RequestLiveness.ActionDetail(action = 2, result = 1).apply { setImageBytes(document(true, 320, 240), 70) }
        val liveness = Upload()
        service.submitLiveness(RequestLiveness(journeyId, finalResult = 1, actionDetails = listOf(detail)), false, null, liveness)
        val last = await(liveness.answer) as ResponseUpload
        // No step is left after liveness, and both the upload response and the fetched journey
        // report PASSED.
        assertEquals(Action.None, last.requiredAction2)
        assertEquals(HighLevelResultEnum.PASSED, last.getHighLevelResultEnum())

        assertEquals(HighLevelResultEnum.PASSED, (journey(service, journeyId) as ResponseJourney).highLevelResultEnum)
    }

    @Test
    fun refusedLoginAndWrongTokenReachOnError() {
        standIn.addJourneyDefinition("Documents", "FRONTSIDE")
        val refused = Upload()
        service { credentials(Credentials("user", "wrong")) }
            .submitDocument(RequestDocumentSend().setDocumentImage(document(true)), refused)
        // A wrong password reaches onError with 400, while a token the server does not know gives
        // 401 on getJourney.
        assertEquals(400, await(refused.answer))

        assertEquals(401, journey(service { token("not-a-token") }, "any-journey"))
    }

    @Test
    fun certificatesArePinnedFromABareHash() {
        val pinned = service { certificates(listOf(Certificate("127.0.0.1", standIn.pin()))) }
        val version = CompletableFuture<Any>()
        val callback = object : OnServerVersionCallback {
            override fun onSuccess(versionInfo: ResponseVersionInfo) { version.complete(versionInfo) }
            override fun onError(errorCode: Int, message: String) { version.complete(errorCode) }
        }
        pinned.serverVersion(callback)
        assertTrue(await(version) is ResponseVersionInfo)

        val wrong = CompletableFuture<Any>()
        service { certificates(listOf(Certificate("127.0.0.1", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="))) }
            .serverVersion(object : OnServerVersionCallback {
                override fun onSuccess(versionInfo: ResponseVersionInfo) { wrong.complete(versionInfo) }
                override fun onError(errorCode: Int, message: String) { wrong.complete(errorCode) }
            })
        // A pin that does not match fails with EnterpriseService.EXCEPTION_ERROR instead of an
        // HTTP status.
        assertEquals(EnterpriseService.EXCEPTION_ERROR, await(wrong))
    }
}
