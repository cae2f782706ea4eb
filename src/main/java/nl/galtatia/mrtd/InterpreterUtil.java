package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.data.Country;
import net.sf.scuba.data.Gender;

import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.Image;

import org.jmrtd.lds.DataGroup;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.icao.ICAOCountry;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

/**
 * Utility class.
 */
public final class InterpreterUtil {
    private static final Logger logger = Logger.getLogger("nl.galtatia");

    public static final String DOCUMENT_CONTENT_INTERPRETED_OUTPUT_FORMAT = "dd.MM.yyyy";
    public static final String DOCUMENT_CONTENT_OUTPUT_FORMAT = "yyyyMMdd";

    /* Utility class, no constructor */
    private InterpreterUtil() {
        // does nothing
    }

    /**
     * Extract a collection of {@link FaceImage} from a {@link FaceInfo} object. Image data is copied
     * just for not having to keep the original around.
     *
     * @param fInfo  the face info object with the encoded face.
     * @param strict whether images should be read in strict mode
     * @return the corresponding face images
     */
    public static List<FaceImage> interpretFaceInfo(FaceInfo fInfo, boolean strict) {
        List<FaceImageInfo> faceInfo = fInfo.getFaceImageInfos();
        // A null or empty image list gives an empty list, not null. An image that fails to read is
        // logged and left out, so the result can hold fewer entries than the input.
        List<FaceImage> result = new ArrayList<>(faceInfo == null ? 0 : faceInfo.size());
        if (faceInfo == null || faceInfo.isEmpty()) {
            logger.info("No face image infos in face info");
            return result;
        }
        if (faceInfo.size() != 1) {
            logger.info("Found " + faceInfo.size() + " face image infos in face info");
        }
        for (FaceImageInfo face : faceInfo) {
            try {
                result.add(interpretFaceImageInfo(face, strict));
            } catch (IOException e) {
                logger.log(Level.WARNING, "Error interpreting face image info", e);
            }
        }
        return result;
    }

    /**
     * Extract {@link FaceImage} from a {@link FaceImageInfo} object. Image data is copied just
     * for not having to keep the original around.
     *
     * @param fInfo  the face info object with the encoded face.
     * @param strict whether image should be read in strict mode
     * @return the corresponding face image
     */
    public static FaceImage interpretFaceImageInfo(FaceImageInfo fInfo, boolean strict) throws IOException {
        DataInputStream dataInputStream = null;
        try {
            // copy image data to avoid letting image get destroyed
            byte[] buffer = new byte[fInfo.getImageLength()];
            dataInputStream = new DataInputStream(fInfo.getImageInputStream());
            dataInputStream.readFully(buffer);
            // The codes index directly into the enum order. A code outside the range throws
            // ArrayIndexOutOfBoundsException, which the caller above does not catch.
            Image.ImageDataType imageDataType = Image.ImageDataType.values()[fInfo.getImageDataType()];
            Image.ImageColorSpace imageColorSpace = Image.ImageColorSpace.values()[fInfo.getColorSpace()];
            FaceImage.SourceType sourceType = FaceImage.SourceType.values()[fInfo.getSourceType()];
            return new FaceImage(
                    fInfo.getWidth(), fInfo.getHeight(),
                    imageDataType, imageColorSpace, sourceType,
                    new ByteArrayInputStream(buffer),
                    strict);
        } finally {
            if (dataInputStream != null) {
                dataInputStream.close();
            }
        }
    }

    /**
     * Interprets an MRZ date of birth into a birth date, expressed as a String.
     *
     * @param date       the MRZ date
     * @param pivotDate  the date used to generate the mrz date
     * @param outputType the requested output format
     * @return the date of birth
     */
    public static String interpretMRZDateOfBirth(String date, Date pivotDate, String outputType) {
        try {
            SimpleDateFormat mrzDateFormat = new SimpleDateFormat("yyMMdd");
            // Two-digit years are read as falling in the hundred years starting at the pivot; the
            // shift below then moves any result after the pivot back a century, so a birth date is
            // never later than the pivot.
            mrzDateFormat.set2DigitYearStart(pivotDate);
            SimpleDateFormat outputDateFormat = new SimpleDateFormat(outputType);
            Date originalDate;
            try {
                originalDate = mrzDateFormat.parse(date);
            } catch (ParseException pe) {
                logger.log(Level.WARNING, "Parse exception in date", pe);
                // An MRZ birth date with unknown day or month fails yyMMdd parsing; the pivot then
                // bounds the result from above, just as it does for a complete date.
                return interpretIncompleteDateWithKnownUpperBound(date, pivotDate, mrzDateFormat, outputDateFormat);
            }
            Date dateOfBirth = shiftBackByCenturies(originalDate, pivotDate);
            return outputDateFormat.format(dateOfBirth);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception", e);
            logger.warning("Returning input date, probably wrong format");
            return date;
        }
    }

