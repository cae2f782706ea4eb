/*
 * Tests that SemanticLogger records a chip read into a LogMessage. The read is made up of the DG1
 * and SOD files from LdsFixtures, a verification status with a failed hash check and a passed
 * signature check, and two tag-found events. The test checks the result by turning the message's
 * document, chip and NFC parts into Gson trees one at a time and reading named fields from them.
 */
package nl.galtatia.logging;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.mrtd.LdsFixtures;
import nl.galtatia.mrtd.VerificationStatusBuilder;
import nl.galtatia.mrtd.model.HashMatchResult;
import nl.galtatia.mrtd.model.VerificationStatus.ReasonCode;
import nl.galtatia.mrtd.model.VerificationStatus.Verdict;

import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SemanticLoggerTest {

    @Test
    public void projectsARead() throws Exception {
        LdsFixtures lds = new LdsFixtures();
        LogMessage message = new LogMessage();
        SemanticLogger logger = new SemanticLogger(message);

        // The cast picks the log overload whose second parameter is a String, and null is passed
        // there.
        logger.log(new DG1File(new ByteArrayInputStream(lds.dg1)), (String) null);
        // The SOD is logged both parsed and as its raw bytes, together with a set holding ICAO.
        logger.log(new SODFile(new ByteArrayInputStream(lds.sod)), Collections.singleton("ICAO"), lds.sod);
        Map<Integer, HashMatchResult> hashes = new HashMap<>();
        // Data group 2 gets two different one-byte hashes, which fits the failed HT verdict set
        // below.
        hashes.put(2, new HashMatchResult(new byte[] { 1 }, new byte[] { 2 }));
        logger.log(new VerificationStatusBuilder()
                .withHT(Verdict.PRESENT_FAILED, ReasonCode.HASH_MISMATCH_FAILURE, hashes)
                .withDS(Verdict.PRESENT_SUCCEEDED, ReasonCode.SIGNATURE_CHECKED)
                .build());
        // Called twice, so two timestamps are expected under tagFoundTimestamps.
        logger.logTagFound();
        logger.logTagFound();

        // Read back as the remote logger writes it (part by part: on this JVM Gson cannot reflect the
        // exception items' java.util.logging.Level).
        Gson gson = new Gson();
        JsonObject document = gson.toJsonTree(message.getDocument()).getAsJsonObject();
        JsonObject dg1 = document.getAsJsonObject("dg1");
        assertEquals("UTO", dg1.get("issuingStateOrOrganization").getAsString());
        assertEquals(8, dg1.get("primaryIdentifierCount").getAsInt());
        // Only that a date of birth is there is logged, not the date.
        assertEquals(true, dg1.get("dateOfBirthPresent").getAsBoolean());

        JsonObject sod = document.getAsJsonObject("EFSOD");
        assertEquals("SHA-256", sod.get("digestAlgorithm").getAsString());
        // The field is compared through toString, so the data group numbers are checked in JSON
        // array form with no spaces.
        assertEquals("[1,2]", sod.get("dataGroupNumbers").toString());
        assertEquals("CN=Document Signer,C=UT",
                sod.getAsJsonObject("documentSigningCertificate").get("subjectDN").getAsString());

        JsonObject status = gson.toJsonTree(message.getChip()).getAsJsonObject().getAsJsonObject("verificationStatus");
        assertEquals("PRESENT_FAILED", status.get("HTVerdict").getAsString());
        assertEquals("HASH_MISMATCH_FAILURE", status.get("HTReason").getAsString());
        assertEquals("PRESENT_SUCCEEDED", status.get("DSVerdict").getAsString());
        // AA was never set on the builder, so its verdict reads as UNKNOWN.
        assertEquals("UNKNOWN", status.get("AAVerdict").getAsString());

        assertEquals(2, gson.toJsonTree(message.getNFC()).getAsJsonObject().getAsJsonArray("tagFoundTimestamps").size());
    }
}
