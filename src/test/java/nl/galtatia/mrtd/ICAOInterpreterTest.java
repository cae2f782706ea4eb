/*
 * Checks how JMRTD-encoded data groups become document content, and how incomplete MRZ birth dates
 * are formatted. The first test parses COM, SOD, DG1 and DG2 bytes with JMRTD's file classes and
 * feeds them to the interpreter builder. It then compares the names, numbers, dates and face image
 * with the values that were encoded.
 */
package nl.galtatia.mrtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.model.ICAODocumentContent;

import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ICAOInterpreterTest {

    @Test
    public void interpretsTheFilesThatJmrtdWrites() throws Exception {
        LdsFixtures lds = new LdsFixtures();

        ICAODocumentContent content = new ICAOInterpreter(false)
                .withCOM(new COMFile(new ByteArrayInputStream(lds.com)))
                .withSOD(new SODFile(new ByteArrayInputStream(lds.sod)))
                .withDG1(new DG1File(new ByteArrayInputStream(lds.dg1)))
                .withDG2(new DG2File(new ByteArrayInputStream(lds.dg2)))
                .interpret();

        assertEquals("ERIKSSON", content.getPrimaryIdentifier());
        assertEquals("ANNA MARIA", content.getSecondaryIdentifier());
        assertEquals("L898902C3", content.getDocumentNumber());
        assertEquals("UTO", content.getIssuingCountry());
        // Dates stay in the raw MRZ form YYMMDD, as in 740812, rather than being reformatted.
        assertEquals("740812", content.getDateOfBirth());
        assertEquals("120415", content.getDateOfExpiry());
        // The data group list holds 1 and 2, matching the DG1 and DG2 given above.
        assertEquals(Arrays.asList(1, 2), content.getDataGroupNumbers());
        assertEquals(1, content.getFaceImages().size());
        FaceImage face = content.getFaceImages().get(0);
        assertEquals("image/jpeg", face.getMimeType());
        // The face image bytes come through unchanged.
        assertArrayEquals(lds.faceImage, face.getImageDataBytes());
    }

    @Test
    public void anIncompleteBirthDateTakesTheRequestedFormatWithZerosForWhatIsUnknown() throws Exception {
        // With a pivot of 1 January 2020, the year 85 resolves to 1985. Unknown positions written
        // as < become zeros: "8507<<" gives month 07 and day 00, so "dd.MM.yyyy" yields
        // 00.07.1985, and "85<<<<" gives 19850000.
        Date pivot = new SimpleDateFormat("yyyyMMdd").parse("20200101");
        assertEquals("00.07.1985", InterpreterUtil.interpretMRZDateOfBirth("8507<<", pivot, "dd.MM.yyyy"));
        assertEquals("19850700", InterpreterUtil.interpretMRZDateOfBirth("8507<<", pivot, "yyyyMMdd"));
        assertEquals("19850000", InterpreterUtil.interpretMRZDateOfBirth("85<<<<", pivot, "yyyyMMdd"));
    }
}
