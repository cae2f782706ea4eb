/*
 * Converts org.json objects into mrtd model objects. These cover ICAO and EDL document content,
 * library and device settings, NFC verification results, OCR and visual-inspection sessions with
 * their images, and consolidated identity data. The package-visible methods each take a JSON
 * object or a string and hand nested objects to smaller private parsers. Most parsers share one
 * convention: an absent or JSON-null string or enum field becomes null, an enum name that does not
 * match is logged and also becomes null, and missing numbers and flags take org.json's defaults of
 * 0 and false. No image bytes are read here; each image becomes a URL derived from the
 * configuration's base URL and is wrapped in a client-server image object. The only state is the
 * logger, so the methods can be called in any order.
 */
package nl.galtatia.iddoc.connector.model;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.App;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.CaptureMode;
import nl.galtatia.mrtd.model.CategoryInfo;
import nl.galtatia.mrtd.model.Chip;
import nl.galtatia.mrtd.model.ChipType;
import nl.galtatia.mrtd.model.ConsolidatedIdentityData;
import nl.galtatia.mrtd.model.ConsolidatedValue;
import nl.galtatia.mrtd.model.DeviceInfo;
import nl.galtatia.mrtd.model.Dimension;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.DocumentContentBuilder;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.EDLDocumentContentBuilder;
import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.model.Feature;
import nl.galtatia.mrtd.model.Features;
import nl.galtatia.mrtd.model.HashMatchResult;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.ICAODocumentContentBuilder;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.Lib;
import nl.galtatia.mrtd.model.MRTDConfiguration;
import nl.galtatia.mrtd.model.MRZType;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.OCRConfiguration;
import nl.galtatia.mrtd.model.OCRSession;
import nl.galtatia.mrtd.model.QRCodeType;
import nl.galtatia.mrtd.model.QualityCriteria;
import nl.galtatia.mrtd.model.QualityCriterion;
import nl.galtatia.mrtd.model.Rect;
import nl.galtatia.mrtd.model.VIZImage;
import nl.galtatia.mrtd.model.VIZImages;
import nl.galtatia.mrtd.model.VIZOCRSession;
import nl.galtatia.mrtd.model.VIZQRCodeSession;
import nl.galtatia.mrtd.model.VIZSession;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.Util;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helper whose methods map JSON keys to setters or constructor arguments by exact,
 * case-sensitive name, so a key spelled differently in the JSON yields null or a default value
 * rather than an error.
 */
class DocumentFactory {

    /**
     * Shared by all parsers to report unrecognised enum names and skipped entries at SEVERE level;
     * parsing carries on after each such log.
     */
    private static final Logger logger = Logger.getLogger("nl.galtatia");

    static DocumentContent buildDocumentContent(ConnectorConfiguration configuration, JSONObject json) throws JSONException {

        DocumentContentBuilder builder = null;

        // The comparison is exact, including the leading "#":
        // "#nl.galtatia.mrtd.model.ICAODocumentContent" selects the ICAO builder, while the same
        // name without "#" falls through to the exception.
        String odataType = readString(json, "@odata.type");
        if (odataType != null && odataType.equals("#nl.galtatia.mrtd.model.ICAODocumentContent")) {
            builder = new ICAODocumentContentBuilder();
        } else if (odataType != null && odataType.equals("#nl.galtatia.mrtd.model.EDLDocumentContent")) {
            builder = new EDLDocumentContentBuilder();
        } else {
            throw new IllegalArgumentException("JSON data does not contain ICAODocumentContent or EDLDocumentContent");
        }

        // These dates are passed on as the raw strings from the JSON; only the full date of birth
        // below goes through JsonHelper.parseDate.
        builder.withDateOfBirth(readString(json, "dateOfBirth"));
        builder.withDateOfExpiry(readString(json, "dateOfExpiry"));
        builder.withDocumentNumber(readString(json, "documentNumber"));
        builder.withFullDateOfBirth(JsonHelper.parseDate(json, "fullDateOfBirth"));
        builder.withIssuingCountry(readString(json, "issuingCountry"));
        builder.withInterpretedDateOfBirth(readString(json, "interpretedDateOfBirth"));
        builder.withInterpretedDateOfExpiry(readString(json, "interpretedDateOfExpiry"));
        builder.withInterpretedIssuingCountry(readString(json, "interpretedIssuingCountry"));
        builder.withNameOfHolder(readString(json, "nameOfHolder"));
        builder.withPersonalNumber(readString(json, "personalNumber"));
        builder.withPrimaryIdentifier(readString(json, "primaryIdentifier"));
        builder.withSecondaryIdentifier(readString(json, "secondaryIdentifier"));
        // Always passes a collection, empty when "datagroupNumbers" is absent, so the builder
        // never receives null here.
        builder.withDataGroupNumbers(parseDataGroupNumbers(json));
        // isNull covers both a missing key and an explicit JSON null; getJSONArray then throws
        // JSONException if the value is present but is not an array.
        if (!json.isNull("faceImages")) {
            JSONArray arr = json.getJSONArray("faceImages");
            for (int i = 0; i < arr.length(); i++) {
                // parseFaceImage returns null when no URL can be formed from "original", and that
                // null is handed to withFaceImage unchanged; signature images below behave the
                // same way.
                FaceImage faceImage = parseFaceImage(configuration, arr.getJSONObject(i));
                builder.withFaceImage(faceImage);
            }
        }
        if (!json.isNull("signatureImages")) {
            JSONArray arr = json.getJSONArray("signatureImages");
            for (int i = 0; i < arr.length(); i++) {
                Image signatureImage = parseSignatureImage(configuration, arr.getJSONObject(i));
                builder.withSignatureImage(signatureImage);
            }
        }
        // The instanceof test relies on the builder chosen above, so an EDL document never reads
        // these keys even if the JSON carries them.
        if (builder instanceof ICAODocumentContentBuilder) {
            ICAODocumentContentBuilder icaoBuilder = (ICAODocumentContentBuilder) builder;
            icaoBuilder.withDocumentCode(readString(json, "documentCode"));
            icaoBuilder.withGender(parseGender(json, "gender"));
            icaoBuilder.withCustodianInformation(readString(json, "custodian"));
            icaoBuilder.withNationality(readString(json, "nationality"));
            icaoBuilder.withInterpretedNationality(readString(json, "interpretedNationality"));
            icaoBuilder.withUnicodeVersion(readString(json, "unicodeVersion"));
            icaoBuilder.withLDSVersion(readString(json, "ldsVersion"));
            icaoBuilder.withMRZString(readString(json, "MRZString"));
            icaoBuilder.withMRZPrimaryIdentifier(readString(json, "mrzPrimaryIdentifier"));
            icaoBuilder.withMRZSecondaryIdentifier(readString(json, "mrzSecondaryIdentifier"));

            // parseStringList returns null when the key is absent or its value is not an array,
            // and that null is passed to the builder; otherNames below, by contrast, is only set
            // when present.
            icaoBuilder.withPlaceOfBirth(parseStringList(getJsonArray(json, "placeOfBirthList")));
            icaoBuilder.withProfession(readString(json, "profession"));
            icaoBuilder.withPermanentAddress(parseStringList(getJsonArray(json, "permanentAddress")));
            icaoBuilder.withTelephone(readString(json, "telephone"));
            icaoBuilder.withTitle(readString(json, "title"));

            List<String> otherNames = parseStringList(getJsonArray(json, "otherNames"));
            if (otherNames != null) {
                icaoBuilder.withOtherNames(otherNames);
            }
        }

        // Here "placeOfBirth" is read as a single string, whereas the ICAO branch reads a list
        // from "placeOfBirthList".
        if (builder instanceof EDLDocumentContentBuilder) {
            EDLDocumentContentBuilder edlBuilder = (EDLDocumentContentBuilder) builder;
            edlBuilder.withCountryOfBirth(readString(json, "countryOfBirth"));
            edlBuilder.withDateOfIssue(readString(json, "dateOfIssue"));
            edlBuilder.withInterpretedDateOfIssue(readString(json, "interpretedDateOfIssue"));
            edlBuilder.withIssuingAuthority(readString(json, "issuingAuthority"));
            edlBuilder.withNameOfHolderAlt1(readString(json, "nameOfHolderAlt1"));
            edlBuilder.withNameOfHolderAlt2(readString(json, "nameOfHolderAlt2"));
            edlBuilder.withPlaceOfBirth(readString(json, "placeOfBirth"));
            edlBuilder.withPlaceOfBirthAlt(readString(json, "placeOfBirthAlt"));
            edlBuilder.withSAIString(readString(json, "SAIString"));
            edlBuilder.withSAIType(readString(json, "SAIType"));
            edlBuilder.withLDSVersion(readString(json, "ldsVersion"));
            // parseCategories never returns null, so a missing "categories" key simply skips the
            // loop; entries that failed to parse have already been dropped.
            List<CategoryInfo> categories = parseCategories(json);
            for (CategoryInfo info : categories) {
                edlBuilder.withCategory(info);
            }
            // edlBuilder is the same object as builder, so this return and the final one produce
            // the same result; the early return only keeps the EDL branch together.
            return edlBuilder.build();
        }
        return builder.build();
    }

