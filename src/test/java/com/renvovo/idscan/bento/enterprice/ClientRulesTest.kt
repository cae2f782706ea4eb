/*
 * Checks client-side parsing and encoding with no server involved. It covers how a required-action
 * string becomes an Action with an attempt number and raw text, and how a ResponseUpload's
 * entryData yields quality checks, the retry reason and the reference number. It also checks how a
 * Metadata list turns into named multipart parts, and into JSON and back through MetaDataAdapter.
 */
package com.renvovo.idscan.bento.enterprice

import com.google.gson.GsonBuilder
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.journey.ImageQualityCheck.ImageQualityCheckStatus
import com.renvovo.idscan.bento.enterprice.journey.RequiredActionAttempted
import com.renvovo.idscan.bento.enterprice.utils.HighLevelResultEnum
import com.renvovo.idscan.bento.enterprice.utils.MetadataMapper
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the client applies to what the server sends and to what it sends itself. */
@RunWith(RobolectricTestRunner::class)
class ClientRulesTest {

    @Test
    fun requiredActionCarriesItsStepAndAttempt() {
        // The suffix after the colon gives the attempt: SECONDSCAN marks a retry on the second
        // attempt, while the part before it picks the Action.
        val second = parseRequiredAction("FRONTSIDE:SECONDSCAN")
        assertEquals(Action.FrontSide, second)
        assertTrue(second.isRetry)
        assertEquals(RequiredActionAttempted.REQUIRED_ACTION_SECOND_ATTEMPT, second.attempt)

        val third = parseRequiredAction("NFC:THIRDSCAN")
        assertEquals(Action.NfcScan, third)
        assertEquals(RequiredActionAttempted.REQUIRED_ACTION_THIRD_ATTEMPT, third.attempt)
        // rawAction keeps the whole string, suffix included.
        assertEquals("NFC:THIRDSCAN", third.rawAction)

        val first = parseRequiredAction("FRONTSIDE")
        assertFalse(first.isRetry)
        assertEquals(RequiredActionAttempted.REQUIRED_ACTION_FIRST_ATTEMPT, first.attempt)
        // A string with no suffix is a first attempt and not a retry; a step name with no matching
        // Action gives Unknown. The parsed value still compares equal to the plain Action
        // constant.
        assertEquals(Action.Unknown, parseRequiredAction("GENERAL"))
    }

    @Test
    fun entryDataGivesQualityChecksAndTheRetryReason() {
        val response = ResponseUpload(
            requiredAction = "BACKSIDE:SECONDSCAN",
            entryData = mapOf(
                "QualityChecks.GlareCheck" to "Bad",
                "QualityChecks.BlurCheck" to "Good",
                "TripleScanReason" to "NotAccepted",
                "ScanReference" to "ref-1"
            )
        )
        // Checks missing from entryData come back as UNKNOWN, as with low resolution here.
        assertEquals(ImageQualityCheckStatus.BAD, response.imageQualityCheck.glareQualityCheck)
        assertEquals(ImageQualityCheckStatus.GOOD, response.imageQualityCheck.blurQualityCheck)
        assertEquals(ImageQualityCheckStatus.UNKNOWN, response.imageQualityCheck.lowResQualityCheck)
        assertEquals(HighLevelResultEnum.NOT_ACCEPTED, response.tripleScanReason)
        assertEquals("ref-1", response.getReferenceNumber())

        response.requiredAction = "LIVENESS"
        // tripleScanReason is derived at access time from requiredAction: with a non-retry action
        // it is null, even though the entry is still present.
        assertNull(response.tripleScanReason)
    }

    @Test
    fun metadataIsSentAsNamedPartsAndAsJson() {
        val metadata = listOf(
            Metadata("MJCS_METADATA_PLATFORM", "Android", Action.General, Metadata.Type.SIMPLE),
            Metadata("MJCS_METADATA_PROFILE_DESCRIPTOR", "{}", Action.Liveness, Metadata.Type.COMPLEX)
        )
        // Nulls in the mapped list are dropped; each part's form name is cut from its
        // Content-Disposition header, and its body is read into an okio Buffer as UTF-8.
        val parts = MetadataMapper.mapToParts(metadata).filterNotNull().associate { part ->
            val name = part.headers!!["Content-Disposition"]!!.substringAfter("name=\"").substringBefore("\"")
            name to Buffer().also { part.body.writeTo(it) }.readUtf8()
        }
        // Each item becomes four parts indexed by its position, with the step in upper case and
        // the type capitalised.
        assertEquals(
            mapOf(
                "Metadata[0].Name" to "MJCS_METADATA_PLATFORM", "Metadata[0].Value" to "Android",
                "Metadata[0].Step" to "GENERAL", "Metadata[0].Type" to "Simple",
                "Metadata[1].Name" to "MJCS_METADATA_PROFILE_DESCRIPTOR", "Metadata[1].Value" to "{}",
                "Metadata[1].Step" to "LIVENESS", "Metadata[1].Type" to "Complex"
            ),
            parts
        )

        val gson = GsonBuilder().registerTypeAdapter(Metadata::class.java, MetaDataAdapter()).create()
        val json = gson.toJson(metadata[1])
        assertEquals("{\"Name\":\"MJCS_METADATA_PROFILE_DESCRIPTOR\",\"Value\":\"{}\",\"Step\":\"LIVENESS\",\"Type\":\"Complex\"}", json)
        // The JSON uses the same four names, and reading it back gives a Metadata equal to the one
        // written.
        assertEquals(metadata[1], gson.fromJson(json, Metadata::class.java))
    }
}
