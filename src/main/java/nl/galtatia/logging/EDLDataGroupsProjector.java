/*
 * Turns parsed data-group files (COM, DG1, DG5, DG11 and DG12) into logging records. The records
 * mostly hold presence flags, lengths, codes and dates rather than the text values. Each createX
 * makes a fresh record and passes it to projectX, which fills that record in place and returns it,
 * or returns empty when the file or record is null. Blank checks, check digits, dates and joining
 * go through ProjectionSupport, and the code-point comparison for DG12 goes through
 * CodePointsQueries. One shared instance comes from create.
 */
package nl.galtatia.logging;

import java.util.Calendar;
import java.util.Map;

import nl.galtatia.euedl.lds.COMFile;
import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.lds.DocumentInfo;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG1;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG11;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG12;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG5;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLEFCOM;

public class EDLDataGroupsProjector {

    private final ProjectionSupport projectionSupport;
    private final CodePointsQueries codePointsQueries;

    EDLDataGroupsProjector(ProjectionSupport projectionSupport, CodePointsQueries codePointsQueries) {
        this.projectionSupport = projectionSupport;
        this.codePointsQueries = codePointsQueries;
    }

    public static EDLDataGroupsProjector create() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The method field is copied even when the file has no SAI string. fillSaiBits then decides
     * which of the other fields get set.
     */
    Optional<EDLDG12> projectDG12(DG12File file, EDLDG12 edldg12, String signature) {
        if (file == null) {
            return Optional.empty();
        }
        if (edldg12 == null) {
            return Optional.empty();
        }

        edldg12.setMethod(file.getMethod());
        fillSaiBits(edldg12, signature, file.getSAIString());
        return Optional.of(edldg12);
    }


    /**
     * The SAI length is set whenever sai and edldg12 are non-null. The bit string also needs a
     * signature of the same char length once newlines are removed and both are trimmed. Each
     * position gets 1 where the code points match and 0 where they differ, so signature "AB1"
     * against SAI "AC1" gives "101".
     */
    void fillSaiBits(EDLDG12 edldg12, String signature, String sai) {
        if (sai == null) {
            return;
        }
        if (edldg12 == null) {
            return;
        }

        String saiNoNewlines = sai.replace("\n", "").trim();
        edldg12.setSaiLength(saiNoNewlines.length());

        if (signature == null) {
            return;
        }

        String signatureNoNewlines = signature.replace("\n", "").trim();

        if (signatureNoNewlines.length() != saiNoNewlines.length()) {
            /* Sanity check */
            return;
        }

        int[] signatureCodePoints = codePointsQueries.toCodePoints(signatureNoNewlines).get();
        int[] saiCodePoints = codePointsQueries.toCodePoints(saiNoNewlines).get();

        // One digit per position: 1 where both code points are equal, 0 otherwise
        StringBuilder saiBits = new StringBuilder(signatureCodePoints.length);

        for (int i = 0; i < saiCodePoints.length; i++) {
            if (signatureCodePoints[i] == saiCodePoints[i]) {
                saiBits.append(1);
            } else {
                saiBits.append(0);
            }
        }
        edldg12.setSaiBitString(saiBits.toString());
    }

    Optional<EDLDG12> createDG12(DG12File file, String signature) {
        return projectDG12(file, new EDLDG12(), signature);
    }


    Optional<EDLDG11> projectDG11(DG11File dg11, EDLDG11 edldg11) {

        if (dg11 == null) {
            return Optional.empty();
        }

        if (edldg11 == null) {
            return Optional.empty();
        }

        // Values are looked up by numeric tag, and Map.get gives null for a tag that is missing.
        // Each value is then reduced to a presence flag through isBlank.
        Map<Integer, String> tagsAndValuesDG11 = dg11.getTagsAndValues();

        String bsnString = tagsAndValuesDG11.get(128);
        edldg11.setBsnPresent(!projectionSupport.isBlank(bsnString));
        // The check-digit flag comes from hasValidCheckDigit on the same value and is converted
        // with toBoolean.
        edldg11.setBsnIsElevenProof(projectionSupport.hasValidCheckDigit(bsnString).toBoolean());

        String nationality = tagsAndValuesDG11.get(129);
        edldg11.setNationalityPresent(!projectionSupport.isBlank(nationality));


        String placeOfBirth = tagsAndValuesDG11.get(135);
        edldg11.setPlaceOfBirthPresent(!projectionSupport.isBlank(placeOfBirth));

        String genderEntityAdministrationCode = tagsAndValuesDG11.get(130);
        edldg11.setGenderPresent(!projectionSupport.isBlank(genderEntityAdministrationCode));

        String lastNameGBA = tagsAndValuesDG11.get(133);
        edldg11.setNameGBAPresent(!projectionSupport.isBlank(lastNameGBA));

        String firstNameGBAExists = tagsAndValuesDG11.get(134);
        edldg11.setFirstNameGBAExists(!projectionSupport.isBlank(firstNameGBAExists));

        String firstNameICAO = tagsAndValuesDG11.get(132);
        edldg11.setFirstNameICAOPresent(!projectionSupport.isBlank(firstNameICAO));

        return Optional.of(edldg11);
    }