    /**
     * Width and height default to 0 when missing, and colour space and source become null when
     * absent or unrecognised. The URL comes from "original" via buildUrl, and the method returns
     * null when "original" is missing or no URL can be formed from it.
     */
    private static FaceImage parseFaceImage(ConnectorConfiguration configuration, JSONObject json) {
        FaceImage faceImage = null;
        Image.ImageColorSpace colorSpace = parseColorSpace(json);
        FaceImage.SourceType source = parseSourceType(json);
        String mimeType = readString(json, "mimeType");
        int width = json.optInt("width");
        int height = json.optInt("height");
        String original = readString(json, "original");
        // The base URL is fetched for every image, including when "original" is an absolute URL
        // and buildUrl ignores the base.
        URL url = buildUrl(configuration.getBaseURL(), original);
        if (url != null) {
            faceImage = new ClientServerFaceImage(configuration, width, height, mimeType, colorSpace, source, url);
        }
        return faceImage;
    }

    /**
     * Works like parseFaceImage but without colour space and source type, producing a plain
     * ClientServerImage, or null when no URL can be formed.
     */
    private static Image parseSignatureImage(ConnectorConfiguration configuration, JSONObject json) {
        Image signatureImage = null;
        String mimeType = readString(json, "mimeType");
        int width = json.optInt("width");
        int height = json.optInt("height");
        String original = readString(json, "original");
        URL url = buildUrl(configuration.getBaseURL(), original);
        if (url != null) {
            signatureImage = new ClientServerImage(configuration, width, height, mimeType, url);
        }
        return signatureImage;
    }

    /**
     * Wraps an OptionalStatus read from valueName together with its two source fields;
     * readConsolidatedValue decides when null comes back.
     */
    private static ConsolidatedValue<ConsolidatedIdentityData.OptionalStatus> readOptionalStatusValue(JSONObject node, String valueName, String sourceTypeName, String sourceName) {
        ConsolidatedIdentityData.OptionalStatus value = parseOptionalStatus(node, valueName);
        return readConsolidatedValue(node, value, sourceTypeName, sourceName);
    }

    /**
     * Accepts only exact constant names, since valueOf is case-sensitive; any other string is
     * logged and gives null, as does an absent field.
     */
    private static ICAODocumentContent.Gender parseGender(JSONObject json, String fieldName) {
        ICAODocumentContent.Gender gender = null;
        if (!json.isNull(fieldName)) {
            String genderStr = json.optString(fieldName);
            try {
                gender = ICAODocumentContent.Gender.valueOf(genderStr);
            } catch (IllegalArgumentException iae) {
                logger.log(Level.SEVERE, "Error parsing ICAODocumentContent.Gender: " + genderStr);
            }
        }
        return gender;
    }

    /**
     * A LinkedList keeps the JSON order and any duplicates. getInt throws JSONException for an
     * element that cannot be read as an int, which fails the whole document.
     */
    private static Collection<Integer> parseDataGroupNumbers(JSONObject json) throws JSONException {
        Collection<Integer> dataGroupNumbers = new LinkedList<Integer>();
        if (!json.isNull("datagroupNumbers")) {
            JSONArray arr = json.getJSONArray("datagroupNumbers");
            for (int i = 0; i < arr.length(); i++) {
                dataGroupNumbers.add(arr.getInt(i));
            }
        }
        return dataGroupNumbers;
    }

    /**
     * Same shape as parseGender: an absent field gives null, and an unknown name is logged and
     * gives null.
     */
    private static ConsolidatedIdentityData.OptionalStatus parseOptionalStatus(JSONObject json, String fieldName) {
        ConsolidatedIdentityData.OptionalStatus status = null;
        if (!json.isNull(fieldName)) {
            String statusStr = json.optString(fieldName);
            try {
                status = ConsolidatedIdentityData.OptionalStatus.valueOf(statusStr);
            } catch (IllegalArgumentException iae) {
                logger.log(Level.SEVERE, "Error parsing ConsolidatedIdentityData.OptionalStatus: " + statusStr);
            }
        }
        return status;
    }

    /**
     * Parses a reason code; an absent field yields UNKNOWN.
     *
     * @return VerificationStatus.ReasonCode
     */
    private static VerificationStatus.ReasonCode parseReasonCode(JSONObject json, String fieldName) {
        // A present value must name a ReasonCode constant exactly. Unlike the logging parsers,
        // valueOf's IllegalArgumentException for an unknown name is not caught, so it leaves this
        // method and, through parseVerificationStatus, parseNfcSession as well.
        if (!json.isNull(fieldName)) {
            final String name = VerificationStatus.ReasonCode.UNKNOWN.name();
            final String verdictStr = json.optString(fieldName, name);
            return VerificationStatus.ReasonCode.valueOf(verdictStr);
        } else {
            return VerificationStatus.ReasonCode.UNKNOWN;
        }
    }

    /**
     * Follows the same absent-or-unknown-gives-null convention, for
     * ConsolidatedIdentityData.Status.
     */
    private static ConsolidatedIdentityData.Status parseStatus(JSONObject json, String fieldName) {
        ConsolidatedIdentityData.Status status = null;
        if (!json.isNull(fieldName)) {
            String statusStr = json.optString(fieldName);
            try {
                status = ConsolidatedIdentityData.Status.valueOf(statusStr);
            } catch (IllegalArgumentException iae) {
                logger.log(Level.SEVERE, "Error parsing ConsolidatedIdentityData.Status: " + statusStr);
            }
        }
        return status;
    }

    /**
     * Reads the fixed key "colorSpace"; an absent or unrecognised value gives null, which
     * parseFaceImage passes on.
     */
    private static Image.ImageColorSpace parseColorSpace(JSONObject json) {
        Image.ImageColorSpace colorSpace = null;
        if (!json.isNull("colorSpace")) {
            String colorSpaceStr = json.optString("colorSpace");
            try {
                colorSpace = Image.ImageColorSpace.valueOf(colorSpaceStr);
            } catch (IllegalArgumentException iae) {
                logger.log(Level.SEVERE, "Error parsing Image.ImageColorSpace: " + colorSpaceStr);
            }
        }
        return colorSpace;
    }

