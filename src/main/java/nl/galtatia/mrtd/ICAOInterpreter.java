/*
 * Gathers parsed ICAO data-group files through fluent setters and turns them into an
 * ICAODocumentContent. interpret() runs a fixed series of steps, each skipped when its file was
 * not set. Each step reassigns contentBuilder with the result of its builder calls, starting
 * either from empty content or from content passed to the constructor. Each step catches and logs
 * its own exceptions, so one bad data group does not stop the others. Order matters: the DG11 step
 * runs after DG1, so its personal number, name of holder and identifiers overwrite the MRZ values.
 * It also reads dg1File directly to match names.
 */
package nl.galtatia.mrtd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.ICAODocumentContentBuilder;
import nl.galtatia.mrtd.model.Image;

import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

public final class ICAOInterpreter
{
    private static final Logger LOG = Logger.getLogger("nl.galtatia.mrtd");

    /**
     * Every builder call's return value is stored back here, and build() in interpret() uses the
     * final value.
     */
    private ICAODocumentContentBuilder contentBuilder;
    private COMFile comFile;
    private SODFile sodFile;
    private DG1File dg1File;
    private DG2File dg2File;
    private DG7File dg7File;
    private DG11File dg11File;
    private DG12File dg12File;
    /**
     * Shared pattern for parsing the compact dates in DG11 (full date of birth) and DG12 (date of
     * issue), for example "19750312" as 12 March 1975.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Passed to InterpreterUtil.interpretFaceInfo for each DG2 FaceInfo.
     */
    private boolean decodeFaceImages;

    public ICAOInterpreter() {
        // The no-argument and boolean-only constructors start from a new, empty
        // ICAODocumentContent.
        this(new ICAODocumentContent(), true);
    }

    public ICAOInterpreter(boolean decodeFaceImages) {
        this(new ICAODocumentContent(), decodeFaceImages);
    }

    public ICAOInterpreter(ICAODocumentContent content) {
        this(content, true);
    }

    public ICAOInterpreter(ICAODocumentContent content, boolean decodeFaceImages) {
        // A null content gives a fresh builder. Otherwise the builder is seeded with the given
        // content, and every value that interpret() does not overwrite is kept in the result.
        if (content == null) {
            this.contentBuilder = new ICAODocumentContentBuilder();
        } else {
            this.contentBuilder = new ICAODocumentContentBuilder(content);
        }
        this.decodeFaceImages = decodeFaceImages;
    }

    public ICAODocumentContent interpret() {
        // Set every file with the with* methods before calling this. A file still null at that
        // point contributes nothing.
        interpretMetadata();
        interpretMrz();
        interpretFaces();
        interpretSignatureImages();
        interpretPersonalDetails();
        interpretIssuingDetails();
        return contentBuilder.build();
    }

    /**
     * Each setter replaces the earlier file for its slot, and passing null makes interpret() skip
     * that step.
     */
    public ICAOInterpreter withCOM(COMFile comFile) {
        this.comFile = comFile;
        return this;
    }

    public ICAOInterpreter withSOD(SODFile sodFile) {
        this.sodFile = sodFile;
        return this;
    }

    public ICAOInterpreter withDG1(DG1File dg1File) {
        this.dg1File = dg1File;
        return this;
    }

    public ICAOInterpreter withDG2(DG2File dg2File) {
        this.dg2File = dg2File;
        return this;
    }

    public ICAOInterpreter withDG7(DG7File dg7File) {
        this.dg7File = dg7File;
        return this;
    }

    public ICAOInterpreter withDG11(DG11File dg11File) {
        this.dg11File = dg11File;
        return this;
    }

    public ICAOInterpreter withDG12(DG12File dg12File) {
        this.dg12File = dg12File;
        return this;
    }

