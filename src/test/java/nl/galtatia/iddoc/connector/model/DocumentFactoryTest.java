/*
 * Tests DocumentFactory's parsing of JSON replies into model objects. The first test builds a
 * verification status from verdicts, reason codes and a list of hash results, which the status
 * keys by data group. The second test reads a library's OCR and MRTD settings, each from its own
 * block.
 */
package nl.galtatia.iddoc.connector.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import nl.galtatia.mrtd.model.HashMatchResult;
import nl.galtatia.mrtd.model.Lib;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentFactoryTest {

    @Test
    public void buildsTheVerificationStatusFromMatchingAndMismatchingHashes() throws Exception {
        // The four hash entries cover four cases: equal stored and computed hashes, differing
        // hashes, a missing computed hash and a missing data group.
        JSONObject json = new JSONObject("{\"verificationStatus\": {"
                + "\"HT\": \"PRESENT_FAILED\", \"HTReason\": \"HASH_MISMATCH_FAILURE\","
                + "\"DS\": \"PRESENT_SUCCEEDED\", \"DSReason\": \"SIGNATURE_CHECKED\","
                + "\"hashResults\": ["
                + "  {\"dataGroup\": 1, \"storedHash\": \"AQID\", \"computedHash\": \"AQID\"},"
                + "  {\"dataGroup\": 2, \"storedHash\": \"AQID\", \"computedHash\": \"BAUG\"},"
                + "  {\"dataGroup\": 3, \"storedHash\": \"AQID\"},"
                + "  {\"storedHash\": \"AQID\", \"computedHash\": \"AQID\"}"
                + "]}}");

        VerificationStatus status = DocumentFactory.parseNfcSession(json).getVerificationStatus();

        assertEquals(VerificationStatus.Verdict.PRESENT_FAILED, status.getHT());
        assertEquals(VerificationStatus.ReasonCode.HASH_MISMATCH_FAILURE, status.getHTReason());
        // The two succeeded flags follow the verdicts: PRESENT_SUCCEEDED gives true and
        // PRESENT_FAILED gives false.
        assertTrue(status.isDSSucceeded());
        assertFalse(status.isHTSucceeded());
        Map<Integer, HashMatchResult> hashes = status.getHashResults();
        // The entry without a data group is left out.
        assertEquals(3, hashes.size());
        assertTrue(hashes.get(1).isMatch());
        assertFalse(hashes.get(2).isMatch());
        assertArrayEquals(new byte[] { 4, 5, 6 }, hashes.get(2).getComputedHash());
        // A missing computed hash counts as no match and reads back as null rather than as an
        // empty array.
        assertFalse(hashes.get(3).isMatch());
        assertNull(hashes.get(3).getComputedHash());
        // Parts the reply leaves out stay unknown.
        assertEquals(VerificationStatus.Verdict.UNKNOWN, status.getAA());
    }

    @Test
    public void readsTheLibrarysConfigurationsFromTheirOwnBlocks() throws Exception {
        // diligence sits under ocrConfiguration, and the AA and PACE flags sit under
        // mrtdConfiguration; the test expects each configuration to be filled from its own block
        // only.
        Lib lib = DocumentFactory.parseLib(new JSONObject("{\"ocrConfiguration\": {\"diligence\": 2},"
                + "\"mrtdConfiguration\": {\"AAEnabled\": true, \"PACEEnabled\": true}}"));

        assertEquals(Integer.valueOf(2), lib.getOCRConfiguration().getDiligence());
        assertTrue(lib.getMRTDConfiguration().getAAEnabled());
        assertTrue(lib.getMRTDConfiguration().getPACEEnabled());
    }
}