    /**
     * Reads the fixed key "source"; an absent or unrecognised value gives null.
     */
    private static FaceImage.SourceType parseSourceType(JSONObject json) {
        FaceImage.SourceType sourceType = null;
        if (!json.isNull("source")) {
            String sourceStr = json.optString("source");
            try {
                sourceType = FaceImage.SourceType.valueOf(sourceStr);
            } catch (IllegalArgumentException iae) {
                logger.log(Level.SEVERE, "Error parsing FaceImage.SourceType: " + sourceStr);
            }
        }
        return sourceType;
    }

    /**
     * Builds a Lib from version strings plus two optional nested objects. When "ocrConfiguration"
     * or "mrtdConfiguration" is missing or is not an object, that configuration is never set on
     * the Lib.
     */
    static Lib parseLib(JSONObject json) {
        Lib lib = new Lib();
        lib.setCoreVersion(readString(json, "coreVersion"));
        lib.setMobileCountryCode(readString(json, "mobileCountryCode"));
        lib.setOCRVersion(readString(json, "ocrVersion"));
        lib.setNFCVersion(readString(json, "nfcVersion"));

        JSONObject ocrJSON = json.optJSONObject("ocrConfiguration");
        if (ocrJSON != null) {

            OCRConfiguration ocrConfig = new OCRConfiguration();
            // optInt and optBoolean default to 0 and false, so a missing key cannot be told apart
            // from an explicit zero or false.
            ocrConfig.setDiligence(ocrJSON.optInt("diligence"));
            ocrConfig.setFocusMode(readString(ocrJSON, "focusMode"));
            ocrConfig.setScaleMode(readString(ocrJSON, "scaleMode"));
            ocrConfig.setDefaultCorrectnessCriterionUsed(ocrJSON.optBoolean("defaultCorrectnessCriterionUsed"));
            JSONArray allowedSizesJSONArray = ocrJSON.optJSONArray("allowedSizes");
            // When "allowedSizes" is absent, setAllowedSizes is never called; an array whose
            // entries all fail still stores an empty set.
            if (allowedSizesJSONArray != null) {

                // Create and store a Set of Dimension objects, also having uniqueness (a TreeSet)
                Set<Dimension> allowedDimensions = new TreeSet<>();

                // Parse the String array to Dimension objects
                for (int i = 0; i < allowedSizesJSONArray.length(); i++) {
                    String tempDimension = allowedSizesJSONArray.optString(i);
                    if (tempDimension != null) {
                        // Height and width are separated by the letter "x"
                        String[] values = tempDimension.split("x");
                        // Exactly two parts are required: "1080" or "1080x1920x3" split into one
                        // or three parts and are skipped without a log, while "axb" reaches
                        // parseInt and is logged.
                        if (values.length == 2) {

                            try {
                                Dimension dimension = new Dimension();
                                // The first number is the height, so "1080x1920" yields height
                                // 1080 and width 1920.
                                dimension.setHeight(Integer.parseInt(values[0]));
                                dimension.setWidth(Integer.parseInt(values[1]));
                                allowedDimensions.add(dimension);
                            } catch (NumberFormatException e) {
                                logger.log(Level.SEVERE, "Unable to parse allowed size String to Dimension, skip that entry and continue.");
                            }
                        }
                    }
                }
                ocrConfig.setAllowedSizes(allowedDimensions);
            }

            lib.setOCRConfiguration(ocrConfig);
        }

        JSONObject mrtdJSON = json.optJSONObject("mrtdConfiguration");
        if (mrtdJSON != null) {

            MRTDConfiguration mrtdConfig = new MRTDConfiguration();
            JSONArray allowedFIDsJSONArray = mrtdJSON.optJSONArray("allowedFids");
            if (allowedFIDsJSONArray != null) {
                List<Short> allowedFIDs = new ArrayList<>();
                for (int i = 0; i < allowedFIDsJSONArray.length(); i++) {
                    // optInt returns 0 for a non-numeric entry, and the narrowing cast keeps only
                    // the low 16 bits, so 65535 becomes -1. The JSON order and any duplicates are
                    // kept in the list.
                    allowedFIDs.add((short) allowedFIDsJSONArray.optInt(i));
                }
                mrtdConfig.setAllowedFIDs(allowedFIDs);
            }
            mrtdConfig.setAAEnabled(mrtdJSON.optBoolean("AAEnabled"));
            mrtdConfig.setBACByDefaultEnabled(mrtdJSON.optBoolean("BACByDefaultEnabled"));
            // The JSON key is "clientServerBaseURL" with an upper-case URL; keys are matched
            // case-sensitively.
            mrtdConfig.setClientServerBaseUrl(readString(mrtdJSON, "clientServerBaseURL"));
            mrtdConfig.setClientServerHttpRetries(mrtdJSON.optInt("clientServerHttpRetries"));
            mrtdConfig.setClientServerHttpWaitPeriod(mrtdJSON.optInt("clientServerHttpWaitPeriod"));
            // The value is read from "CSCAKeyStoreTypeName", not from "CSCAKeyStoreType".
            mrtdConfig.setCSCAKeyStoreType(readString(mrtdJSON, "CSCAKeyStoreTypeName"));
            mrtdConfig.setDebugModeEnabled(mrtdJSON.optBoolean("debugModeEnabled"));
            mrtdConfig.setExtendedLengthAPDUEnabled(mrtdJSON.optBoolean("extendedLengthAPDUEnabled"));
            mrtdConfig.setDSCSEnabled(mrtdJSON.optBoolean("DSCSEnabled"));
            mrtdConfig.setEACCAEnabled(mrtdJSON.optBoolean("EACCAEnabled"));

            // An unrecognised "documentType" is logged and leaves the document type unset instead
            // of failing the whole Lib.
            try {
                String documentTypeValue = readString(mrtdJSON, "documentType");
                if (documentTypeValue != null) {
                    DocumentType documentType = DocumentType.valueOf(documentTypeValue);
                    mrtdConfig.setDocumentType(documentType);
                }
            } catch (IllegalArgumentException iae) {
                logger.log(Level.SEVERE, "Unable to parse String to DocumentType!");
            }

            mrtdConfig.setExtendedLengthMaxBufferBlockSize(mrtdJSON.optInt("extendedLengthMaxBufferBlockSize"));
            mrtdConfig.setNFCReaderModePresenceCheckDelay(mrtdJSON.optInt("NFCReaderModePresenceCheckDelay"));
            mrtdConfig.setPACEEnabled(mrtdJSON.optBoolean("PACEEnabled"));
            mrtdConfig.setNFCMinimalIsoDepTimeout(mrtdJSON.optInt("NFCMinimalIsoDepTimeout"));
            lib.setMRTDConfiguration(mrtdConfig);
        }
        return lib;
    }