    /**
     * Returns an interpreted date according to the rules for MRZ data with incomplete date fields.
     * If the date cannot be parsed the input data is returned; an unsupported format results in an
     * {@link IllegalArgumentException}.
     *
     * @param date       input date
     * @param upperBound upper bound of the result date
     * @param inputDateFormat yyMMdd
     * @param outputDateFormat desired output format
     * @return an interpreted date
     */
    public static String interpretIncompleteDateWithKnownUpperBound(String date, Date upperBound,
            SimpleDateFormat inputDateFormat, SimpleDateFormat outputDateFormat) {
        final String result;

        try {
            // Only "YY<<<<" (year known) and "YYMM<<" (year and month known) are accepted;
            // anything else, including null, throws IllegalArgumentException, which the
            // ParseException handler below does not catch.
            if (date == null || !date.matches("[0-9]{2}<<<<") && !date.matches("[0-9]{4}<<")) {
                throw new IllegalArgumentException("Unsupported incomplete date format");
            }
            final String year = date.substring(0, 2);
            if (date.matches("[0-9]{2}<<<<")) {
                Date firstDayInYear = inputDateFormat.parse(year + "0101");
                Date day = shiftBackByCenturies(firstDayInYear, upperBound);
                // The output format with zeros for the unknown parts, e.g. "85<<<<" with a pivot in
                // 2020 gives "00.00.1985" in dd.MM.yyyy and "19850000" in yyyyMMdd.
                result = new SimpleDateFormat(outputDateFormat.toPattern().replace("MM", "00").replace("dd", "00")).format(day);
            } else if (date.matches("[0-9]{4}<<")) {
                Date firstDayInMonth = inputDateFormat.parse(year + date.substring(2, 4) + "01");
                Date day = shiftBackByCenturies(firstDayInMonth, upperBound);
                // For example "8507<<" with a pivot in 2020 gives "00.07.1985" in dd.MM.yyyy.
                result = new SimpleDateFormat(outputDateFormat.toPattern().replace("dd", "00")).format(day);
            } else {
                throw new IllegalArgumentException("Unsupported incomplete date format");
            }
        } catch (ParseException pe) {
            logger.log(Level.WARNING, "Returning input date, probably wrong format", pe);
            return date;
        }
        return result;
    }