    Optional<EDLDG11> createDG11(DG11File dg11) {
        return projectDG11(dg11, new EDLDG11());
    }

    Optional<EDLDG5> projectDG5(DG5File dg5, EDLDG5 edldg5) {
        if (dg5 == null) {
            return Optional.empty();
        }
        if (edldg5 == null) {
            return Optional.empty();
        }

        // An absent image leaves the length unset, but the MIME type is copied either way.
        byte[] image = dg5.getImage();
        if (image != null) {
            edldg5.setImageLength(image.length);
        }
        edldg5.setMimeType(dg5.getMimeType());
        return Optional.of(edldg5);
    }

    Optional<EDLDG5> createDG5(DG5File dg5) {
        return projectDG5(dg5, new EDLDG5());
    }

    Optional<EDLDG1> projectDG1(DG1File dg1, EDLDG1 edldg1) {
        if (dg1 == null) {
            return Optional.empty();
        }
        if (edldg1 == null) {
            return Optional.empty();
        }
        // The chip identifier is set before the documentInfo check. So a DG1 without document info
        // yields a record that holds only this field.
        edldg1.setChipIdentifier(dg1.getChipIdentifier());

        DocumentInfo documentInfo = dg1.getDocumentInfo();
        if (documentInfo == null) {
            return Optional.of(edldg1);
        }

        edldg1.setCountryCode(documentInfo.getCountryCode());

        edldg1.setBirthPlaceExists(!projectionSupport.isBlank(documentInfo.getBirthPlace()));
        edldg1.setDocumentNumberExists(!projectionSupport.isBlank(documentInfo.getDocumentNumber()));
        edldg1.setGivenNamesExists(!projectionSupport.isBlank(documentInfo.getGivenNames()));
        edldg1.setLastNameExists(!projectionSupport.isBlank(documentInfo.getLastName()));

        // Only the year of the birth date is kept, as extracted by getYearFromDate.
        edldg1.setYearOfBirth(projectionSupport.getYearFromDate(documentInfo.getBirthDate()).toInteger());

        edldg1.setIssuer(documentInfo.getIssuer());

        // The expiry and issue dates are parsed as ddMMyyyy and stored as epoch milliseconds from
        // Calendar.getTimeInMillis. A date that does not parse leaves its field unset.
        Optional<Calendar> expiry = parseDate(documentInfo.getDOE());
        if (expiry.isPresent()) {
            edldg1.setDateOfExpiry(expiry.get().getTimeInMillis());
        }
        Optional<Calendar> issued = parseDate(documentInfo.getDOI());
        if (issued.isPresent()) {
            edldg1.setDateOfIssue(issued.get().getTimeInMillis());
        }

        return Optional.of(edldg1);
    }

    /**
     * The pattern reads day, month and a four-digit year with no separators.
     */
    Optional<Calendar> parseDate(String string) {
        return projectionSupport.parseCalendar(string, "ddMMyyyy");
    }

    Optional<EDLDG1> createDG1(DG1File dg1) {
        return projectDG1(dg1, new EDLDG1());
    }

    Optional<EDLEFCOM> projectCOM(COMFile com, EDLEFCOM edlefcom) {
        if (com == null) {
            return Optional.empty();
        }

        if (edlefcom == null) {
            return Optional.empty();
        }

        edlefcom.setLDSVersion(com.getVersion());
        // The tag list is joined into a single value by ProjectionSupport.joinCollection before it
        // is stored.
        edlefcom.setTagList(projectionSupport.joinCollection(com.getTagList()).unwrap());

        return Optional.of(edlefcom);
    }

    Optional<EDLEFCOM> createCOM(COMFile com) {
        return projectCOM(com, new EDLEFCOM());
    }

    /**
     * Holder class: the JVM builds the shared instance once, with the shared helpers, on the first
     * call to create.
     */
    private static class InstanceHolder {
        final static EDLDataGroupsProjector INSTANCE = new EDLDataGroupsProjector(ProjectionSupport.create(), CodePointsQueries.create());
    }
}