    /**
     * Builds an NFCSession from up to four optional parts, each set only when its key holds the
     * expected JSON type. JSONException can come from the "features" entries or the verification
     * status, and IllegalArgumentException from unknown verdict or reason names.
     */
    static NFCSession parseNfcSession(JSONObject json) throws JSONException {
        NFCSession session = new NFCSession();
        JSONObject accessCtrlStatusJSON = json.optJSONObject("accessControlStatus");
        if (accessCtrlStatusJSON != null) {
            AccessControlStatus accessControlStatus = buildAccessControlStatus(accessCtrlStatusJSON);
            session.setAccessControlStatus(accessControlStatus);
        }

        String docTypeStr = readString(json, "documentType");
        if (docTypeStr != null) {
            try {
                // An unrecognised document type only prints a stack trace and leaves the session's
                // type unset.
                DocumentType docType = DocumentType.valueOf(docTypeStr);
                session.setDocumentType(docType);
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        }

        JSONArray arr = json.optJSONArray("features");
        if (arr != null) {
            // A HashSet drops duplicate feature names and does not keep their order.
            Set<String> features = new HashSet<String>();
            for (int i = 0; i < arr.length(); i++) {
                // getString, unlike optString, throws JSONException for an element it cannot
                // return as a string, which aborts the session parse.
                String feature = arr.getString(i);
                features.add(feature);
            }
            session.setFeatures(features);
        }

        JSONObject verificationStatusJSON = json.optJSONObject("verificationStatus");
        if (verificationStatusJSON != null) {
            session.setVerificationStatus(parseVerificationStatus(verificationStatusJSON));
        }
        return session;
    }

    /**
     * Each of the three criteria is null when its key is missing, so callers must handle any
     * combination of absent criteria.
     */
    static QualityCriteria parseQualityCriteria(JSONObject json) {
        JSONObject noGlareJSON = json.optJSONObject("noGlare");
        QualityCriterion noGlare = null;
        if (noGlareJSON != null) {
            noGlare = parseQualityCriterion(noGlareJSON);
        }
        JSONObject sharpImageJSON = json.optJSONObject("sharpImage");
        QualityCriterion sharpImage = null;
        if (sharpImageJSON != null) {
            sharpImage = parseQualityCriterion(sharpImageJSON);
        }
        JSONObject noFingerJSON = json.optJSONObject("noFinger");
        QualityCriterion noFinger = null;
        if (noFingerJSON != null) {
            noFinger = parseQualityCriterion(noFingerJSON);
        }

        return new QualityCriteria(noGlare, sharpImage, noFinger);
    }

    /**
     * "required" defaults to false. A missing "result" gives null, and an unrecognised one is
     * logged by parseQualityResult and also gives null.
     */
    static QualityCriterion parseQualityCriterion(JSONObject json) {
        boolean required = json.optBoolean("required");
        QualityCriterion.Result result = null;
        String resultStr = readString(json, "result");
        if (resultStr != null) {
            result = parseQualityResult(resultStr);
        }
        return new QualityCriterion(required, result);
    }

    static Rect parseRect(JSONObject json) {
        // -1 doubles as the "missing" marker, so a genuine -1 coordinate is treated as absent.
        int x = json.optInt("x", -1);
        int y = json.optInt("y", -1);
        int width = json.optInt("width", -1);
        int height = json.optInt("height", -1);
        // All four values are needed: {"x":0,"y":0,"width":10} yields null rather than a rect with
        // zero height.
        if (x != -1 && y != -1 && width != -1 && height != -1) {
            return new Rect(x, y, width, height);
        }
        return null;
    }

    /**
     * Collects five checks, each a verdict plus a reason code that is UNKNOWN when absent. CS, HT,
     * AA and EACCA also carry supporting data decoded from Base64 strings. Nothing is set on the
     * result until all parts have been parsed.
     */
    private static VerificationStatus parseVerificationStatus(JSONObject json) throws JSONException {
        VerificationStatus results = new VerificationStatus();
        // Passed to setCS even when empty, so CS always receives a list, never null.
        List<Certificate> certificateChain = new LinkedList<>();
        JSONArray certChainJSONArray = json.optJSONArray("certificateChain");
        if (certChainJSONArray != null) {
            try {
                // The factory uses the Bouncy Castle provider obtained from JMRTD's Util. A
                // CertificateException on any entry ends the loop and is only printed, so
                // certificates decoded before it stay in the chain and later ones are lost.
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", Util.getBouncyCastleProvider());
                for (int i = 0; i < certChainJSONArray.length(); i++) {
                    byte[] certBytes = Base64.decode(certChainJSONArray.getString(i), Base64.DEFAULT);
                    Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(certBytes));
                    certificateChain.add(certificate);
                }
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }
        // Each verdict and its reason are parsed separately, so either can be UNKNOWN while the
        // other carries a value.
        VerificationStatus.Verdict cs = parseVerdict(json, "CS");
        VerificationStatus.ReasonCode csReason = parseReasonCode(json, "CSReason");
        VerificationStatus.Verdict ds = parseVerdict(json, "DS");
        VerificationStatus.ReasonCode dsReason = parseReasonCode(json, "DSReason");

        Map<Integer, HashMatchResult> htMap = null;
        JSONArray hashResultsJSONArray = getJsonArray(json, "hashResults");
        if (hashResultsJSONArray != null) {
            htMap = new HashMap<>(hashResultsJSONArray.length());
            for (int i = 0; i < hashResultsJSONArray.length(); i++) {
                JSONObject hashResultJSON = hashResultsJSONArray.getJSONObject(i);
                // Entries without a usable "dataGroup" default to -1 and, like 0, are filtered out
                // below.
                int dataGroup = hashResultJSON.optInt("dataGroup", -1);
                String computedHashStr = readString(hashResultJSON, "computedHash");
                String storedHashStr = readString(hashResultJSON, "storedHash");
                // A missing hash string stays null in the HashMatchResult rather than becoming an
                // empty array.
                byte[] computedHash = computedHashStr == null ? null : Base64.decode(computedHashStr, Base64.NO_WRAP);
                byte[] storedHash = storedHashStr == null ? null : Base64.decode(storedHashStr, Base64.NO_WRAP);
                // Only positive data group numbers are kept, and a repeated number replaces the
                // earlier entry through HashMap.put. htMap is null when "hashResults" is missing
                // and empty when the array is empty.
                if (dataGroup > 0) {
                    htMap.put(dataGroup, new HashMatchResult(storedHash, computedHash));
                }
            }
        }
        VerificationStatus.Verdict ht = parseVerdict(json, "HT");
        VerificationStatus.ReasonCode htReason = parseReasonCode(json, "HTReason");

        ActiveAuthenticationResult aaResult = null;
        JSONObject aaJSON = json.optJSONObject("AAResult");
        if (aaJSON != null) {
            String challengeStr = readString(aaJSON, "challenge");
            byte[] challenge = challengeStr == null ? null : Base64.decode(challengeStr, Base64.NO_WRAP);
            String responseStr = readString(aaJSON, "response");
            byte[] response = responseStr == null ? null : Base64.decode(responseStr, Base64.NO_WRAP);
            // Only the challenge and response are restored; the first constructor argument is
            // passed as null.
            aaResult = new ActiveAuthenticationResult(null, challenge, response);
        }
        VerificationStatus.Verdict aa = parseVerdict(json, "AA");
        VerificationStatus.ReasonCode aaReason = parseReasonCode(json, "AAReason");

        CAResult caResult = null;
        JSONObject caJSON = json.optJSONObject("CAResult");
        if (caJSON != null) {
            String keyIdStr = readString(caJSON, "keyId");
            String oidStr = readString(caJSON, "oid");
            // The key id is Base64-decoded and turned into a BigInteger with JMRTD's Util.os2i.
            // Only the key id and OID are restored, and the other CAResult arguments are null.
            BigInteger keyId = keyIdStr == null ? null : Util.os2i(Base64.decode(keyIdStr, Base64.NO_WRAP));
            String oid = oidStr;
            caResult = new CAResult(keyId, null, null, oid, null);
        }

        // The chip authentication verdict and reason come from "EACCA" and "EACCAReason", not from
        // keys named "CA".
        VerificationStatus.Verdict ca = parseVerdict(json, "EACCA");
        VerificationStatus.ReasonCode caReason = parseReasonCode(json, "EACCAReason");

        // The setters run only after every field has been parsed, so an exception from any verdict
        // or reason code leaves this object unreturned rather than half filled.
        results.setCS(cs, csReason, certificateChain);
        results.setDS(ds, dsReason);
        results.setHT(ht, htReason, htMap);
        results.setAA(aa, aaReason, aaResult);
        results.setEACCA(ca, caReason, caResult);

        return results;
    }

    /**
     * Both fields are optional. An unrecognised "mrzType" is logged and gives null while "mrz" is
     * still kept.
     */
    static VIZOCRSession parseVizOcrSession(JSONObject json) {
        MRZType mrzType = null;
        String mrz = readString(json, "mrz");
        String mrzTypeStr = readString(json, "mrzType");
        if (mrzTypeStr != null) {
            mrzType = parseMrzType(mrzTypeStr);
        }
        return new VIZOCRSession(mrzType, mrz);
    }

    /**
     * Same pattern as parseVizOcrSession, for QR code results.
     */
    static VIZQRCodeSession parseVizQrCodeSession(JSONObject json) {
        QRCodeType qrcodeType = null;
        String qrResult = readString(json, "qrResult");
        String qrCodeTypeStr = readString(json, "qrCodeType");
        if (qrCodeTypeStr != null) {
            qrcodeType = parseQrCodeType(qrCodeTypeStr);
        }
        return new VIZQRCodeSession(qrcodeType, qrResult);
    }

    /**
     * Returns null instead of throwing for a name that is not an MRZType constant; callers only
     * pass non-null strings.
     */
    static MRZType parseMrzType(String valueStr) {
        MRZType type = null;
        try {
            type = MRZType.valueOf(valueStr);
        } catch (IllegalArgumentException iae) {
            logger.log(Level.SEVERE, "Error parsing MRZType: " + valueStr);
        }
        return type;
    }

    /**
     * The TreeSet sorts chip types and removes duplicates. Unknown names are logged and skipped
     * one by one, and "chipRead" defaults to false.
     */
    static Chip parseChip(final JSONObject json) {

        Chip chip = new Chip();

        JSONArray chipTypeJSONArray = json.optJSONArray("chipTypes");

        if (chipTypeJSONArray != null) {

            Set<ChipType> chipTypeSet = new TreeSet<>();

            for (int i = 0; i < chipTypeJSONArray.length(); i++) {
                try {
                    String chipTypeString = chipTypeJSONArray.optString(i);
                    if (chipTypeString != null) {
                        chipTypeSet.add(ChipType.valueOf(chipTypeString));
                    }
                } catch (IllegalArgumentException e) {
                    logger.log(Level.SEVERE, "Unable to parse ChipType String, skip that entry and continue.");
                }
            }
            chip.setChipTypes(chipTypeSet);
        }

        chip.setChipRead(json.optBoolean("chipRead"));

        return chip;
    }

    /**
     * Combines "required" (default false), optional coordinates from parseRect and an optional
     * result. Coordinates stay null when any of the four rect values is missing.
     */
    static Feature parseFeature(JSONObject json) {
        boolean required = json.optBoolean("required");
        Rect coordinates = null;
        JSONObject coordinatesJSON = json.optJSONObject("coordinates");
        if (coordinatesJSON != null) {
            coordinates = parseRect(coordinatesJSON);
        }
        Feature.Result result = null;
        String resultStr = readString(json, "result");
        if (resultStr != null) {
            result = parseFeatureResult(resultStr);
        }
        return new Feature(required, coordinates, result);
    }

    /**
     * A field contributes only when readConsolidatedValue returns a value, which needs the value
     * and both of its source keys. The keys follow the pattern name, nameSource and
     * nameSourceName, for example "documentNumber", "documentNumberSource" and
     * "documentNumberSourceName".
     */
    static ConsolidatedIdentityData parseConsolidatedIdentityData(JSONObject json) {
        ConsolidatedIdentityData data = new ConsolidatedIdentityData();
        ConsolidatedValue<String> documentCode = readStringValue(json, "documentCode", "documentCodeSource", "documentCodeSourceName");
        if (documentCode != null) {
            data.contributeToDocumentCode(documentCode);
        }
        ConsolidatedValue<String> documentNumber = readStringValue(json, "documentNumber", "documentNumberSource", "documentNumberSourceName");
        if (documentNumber != null) {
            data.contributeToDocumentNumber(documentNumber);
        }
        ConsolidatedValue<String> dateOfExpiry = readStringValue(json, "dateOfExpiry", "dateOfExpirySource", "dateOfExpirySourceName");
        if (dateOfExpiry != null) {
            data.contributeToDateOfExpiry(dateOfExpiry);
        }
        ConsolidatedValue<String> issuingCountry = readStringValue(json, "issuingCountry", "issuingCountrySource", "issuingCountrySourceName");
        if (issuingCountry != null) {
            data.contributeToIssuingCountry(issuingCountry);
        }
        ConsolidatedValue<String> primaryIdentifier = readStringValue(json, "primaryIdentifier", "primaryIdentifierSource", "primaryIdentifierSourceName");
        if (primaryIdentifier != null) {
            data.contributeToPrimaryIdentifier(primaryIdentifier);
        }
        ConsolidatedValue<String> secondaryIdentifier = readStringValue(json, "secondaryIdentifier", "secondaryIdentifierSource", "secondaryIdentifierSourceName");
        if (secondaryIdentifier != null) {
            data.contributeToSecondaryIdentifier(secondaryIdentifier);
        }
        ConsolidatedValue<String> nameOfHolder = readStringValue(json, "nameOfHolder", "nameOfHolderSource", "nameOfHolderSourceName");
        if (nameOfHolder != null) {
            data.contributeToNameOfHolder(nameOfHolder);
        }
        ConsolidatedValue<String> personalNumber = readStringValue(json, "personalNumber", "personalNumberSource", "personalNumberSourceName");
        if (personalNumber != null) {
            data.contributeToPersonalNumber(personalNumber);
        }
        ConsolidatedValue<String> placeOfBirth = readStringValue(json, "placeOfBirth", "placeOfBirthSource", "placeOfBirthSourceName");
        if (placeOfBirth != null) {
            data.contributeToPlaceOfBirth(placeOfBirth);
        }
        ConsolidatedValue<String> dateOfBirth = readStringValue(json, "dateOfBirth", "dateOfBirthSource", "dateOfBirthSourceName");
        if (dateOfBirth != null) {
            data.contributeToDateOfBirth(dateOfBirth);
        }
        // Gender is read with parseGender, so it accepts the same constant names as document
        // content.
        ConsolidatedValue<ICAODocumentContent.Gender> gender = readGenderValue(json, "gender", "genderSource", "genderSourceName");
        if (gender != null) {
            data.contributeToGender(gender);
        }
        ConsolidatedValue<String> nationality = readStringValue(json, "nationality", "nationalitySource", "nationalitySourceName");
        if (nationality != null) {
            data.contributeToNationality(nationality);
        }
        ConsolidatedValue<ConsolidatedIdentityData.Status> chipVerification = readStatusValue(json, "chipVerification", "chipVerificationSource", "chipVerificationSourceName");
        if (chipVerification != null) {
            data.contributeToChipVerification(chipVerification);
        }
        ConsolidatedValue<ConsolidatedIdentityData.OptionalStatus> chipCloneDetection = readOptionalStatusValue(json, "chipCloneDetection", "chipCloneDetectionSource", "chipCloneDetectionSourceName");
        if (chipCloneDetection != null) {
            data.contributeToChipCloneDetection(chipCloneDetection);
        }
        ConsolidatedValue<ConsolidatedIdentityData.ApprovalStatus> visualVerification = readApprovalStatusValue(json, "visualVerification", "visualVerificationSource", "visualVerificationSourceName");
        if (visualVerification != null) {
            data.contributeToVisualVerification(visualVerification);
        }
        // All three keys for this field carry the "Status" suffix, for example
        // "selfieVerificationStatusSourceName".
        ConsolidatedValue<ConsolidatedIdentityData.MandatoryStatus> selfieVerificationStatus = readMandatoryStatusValue(json, "selfieVerificationStatus", "selfieVerificationStatusSource", "selfieVerificationStatusSourceName");
        if (selfieVerificationStatus != null) {
            data.contributeToSelfieVerificationStatus(selfieVerificationStatus);
        }
        ConsolidatedValue<String> selfieVerificationProfile = readStringValue(json, "selfieVerificationProfile", "selfieVerificationProfileSource", "selfieVerificationProfileSourceName");
        if (selfieVerificationProfile != null) {
            data.contributeToSelfieVerificationProfile(selfieVerificationProfile);
        }

        return data;
    }

    /**
     * Follows the same absent-or-unknown-gives-null convention, for
     * ConsolidatedIdentityData.MandatoryStatus.
     */
    private static ConsolidatedIdentityData.MandatoryStatus parseMandatoryStatus(JSONObject json, String fieldName) {
        ConsolidatedIdentityData.MandatoryStatus status = null;
        if (!json.isNull(fieldName)) {
            String statusStr = json.optString(fieldName);
            try {
                status = ConsolidatedIdentityData.MandatoryStatus.valueOf(statusStr);
            } catch (IllegalArgumentException iae) {
                logger.log(Level.SEVERE, "Error parsing ConsolidatedIdentityData.MandatoryStatus: " + statusStr);
            }
        }
        return status;
    }

    /**
     * A flat copy of device properties; "maxTransceiveLength" is 0 and the APDU flag is false when
     * missing.
     */
    static DeviceInfo parseDeviceInfo(JSONObject json) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setBrand(readString(json, "brand"));
        deviceInfo.setExtendedLengthApduSupported(json.optBoolean("extendedLengthApduSupported"));
        deviceInfo.setManufacturer(readString(json, "manufacturer"));
        deviceInfo.setMaxTransceiveLength(json.optInt("maxTransceiveLength"));
        deviceInfo.setModel(readString(json, "model"));
        deviceInfo.setOSVersion(readString(json, "OSVersion"));
        deviceInfo.setPlatform(readString(json, "platform"));
        return deviceInfo;
    }