    private void interpretMetadata() {
        // Metadata needs at least one of COM or SOD. If only one is set, the other's values are
        // null and the fallbacks below choose the one that is present.
        if (comFile == null && sodFile == null) {
            return;
        }

        List<Integer> fromCOMFile = CardServiceUtil.getDGList(DocumentType.ICAO_MRTD, comFile);
        List<Integer> fromSODFile = CardServiceUtil.getDGList(sodFile);

        // The SOD list wins unless it is null or empty. For example, a SOD listing [1, 2, 14, 15]
        // is used even if COM lists different numbers.
        contentBuilder = contentBuilder.withDataGroupNumbers(
                fromSODFile == null || fromSODFile.isEmpty() ? fromCOMFile : fromSODFile);

        String ldsVersionComFile = comFile != null ? comFile.getLDSVersion() : null;
        String ldsVersionSodFile = sodFile != null ? sodFile.getLDSVersion() : null;
        // The same SOD-first rule holds for both version strings, and an empty SOD string counts
        // as missing.
        contentBuilder = contentBuilder.withLDSVersion(
                ldsVersionSodFile == null || ldsVersionSodFile.isEmpty() ? ldsVersionComFile : ldsVersionSodFile);

        String unicodeVersionComFile = comFile != null ? comFile.getUnicodeVersion() : null;
        String unicodeVersionSodFile = sodFile != null ? sodFile.getUnicodeVersion() : null;
        contentBuilder = contentBuilder.withUnicodeVersion(
                unicodeVersionSodFile == null || unicodeVersionSodFile.isEmpty() ? unicodeVersionComFile : unicodeVersionSodFile);
    }

    private void interpretMrz() {
        if (dg1File == null) {
            return;
        }
        try {
            MRZInfo mrzInfo = dg1File.getMRZInfo();
            // The date of birth is interpreted against today's date and formatted as dd.MM.yyyy.
            // The result is also passed to the expiry interpretation below.
            String interpretedDateOfBirth = InterpreterUtil.interpretMRZDateOfBirth(
                    mrzInfo.getDateOfBirth(), new Date(), "dd.MM.yyyy");

            // The decoded names fill both the MRZ identifiers and the display identifiers. The
            // DG11 step may later replace the display identifiers.
            String interpretedPrimaryName = InterpreterUtil.fromMRZString(mrzInfo.getPrimaryIdentifier(), true);
            String interpretedSecondaryName = InterpreterUtil.fromMRZString(mrzInfo.getSecondaryIdentifier(), true);

            contentBuilder = contentBuilder
                .withMRZPrimaryIdentifier(interpretedPrimaryName)
                .withMRZSecondaryIdentifier(interpretedSecondaryName)
                .withPrimaryIdentifier(interpretedPrimaryName)
                .withSecondaryIdentifier(interpretedSecondaryName)
                .withNameOfHolder(InterpreterUtil.interpretICAONameOfHolder(
                        mrzInfo.getPrimaryIdentifier(),
                        mrzInfo.getSecondaryIdentifier()))
                .withDateOfBirth(mrzInfo.getDateOfBirth())
                .withInterpretedDateOfBirth(interpretedDateOfBirth)
                .withInterpretedNationality(InterpreterUtil.interpretNationality(mrzInfo.getNationality()))
                .withGender(InterpreterUtil.interpretGender(mrzInfo.getGender()))
                .withDocumentCode(mrzInfo.getDocumentCode())
                .withPersonalNumber(mrzInfo.getPersonalNumber())
                .withDocumentNumber(mrzInfo.getDocumentNumber())
                .withIssuingCountry(mrzInfo.getIssuingState())
                .withInterpretedIssuingCountry(InterpreterUtil.interpretIssuingCountry(mrzInfo.getIssuingState()))
                .withDateOfExpiry(mrzInfo.getDateOfExpiry())
                .withInterpretedDateOfExpiry(InterpreterUtil.interpretMRZDateOfExpiry(
                        mrzInfo.getDateOfExpiry(), new Date(), interpretedDateOfBirth, "dd.MM.yyyy"))
                .withNationality(mrzInfo.getNationality())
                .withInterpretedNationality(InterpreterUtil.interpretNationality(mrzInfo.getNationality()))
                .withMRZString(mrzInfo.toString().replaceAll("\n",""));
        } catch (Exception ex) {
            // If any call in the chain throws, the assignment at its end is skipped, and no DG1
            // value from this step is kept.
            LOG.log(Level.WARNING, "Unexpected exception during interpretation of EF.DG1", ex);
        }
    }