    /**
     * Interprets an MRZ date of expiry into an expiry date, expressed as a String.
     *
     * @param date             the MRZ date
     * @param pivotDate        the date used to generate the mrz date
     * @param dateOfBirth      the holder's date of birth, formatted like "outputType"
     * @param outputType       requested output format
     * @return the date of expiry
     */
    public static String interpretMRZDateOfExpiry(String date, Date pivotDate, String dateOfBirth,
            String outputType) {
        try {
            Calendar cal = Calendar.getInstance();
            Date originalExpiryDate = new SimpleDateFormat("yyMMdd").parse(date);
            SimpleDateFormat outputDateFormat = new SimpleDateFormat(outputType);
            cal.setTime(pivotDate);
            // This calendar result is never read; only the pivot itself sets where two-digit years
            // start.
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 100);
            outputDateFormat.set2DigitYearStart(pivotDate);
            // Formatting and then parsing again puts the year through the output format's
            // two-digit year window when the output format has a two-digit year, such as yyMMdd;
            // four-digit output formats keep the year unchanged.
            Date expiryDateInOutputFormat = outputDateFormat.parse(outputDateFormat.format(originalExpiryDate));
            // the expiry date may not lie before the date of birth; default lower bound is 2000-01-01
            Date lowerBound = new GregorianCalendar(2000, 0, 1).getTime();
            try {
                lowerBound = outputDateFormat.parse(dateOfBirth);
            } catch (ParseException pe) {
                logger.log(Level.FINEST,
                        "Failed to parse date of birth, falling back to lower bound date " + lowerBound, pe);
            }
            // Moves the expiry forward by whole centuries until it is not before the birth date,
            // or 2000-01-01 if that date of birth cannot be parsed in the output format; e.g. a
            // parsed 1925 expiry with birth in 1980 becomes 2025.
            Date expiryDate = shiftForwardByCenturies(expiryDateInOutputFormat, lowerBound);
            return outputDateFormat.format(expiryDate);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception", e);
            logger.warning("Returning input date, probably wrong format");
            return date;
        }
    }

    /**
     * Formats a date with the given date format.
     *
     * @param date       the date
     * @param dateFormat the format to use
     * @param outputType the value returned if formatting fails
     * @return the formatted date
     */
    public static String interpretDate(Date date, DateFormat dateFormat, String outputType) {
        String originalDate;
        try {
            originalDate = dateFormat.format(date);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception", e);
            logger.warning("Returning input date, probably wrong format");
            return outputType;
        }
        return originalDate;
    }

    /**
     * Turns an 8-character ddMMyyyy string into yyyyMMdd, e.g. "31122025" becomes "20251231"; any
     * other length, or null, is returned unchanged with a warning.
     */
    public static String reverseOrderEDLDate(String date) {
        if (date != null && date.length() == 8) {
            String dd = date.substring(0, 2);
            String mm = date.substring(2, 4);
            String yyyy = date.substring(4, 8);
            return yyyy + mm + dd;
        }
        logger.warning("Unexpected date format");
        return date;
    }

    /**
     * Returns the name of an iso3 country code.
     *
     * @param country the iso3 code
     * @return the name
     */
    public static String interpretIssuingCountry(String country) {
        if (country == null) {
            return "";
        }
        // Unknown codes and lookup failures fall back to returning the code itself, so the caller
        // always gets a non-null string; null input gives the empty string.
        Country iCAOCountry = null;
        try {
            iCAOCountry = ICAOCountry.getInstance(country);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unexpected exception", e);
            return country;
        }
        if (iCAOCountry == null) {
            return country;
        }
        String name = iCAOCountry.getName();
        return name != null ? name : country;
    }

    /**
     * Returns the nationality of an iso3 country code, or its name if no nationality is known.
     *
     * @param country the iso3 code
     * @return the nationality
     */
    public static String interpretNationality(String country) {
        if (country == null) {
            return "";
        }
        Country iCAOCountry = null;
        try {
            iCAOCountry = ICAOCountry.getInstance(country);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unexpected exception", e);
            return country;
        }
        if (iCAOCountry == null) {
            return country;
        }
        String nationality = iCAOCountry.getNationality();
        if (nationality != null) {
            return nationality;
        }
        String name = iCAOCountry.getName();
        return name != null ? name : country;
    }

    /**
     * Maps a gender to the document content gender.
     *
     * @param g the gender
     * @return the document content gender
     */
    public static ICAODocumentContent.Gender interpretGender(Gender g) {
        // A null gender makes the switch throw NullPointerException.
        switch (g) {
            case MALE:
                return ICAODocumentContent.Gender.MALE;
            case FEMALE:
                return ICAODocumentContent.Gender.FEMALE;
            case UNSPECIFIED:
                return ICAODocumentContent.Gender.UNSPECIFIED;
            case UNKNOWN:
            default:
                return ICAODocumentContent.Gender.UNKNOWN;
        }
    }

    /**
     * Returns the MRZ data as a single name. Primary identifiers are listed
     * first.
     *
     * @param primaryIdentifier the primary identifier
     * @param secondaryIdentifiers the secondary identifiers
     * @return the name
     */
    public static String interpretICAONameOfHolder(String primaryIdentifier, String secondaryIdentifiers) {
        // A null identifier shows up as the text "null" in the joined name.
        return fromMRZString(primaryIdentifier, true) + ", "
                + fromMRZString(secondaryIdentifiers, true);
    }

    /**
     * Returns the EDL string data as a single name. Primary identifiers are
     * listed first.
     *
     * @param primaryIdentifier the primary identifier
     * @param secondaryIdentifiers the secondary identifiers
     * @return the name
     */
    public static String interpretEDLNameOfHolder(String primaryIdentifier, String secondaryIdentifiers) {
        return primaryIdentifier + ", " + secondaryIdentifiers;
    }

    /**
     * Decodes <, replaces separators (double spaces) by a space or by ", ", and transforms several
     * concurrent spaces to one space.
     *
     * @param data the input data
     * @param keepTrailingComma whether separators become a single space (true) or ", " (false)
     * @return the result
     */
    public static String fromMRZString(final String data, final boolean keepTrailingComma) {
        if (data == null) {
            return null;
        }
        // The order matters: "<" becomes a space first, so "<<" turns into a double space before
        // that separator is replaced; e.g. "SMITH<<JOHN<PAUL" gives "SMITH JOHN PAUL" when true
        // and "SMITH, JOHN PAUL" when false.
        return data.replace("<", " ").trim().replace("  ", keepTrailingComma ? " " : ", ").replaceAll(" +", " ").trim();
    }

    /**
     * Encodes spaces as <, after upper-casing and turning separators (", ") into double spaces.
     *
     * @param data the input data
     * @return the result
     */
    public static String toMRZString(final String data) {
        if (data == null) {
            return null;
        }
        // Upper-cases first, then turns ", " into "  " so each separator becomes "<<"; e.g.
        // "Smith, John" gives "SMITH<<JOHN".
        return data.toUpperCase().replace(", ", "  ").trim().replace(" ", "<");
    }

    /**
     * Entries with a null value are left out; the TreeMap keeps the data group numbers in
     * ascending order.
     */
    public static Map<Integer, byte[]> toDataGroupBytes(Map<Integer, InterpretedBytes<Object>> interpretation) {
        if (interpretation == null) {
            return null;
        }
        Map<Integer, byte[]> dataGroupBytes = new TreeMap<>();
        for (Map.Entry<Integer, InterpretedBytes<Object>> dg : interpretation.entrySet()) {
            int dgNumber = dg.getKey();
            InterpretedBytes<Object> ib = dg.getValue();
            if (ib == null) {
                continue;
            }
            byte[] rawBytes = ib.getRawBytes();
            dataGroupBytes.put(dgNumber, rawBytes);
        }
        return dataGroupBytes;
    }

    /**
     * Interprets a data group contents and attributes the result to the raw bytes.
     *
     * @param dataGroupBytes map of datagroup number to datagroup contents
     * @return a map of datagroup number to interpretation result (and original contents)
     */
    public static Map<Integer, InterpretedBytes<Object>> interpret(Map<Integer, byte[]> dataGroupBytes) {
        Map<Integer, InterpretedBytes<Object>> result = new TreeMap<>();
        // A null map makes this loop throw NullPointerException; unlike toDataGroupBytes, null
        // input is not allowed.
        for (Map.Entry<Integer, byte[]> entry: dataGroupBytes.entrySet()) {
            int dgNumber = entry.getKey();
            byte[] rawBytes = entry.getValue();
            if (rawBytes == null) {
                // Null bytes, and bytes that fail to parse, still get an entry with a null
                // interpreted object, so every key in the input appears in the result.
                result.put(dgNumber, new InterpretedBytes<Object>(rawBytes, null));
            }
            if (rawBytes != null) {
                try {
                    // Throws for data group numbers it does not know; the catch below records such
                    // entries as not interpreted.
                    short fid = LDSFileUtil.lookupFIDByDataGroupNumber(dgNumber);
                    DataGroup dg = (DataGroup) LDSFileUtil.getLDSFile(fid, new ByteArrayInputStream(rawBytes));
                    result.put(dgNumber, new InterpretedBytes<Object>(rawBytes, dg));
                } catch (Exception e) {
                    result.put(dgNumber, new InterpretedBytes<Object>(rawBytes, null));
                    logger.log(Level.WARNING, "Exception during interpretation of data-group", e);
                }
            }
        }
        return result;
    }

    /**
     * Takes whole centuries off until the date is not after the pivot. Callers rely on that order:
     * the result is the latest such date at or before the pivot.
     */
    private static Date shiftBackByCenturies(Date originalDate, Date pivot) {
        Date date = originalDate;
        Calendar cal = Calendar.getInstance();
        while (date.after(pivot)) {
            cal.setTime(date);
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 100);
            date = cal.getTime();
        }
        return date;
    }

    /**
     * Adds whole centuries until the date is not before the lower bound. Each step moves the year
     * by exactly 100, so the loop ends after a finite number of steps.
     */
    private static Date shiftForwardByCenturies(Date originalDate, Date pivot) {
        Date date = originalDate;
        Calendar cal = Calendar.getInstance();
        while (date.before(pivot)) {
            cal.setTime(date);
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 100);
            date = cal.getTime();
        }
        return date;
    }
}