    /**
     * Each feature is null when its key is missing; the Features constructor takes the document
     * feature first, which differs from the order the keys are read.
     */
    static Features parseFeatures(JSONObject json) {
        Feature faceImage = null;
        JSONObject faceImageJSON = json.optJSONObject("faceImage");
        if (faceImageJSON != null) {
            faceImage = parseFeature(faceImageJSON);
        }
        Feature mrz = null;
        JSONObject mrzJSON = json.optJSONObject("mrz");
        if (mrzJSON != null) {
            mrz = parseFeature(mrzJSON);
        }
        Feature qrCode = null;
        JSONObject qrCodeJSON = json.optJSONObject("qrCode");
        if (qrCodeJSON != null) {
            qrCode = parseFeature(qrCodeJSON);
        }
        Feature document = null;
        JSONObject documentJSON = json.optJSONObject("document");
        if (documentJSON != null) {
            document = parseFeature(documentJSON);
        }
        return new Features(document, faceImage, mrz, qrCode);
    }

    /**
     * Holds the class's null convention: an absent key or JSON null gives Java null, otherwise
     * optString's string form of the value. Plain optString returns an empty string for a missing
     * key, which is why callers use this method when null must mean "not present".
     */
    static String readString(JSONObject json, String fieldName) {
        if (json.isNull(fieldName)) {
            return null;
        } else {
            return json.optString(fieldName);
        }
    }