    private void interpretFaces() {
        if (dg2File == null) {
            return;
        }
        try {
            List<FaceInfo> faceInfos = dg2File.getFaceInfos();
            // A null or empty face list returns before clearFaceImages, so faces already in the
            // seeded content stay.
            if (faceInfos == null || faceInfos.isEmpty()) {
                LOG.info("No face infos in EF.DG2");
                return;
            }

            if (faceInfos.size() != 1) {
                LOG.info("Found " + faceInfos.size() + " face infos in EF.DG2");
            }

            // Existing faces are cleared only once a non-empty list is found, so they are
            // replaced, not appended to. One FaceInfo may yield several FaceImage entries.
            contentBuilder = contentBuilder.clearFaceImages();
            for (FaceInfo faceInfo : faceInfos) {
                for (FaceImage faceImage : InterpreterUtil.interpretFaceInfo(faceInfo, decodeFaceImages)) {
                    contentBuilder = contentBuilder.withFaceImage(faceImage);
                }
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Unexpected exception during interpretation of EF.DG2", ex);
        }
    }

    private void interpretSignatureImages() {
        if (dg7File == null) {
            return;
        }
        try {
            List<DisplayedImageInfo> displayedImageInfos = dg7File.getImages();
            if (displayedImageInfos == null || displayedImageInfos.isEmpty()) {
                LOG.info("No images in EF.DG7");
                return;
            }

            // As with faces, signature images are replaced only when DG7 holds at least one image.
            // Each image keeps its width, height, MIME type and stream.
            contentBuilder = contentBuilder.clearSignatureImages();
            for (DisplayedImageInfo displayedImageInfo : displayedImageInfos) {
                contentBuilder = contentBuilder.withSignatureImage(new Image(
                        displayedImageInfo.getWidth(),
                        displayedImageInfo.getHeight(),
                        displayedImageInfo.getMimeType(),
                        displayedImageInfo.getImageInputStream()));
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Unexpected exception during interpretation of EF.DG7", ex);
        }
    }

    private void interpretPersonalDetails() {
        if (dg11File == null) {
            return;
        }

        try {
            String personalNumber = dg11File.getPersonalNumber();
            // An empty DG11 personal number is ignored, so the one taken from the MRZ remains.
            if (personalNumber != null && !personalNumber.isEmpty()) {
                contentBuilder = contentBuilder.withPersonalNumber(personalNumber);
            }
            String custody = dg11File.getCustodyInformation();
            if (custody != null) {
                contentBuilder = contentBuilder.withCustodianInformation(custody);
            }
            String fullName = dg11File.getNameOfHolder();
            if (fullName != null) {
                // Without DG1 there are no MRZ identifiers to match, so only the name of holder
                // can change.
                if (dg1File == null) {
                    setNameOfHolder(null, null, fullName);
                } else {
                    String primary = dg1File.getMRZInfo().getPrimaryIdentifier();
                    String secondary = dg1File.getMRZInfo().getSecondaryIdentifier();
                    // The MRZ identifiers are joined into an MRZ-style tag, for example "SMITH"
                    // and "JOHN" give "SMITH<<JOHN". A null secondary gives just "SMITH".
                    setNameOfHolder(
                            primary,
                            primary + (secondary != null ? "<<" + secondary : ""),
                            fullName);
                }
            }
            String fullDateOfBirthString = dg11File.getFullDateOfBirth();
            if (fullDateOfBirthString != null && !fullDateOfBirthString.isEmpty()) {
                try {
                    // An unparsable date is logged by the inner catch, and the rest of DG11 is
                    // still processed.
                    Date fullDateOfBirth = dateFormat.parse(fullDateOfBirthString);
                    if (fullDateOfBirth != null) {
                        contentBuilder = contentBuilder.withFullDateOfBirth(fullDateOfBirth);
                    }
                }  catch (Exception ex) {
                    LOG.log(Level.WARNING, "Unable to parse full date of birth " + fullDateOfBirthString, ex);
                }
            }
            List<String> otherNames = dg11File.getOtherNames();
            if (otherNames != null && !otherNames.isEmpty()) {
                contentBuilder = contentBuilder.withOtherNames(otherNames);
            }
            List<String> fullPermanentAddress = dg11File.getPermanentAddress();
            if (fullPermanentAddress != null && !fullPermanentAddress.isEmpty()) {
                contentBuilder = contentBuilder.withPermanentAddress(fullPermanentAddress);
            }
            List<String> fullPlaceOfBirth = dg11File.getPlaceOfBirth();
            if (fullPlaceOfBirth != null && !fullPlaceOfBirth.isEmpty()) {
                contentBuilder = contentBuilder.withPlaceOfBirth(fullPlaceOfBirth);
            }
            String profession = dg11File.getProfession();
            if (profession != null) {
                contentBuilder = contentBuilder.withProfession(profession);
            }
            String telephone = dg11File.getTelephone();
            if (telephone != null) {
                contentBuilder = contentBuilder.withTelephone(telephone);
            }
            String title = dg11File.getTitle();
            if (title != null) {
                contentBuilder = contentBuilder.withTitle(title);
            }

        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Unexpected exception during interpretation of EF.DG11", ex);
        }
    }

    private void setNameOfHolder(String primaryTag, String nameTag, String fullName) {
        // A full name with no '<' is taken verbatim as the name of holder, and the primary and
        // secondary identifiers keep their DG1 values.
        if (!fullName.contains("<")) {
            contentBuilder = contentBuilder.withNameOfHolder(fullName);
            return;
        }

        if (primaryTag == null) {
            // A missing primary becomes "", so the startsWith test below always holds when there
            // is no DG1.
            primaryTag = "";
        }
        // The primary is put into MRZ form so it can be compared with the still-encoded fullName.
        primaryTag = InterpreterUtil.toMRZString(primaryTag);
        contentBuilder = contentBuilder.withNameOfHolder(InterpreterUtil.fromMRZString(fullName, false));

        // The identifiers are left alone when the MRZ tag ends with '<' (for example "SMITH<<"
        // from an empty secondary) or when the DG11 name does not begin with the MRZ primary. With
        // no DG1, nameTag is null and the split always happens.
        if (nameTag != null && (nameTag.endsWith("<") || !fullName.startsWith(primaryTag))) {
            return;
        }

        // The name is split at the first "<<". The secondary part is the rest of fullName after as
        // many characters as the decoded primary has. For example, "SMITH<<JOHN" gives "SMITH" and
        // then the remainder "<<JOHN" to decode, provided decoding keeps the length of "SMITH".
        String primaryName = fullName.split("<<")[0];
        String determinedPrimary = InterpreterUtil.fromMRZString(primaryName, true);
        String secondaryName = fullName.substring(determinedPrimary.length());
        String determinedSecondary = InterpreterUtil.fromMRZString(secondaryName, true);

        contentBuilder = contentBuilder
                .withPrimaryIdentifier(determinedPrimary)
                .withSecondaryIdentifier(determinedSecondary);
    }

    private void interpretIssuingDetails() {
        if (dg12File == null) {
            return;
        }
        try {
            String fullDateOfIssue = dg12File.getDateOfIssue();
            // There is no empty-string check here, unlike the date of birth. An empty date fails
            // to parse and is only logged by the inner catch.
            if (fullDateOfIssue != null) {
                try {
                    Date dateOfIssue = dateFormat.parse(fullDateOfIssue);
                    if (dateOfIssue != null) {
                        // The parsed date, for example "20190415" read as 15 April 2019, is handed
                        // to interpretDate with a dd.MM.yyyy pattern, and its result is stored.
                        String issueDate = InterpreterUtil.interpretDate(dateOfIssue,
                                new SimpleDateFormat("dd.MM.yyyy"), null);
                        contentBuilder = contentBuilder.withDateOfIssue(issueDate);
                    }
                }  catch (Exception ex) {
                    LOG.log(Level.WARNING, "Unable to parse full date of issue " + fullDateOfIssue, ex);
                }
            }
            String issuingAuthority = dg12File.getIssuingAuthority();
            // The issuing authority is stored as read, and is skipped only when null.
            if (issuingAuthority != null) {
                contentBuilder = contentBuilder.withIssuingAuthority(issuingAuthority);
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Unexpected exception during interpretation of EF.DG12", ex);
        }

    }

}