    /**
     * Parses a verdict; an absent field yields UNKNOWN.
     *
     * @return VerificationStatus.Verdict
     */
    private static VerificationStatus.Verdict parseVerdict(JSONObject json, String fieldName) {
        // Works like parseReasonCode: a present value must match a Verdict constant exactly,
        // otherwise valueOf's IllegalArgumentException reaches the caller.
        if (!json.isNull(fieldName)) {
            final String name = VerificationStatus.Verdict.UNKNOWN.name();
            final String verdictStr = json.optString(fieldName, name);
            return VerificationStatus.Verdict.valueOf(verdictStr);
        } else {
            return VerificationStatus.Verdict.UNKNOWN;
        }
    }

    /**
     * Follows the absent-or-unknown-gives-null convention, for
     * ConsolidatedIdentityData.ApprovalStatus.
     */
    private static ConsolidatedIdentityData.ApprovalStatus parseApprovalStatus(JSONObject json, String fieldName) {
        ConsolidatedIdentityData.ApprovalStatus status = null;
        if (!json.isNull(fieldName)) {
            String statusStr = json.optString(fieldName);
            try {
                status = ConsolidatedIdentityData.ApprovalStatus.valueOf(statusStr);
            } catch (IllegalArgumentException iae) {
                logger.log(Level.SEVERE, "Error parsing ConsolidatedIdentityData.ApprovalStatus: " + statusStr);
            }
        }
        return status;
    }

    /**
     * Access verdicts, unlike VerificationStatus verdicts, fall back to null rather than UNKNOWN
     * and never throw on unknown names.
     */
    private static AccessControlStatus.Verdict parseAccessVerdict(JSONObject json, String fieldname) {
        AccessControlStatus.Verdict verdict = null;
        if (!json.isNull(fieldname)) {
            String verdictStr = json.optString(fieldname);
            try {
                verdict = AccessControlStatus.Verdict.valueOf(verdictStr);
            } catch (IllegalArgumentException iae) {
                logger.log(Level.SEVERE, "Error parsing AccessControlStatus.Verdict: " + verdictStr);
            }
        }
        return verdict;
    }

    /**
     * The String case of readConsolidatedValue: a present value without both source keys is
     * dropped.
     */
    private static ConsolidatedValue<String> readStringValue(JSONObject json, String valueName, String sourceTypeName, String sourceName) {
        String value = readString(json, valueName);
        return readConsolidatedValue(json, value, sourceTypeName, sourceName);
    }

    private static ConsolidatedValue<ConsolidatedIdentityData.MandatoryStatus> readMandatoryStatusValue(JSONObject node, String valueName, String sourceTypeName, String sourceName) {
        ConsolidatedIdentityData.MandatoryStatus value = parseMandatoryStatus(node, valueName);
        return readConsolidatedValue(node, value, sourceTypeName, sourceName);
    }

    /**
     * Front and back images are set only when their keys hold objects; their URLs come from
     * sessionId and the image type, not from the JSON.
     */
    static VIZSession buildVizSession(ConnectorConfiguration configuration, String sessionId, JSONObject json) {
        VIZSession vizSession = new VIZSession();
        JSONObject frontImageJSON = json.optJSONObject("frontImage");
        if (frontImageJSON != null) {
            vizSession.setFrontImage(buildImage(configuration, frontImageJSON, ImageType.VIZ_FRONT, sessionId));
        }
        JSONObject backImageJSON = json.optJSONObject("backImage");
        if (backImageJSON != null) {
            vizSession.setBackImage(buildImage(configuration, backImageJSON, ImageType.VIZ_BACK, sessionId));
        }
        return vizSession;
    }

    private static ConsolidatedValue<ICAODocumentContent.Gender> readGenderValue(JSONObject node, String valueName, String sourceTypeName, String sourceName) {
        ICAODocumentContent.Gender value = parseGender(node, valueName);
        return readConsolidatedValue(node, value, sourceTypeName, sourceName);
    }

    /**
     * Each of the three images is optional and null when absent; the ImageType passed in selects
     * the server path for the embedded image.
     */
    static VIZImages buildVizImages(ConnectorConfiguration configuration, String sessionId, JSONObject json) {

        VIZImage vizFront = null;
        JSONObject vizFrontJSON = json.optJSONObject("vizFront");
        if (vizFrontJSON != null) {
            vizFront = buildVizImage(configuration, sessionId, vizFrontJSON, ImageType.VIZ_IMAGE_FRONT);
        }
        VIZImage vizBack = null;
        JSONObject vizBackJSON = json.optJSONObject("vizBack");
        if (vizBackJSON != null) {
            vizBack = buildVizImage(configuration, sessionId, vizBackJSON, ImageType.VIZ_IMAGE_BACK);
        }
        VIZImage vizCustom = null;
        JSONObject vizCustomJSON = json.optJSONObject("vizCustom");
        if (vizCustomJSON != null) {
            vizCustom = buildVizImage(configuration, sessionId, vizCustomJSON, ImageType.VIZ_IMAGE_CUSTOM);
        }
        return new VIZImages(vizFront, vizBack, vizCustom);
    }

    /**
     * Returns null for a missing or JSON-null key and also for a value that is not an array, since
     * optJSONArray yields null in that case.
     */
    private static JSONArray getJsonArray(JSONObject json, String fieldname) {
        if (json.isNull(fieldname)) {
            return null;
        }
        return json.optJSONArray(fieldname);
    }

    /**
     * Returns null instead of throwing for names that are not QualityCriterion.Result constants;
     * callers pass only non-null strings.
     */
    static QualityCriterion.Result parseQualityResult(String valueStr) {
        QualityCriterion.Result result = null;
        try {
            result = QualityCriterion.Result.valueOf(valueStr);
        } catch (IllegalArgumentException iae) {
            logger.log(Level.SEVERE, "Error parsing QualityCriterium.Result: " + valueStr);
        }
        return result;
    }

    /**
     * Returns an empty list, never null. Missing text fields become empty strings through
     * optString, not null as elsewhere in this class. A JSONException while building one entry is
     * logged and skips only that entry, and elements that are not objects are skipped silently.
     */
    private static List<CategoryInfo> parseCategories(JSONObject json) {
        List<CategoryInfo> categoryList = new ArrayList<CategoryInfo>();
        JSONArray jsonArray = json.optJSONArray("categories");
        if (jsonArray == null) {
            return categoryList;
        }
        JSONObject catInfo;
        for (int i = 0; i < jsonArray.length(); i++) {
            catInfo = jsonArray.optJSONObject(i);
            if (catInfo != null) {
                try {
                    CategoryInfo category = new CategoryInfo(catInfo.optString("category"),
                            catInfo.optString("dateOfIssuance"),
                            JsonHelper.parseDate(catInfo, "fullDateOfIssuance"),
                            catInfo.optString("interpretedDateOfIssuance"),
                            catInfo.optString("dateOfExpiry"),
                            JsonHelper.parseDate(catInfo, "fullDateOfExpiry"),
                            catInfo.optString("interpretedDateOfExpiry")
                    );
                    categoryList.add(category);
                } catch (JSONException e) {
                    logger.log(Level.SEVERE, "Unable to parse date String, skip that entry and continue.");
                }
            }
        }
        return categoryList;
    }

    /**
     * Same pattern as parseQualityResult, for Feature.Result.
     */
    static Feature.Result parseFeatureResult(String valueStr) {
        Feature.Result result = null;
        try {
            result = Feature.Result.valueOf(valueStr);
        } catch (IllegalArgumentException iae) {
            logger.log(Level.SEVERE, "Error parsing Feature.Result: " + valueStr);
        }
        return result;
    }

    /**
     * A flat copy; each field is null when absent.
     */
    static App parseApp(JSONObject json) {
        App app = new App();
        app.setAppVersion(readString(json, "appVersion"));
        app.setCustomerName(readString(json, "customerName"));
        app.setPackageName(readString(json, "packageName"));
        return app;
    }

    private static ConsolidatedValue<ConsolidatedIdentityData.Status> readStatusValue(JSONObject json, String valueName, String sourceTypeName, String sourceName) {
        ConsolidatedIdentityData.Status value = parseStatus(json, valueName);
        return readConsolidatedValue(json, value, sourceTypeName, sourceName);
    }

    /**
     * Same pattern, for QRCodeType.
     */
    static QRCodeType parseQrCodeType(String valueStr) {
        QRCodeType qrCodeType = null;
        try {
            qrCodeType = QRCodeType.valueOf(valueStr);
        } catch (IllegalArgumentException iae) {
            logger.log(Level.SEVERE, "Error parsing QRCodeType: " + valueStr);
        }
        return qrCodeType;
    }

    /**
     * The URL is not read from the JSON. It is a fixed path for each type under the session, with
     * "%sessionId%" replaced and then resolved against the base URL. For sessionId "abc" and
     * VIZ_FRONT the path becomes "Sessions('abc')/vizSession/frontImage/image". sessionId must not
     * be null, because String.replace rejects a null replacement.
     */
    private static Image buildImage(ConnectorConfiguration configuration, JSONObject json, ImageType imageType, String sessionId) {
        String mimeType = readString(json, "mimeType");
        int width = json.optInt("width");
        int height = json.optInt("height");
        URL baseUrl = configuration.getBaseURL();
        String path = "";
        // Each of the six ImageType constants has its own path; the vizImages paths end in an
        // extra "/image" segment.
        switch (imageType) {
            case VIZ_BACK:
                path = "Sessions('%sessionId%')/vizSession/backImage/image";
                break;
            case MRZ:
                path = "Sessions('%sessionId%')/ocrSession/mrzImage/image";
                break;
            case VIZ_FRONT:
                path = "Sessions('%sessionId%')/vizSession/frontImage/image";
                break;
            case VIZ_IMAGE_BACK:
                path = "Sessions('%sessionId%')/vizImages/vizBack/image/image";
                break;
            case VIZ_IMAGE_FRONT:
                path = "Sessions('%sessionId%')/vizImages/vizFront/image/image";
                break;
            case VIZ_IMAGE_CUSTOM:
                path = "Sessions('%sessionId%')/vizImages/vizCustom/image/image";
                break;
        }
        path = path.replace("%" + "sessionId" + "%", sessionId);
        try {
            // URL(URL, String) resolves relatively: with a base ending in "/", the path is
            // appended, and without it the last segment of the base is replaced.
            URL url = new URL(baseUrl, path);
            return new ClientServerImage(configuration, width, height, mimeType, url);
        } catch (MalformedURLException e) {
            logger.log(Level.SEVERE, "We should not be able to reach this point with a bad base URL", e);
        }
        return null;
    }

    static URL buildUrl(URL baseUrl, String original) {
        URL url = null;
        if (original != null) {
            if (original.startsWith("http")) {
                try {
                    url = new URL(original);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            } else if (original.startsWith("/")) {
                try {
                    url = new URL(baseUrl + original.substring(1));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    url = new URL(baseUrl + original);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
        return url;
    }

    /**
     * Follows the same null-on-absent-or-unknown convention as parseAccessVerdict, for
     * AccessControlStatus.ReasonCode.
     */
    private static AccessControlStatus.ReasonCode parseAccessReasonCode(JSONObject json, String fieldname) {
        AccessControlStatus.ReasonCode reasonCode = null;
        if (!json.isNull(fieldname)) {
            String reasonCodeStr = json.optString(fieldname);
            try {
                reasonCode = AccessControlStatus.ReasonCode.valueOf(reasonCodeStr);
            } catch (IllegalArgumentException iae) {
                logger.log(Level.SEVERE, "Error parsing AccessControlStatus.ReasonCode: " + reasonCodeStr);
            }
        }
        return reasonCode;
    }

    /**
     * Selects the server path in buildImage: buildOcrSession uses MRZ, buildVizSession uses
     * VIZ_FRONT and VIZ_BACK, and buildVizImages uses the VIZ_IMAGE constants.
     */
    protected enum ImageType {VIZ_FRONT, VIZ_BACK, MRZ, VIZ_IMAGE_FRONT, VIZ_IMAGE_BACK, VIZ_IMAGE_CUSTOM}

    /**
     * Returns null unless the value and both source strings are present. The source type must
     * match a ConsolidatedValue.SourceType constant; otherwise the key name and value are logged
     * and null is returned. The float argument is always 1.0f.
     */
    private static <T extends Serializable> ConsolidatedValue<T> readConsolidatedValue(JSONObject json, T value, String sourceTypeName, String sourceName) {
        String sourceTypeStr = readString(json, sourceTypeName);
        String sourceNameStr = readString(json, sourceName);
        if (value == null || sourceTypeStr == null || sourceNameStr == null) {
            return null;
        }
        try {
            ConsolidatedValue.Source source = new ConsolidatedValue.Source(ConsolidatedValue.SourceType.valueOf(sourceTypeStr), sourceNameStr);
            return new ConsolidatedValue<T>(value, 1.0f, source);
        } catch (IllegalArgumentException iae) {
            logger.log(Level.SEVERE, "Error parsing ConsolidatedValue.SourceType (\"" + sourceTypeName + "\"): " + sourceTypeStr);
        }
        return null;
    }

    private static ConsolidatedValue<ConsolidatedIdentityData.ApprovalStatus> readApprovalStatusValue(JSONObject json, String valueName, String sourceTypeName, String sourceName) {
        ConsolidatedIdentityData.ApprovalStatus value = parseApprovalStatus(json, valueName);
        return readConsolidatedValue(json, value, sourceTypeName, sourceName);
    }

    /**
     * Unlike parseMrzType, MRZType.valueOf is not guarded here, so an unknown "mrzType" throws
     * IllegalArgumentException. A session is returned only when both the MRZ type and the MRZ text
     * are present, and the MRZ image may be null.
     */
    static OCRSession buildOcrSession(ConnectorConfiguration configuration, String sessionId, JSONObject json) {
        String mrz = readString(json, "mrz");
        String mrzTypeStr = readString(json, "mrzType");
        MRZType mrzType = null;
        if (mrzTypeStr != null) {
            mrzType = MRZType.valueOf(mrzTypeStr);
        }
        JSONObject mrzImageJSON = json.optJSONObject("mrzImage");
        Image mrzImage = null;
        if (mrzImageJSON != null) {
            mrzImage = buildImage(configuration, mrzImageJSON, ImageType.MRZ, sessionId);
        }
        if (mrzType != null && mrz != null) {
            return OCRSession.withMRZ(mrzType, mrz, mrzImage);
        }
        return null;
    }

    /**
     * Assembles a VIZImage from seven optional parts, each null when its key is missing; only the
     * embedded "image" depends on imageType and sessionId.
     */
    static VIZImage buildVizImage(ConnectorConfiguration configuration, String sessionId, JSONObject json, ImageType imageType) {
        String description = readString(json, "description");
        String captureModeStr = readString(json, "captureMode");
        CaptureMode captureMode = null;
        if (captureModeStr != null) {
            captureMode = parseCaptureMode(captureModeStr);
        }
        JSONObject qualityCriteriaJSON = json.optJSONObject("qualityCriteria");
        QualityCriteria qualityCriteria = null;
        if (qualityCriteriaJSON != null) {
            qualityCriteria = parseQualityCriteria(qualityCriteriaJSON);
        }
        JSONObject featuresJSON = json.optJSONObject("features");
        Features features = null;
        if (featuresJSON != null) {
            features = parseFeatures(featuresJSON);
        }
        JSONObject imageJSON = json.optJSONObject("image");
        Image image = null;
        if (imageJSON != null) {
            image = buildImage(configuration, imageJSON, imageType, sessionId);
        }
        JSONObject ocrSessionJSON = json.optJSONObject("ocrSession");
        VIZOCRSession ocrSession = null;
        if (ocrSessionJSON != null) {
            ocrSession = parseVizOcrSession(ocrSessionJSON);
        }
        JSONObject qrCodeSessionJSON = json.optJSONObject("qrCodeSession");
        VIZQRCodeSession qrCodeSession = null;
        if (qrCodeSessionJSON != null) {
            qrCodeSession = parseVizQrCodeSession(qrCodeSessionJSON);
        }
        return new VIZImage(description, captureMode, qualityCriteria, features, image, ocrSession, qrCodeSession);
    }

    /**
     * Same pattern, for CaptureMode.
     */
    static CaptureMode parseCaptureMode(String valueStr) {
        CaptureMode mode = null;
        try {
            mode = CaptureMode.valueOf(valueStr);
        } catch (IllegalArgumentException iae) {
            logger.log(Level.SEVERE, "Error parsing CaptureMode: " + valueStr);
        }
        return mode;
    }

    /**
     * Restores only the verdict and reason for BAC, PACE and EACTA, passing null for all other
     * setter arguments. Each verdict and reason is null when absent or unrecognised.
     */
    private static AccessControlStatus buildAccessControlStatus(JSONObject json) {
        AccessControlStatus status = new AccessControlStatus();
        AccessControlStatus.Verdict bac = parseAccessVerdict(json, "BAC");
        AccessControlStatus.ReasonCode bacReason = parseAccessReasonCode(json, "BACReason");
        status.setBAC(bac, bacReason, null, null);
        AccessControlStatus.Verdict pace = parseAccessVerdict(json, "PACE");
        AccessControlStatus.ReasonCode paceReason = parseAccessReasonCode(json, "PACEReason");
        status.setPACE(pace, paceReason, null, null, null);
        AccessControlStatus.Verdict eacTA = parseAccessVerdict(json, "EACTA");
        AccessControlStatus.ReasonCode eacTAReason = parseAccessReasonCode(json, "EACTAReason");
        status.setEACTA(eacTA, eacTAReason, null);
        return status;
    }

    /**
     * Returns null for a null array, otherwise a new list in array order. Elements for which
     * optString returns the null fallback are skipped.
     */
    private static List<String> parseStringList(JSONArray arr) {
        if (arr == null) {
            return null;
        }
        List<String> strList = new ArrayList<String>();
        String str;
        for (int i = 0; i < arr.length(); i++) {
            str = arr.optString(i, null);
            if (str != null) {
                strList.add(str);
            }
        }
        return strList;
    }
}
