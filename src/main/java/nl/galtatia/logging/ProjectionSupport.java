package nl.galtatia.logging;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Level;

import net.sf.scuba.data.Gender;

import nl.galtatia.logging.data.ExceptionLogItem;
import nl.galtatia.logging.data.MRZOCR;
import nl.galtatia.logging.data.StringCharacteristics;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.util.Utils;

import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;

/**
 * Utility methods for characterizing strings, parsing dates and MRZ data.
 */
public class ProjectionSupport {
    public static final String MRZOCR_LINE_SEPARATOR = "\n";

    static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");
    /** Holds a single {@code null}, used for removing nulls from collections of longs. */
    static final Collection<Long> nullLongs;
    /** Holds a single {@code null}, used for removing nulls from collections of strings. */
    static final Collection<String> nullStrings;
    static final Set<FaceImageInfo.EyeColor> eyeColors;
    static final Set<Gender> genders;
    static final Set<Integer> knownCodes;

    static {
        // A single-null collection lets removeAll strip every null element in one call.
        List<Long> longs = new ArrayList<>(1);
        longs.add((Long) null);
        nullLongs = Collections.unmodifiableList(longs);
        List<String> strings = new ArrayList<>(1);
        strings.add((String) null);
        nullStrings = Collections.unmodifiableList(strings);
        // The set holds the listed eye colours only; the capacity hint is derived from the enum
        // size minus the values left out.
        eyeColors = addAllUnmodifiable(new HashSet<>(FaceImageInfo.EyeColor.values().length - 3), new FaceImageInfo.EyeColor[] {
                FaceImageInfo.EyeColor.BLACK,
                FaceImageInfo.EyeColor.BLUE,
                FaceImageInfo.EyeColor.BROWN,
                FaceImageInfo.EyeColor.GRAY,
                FaceImageInfo.EyeColor.GREEN,
                FaceImageInfo.EyeColor.MULTI_COLORED,
                FaceImageInfo.EyeColor.PINK,
        });
        genders = addAllUnmodifiable(new HashSet<>(2), new Gender[] {
                Gender.MALE,
                Gender.FEMALE,
        });
        // A TreeSet sorts the values, so iteration order is ascending regardless of the order
        // listed here.
        knownCodes = Collections.unmodifiableSet(toIntSet(new int[] {
                1,
                2,
                3,
                9,
                4,
                5,
                8,
                7,
                6
        }));
    }

    static Set<Integer> toIntSet(int... values) {
        if (values == null) return Collections.emptySet();
        if (values.length == 0) return Collections.emptySet();
        Set<Integer> result = new TreeSet<>();
        for (int code : values) {
            result.add(code);
        }
        return result;
    }

    private static <T> Set<T> addAllUnmodifiable(Set<T> result, T[] items) {
        Collections.addAll(result, items);
        return Collections.unmodifiableSet(result);
    }

    /** Query execution point using the {@link CodePointsQueries}. */
    private final CodePointsQueries queries;

    ProjectionSupport(CodePointsQueries queries) {
        this.queries = queries;
    }

    /**
     * Returns the lazily created singleton instance of this {@link ProjectionSupport} class.
     *
     * @return A singleton instance.
     */
    public static ProjectionSupport create() {
        return SingletonHolder.instance;
    }

    /**
     * Creates a characterization based on the given string.
     *
     * @param str A string to characterize.
     * @return A structured overview of the characteristics of the string.
     */
    StringCharacteristics characterize(String str) {
        return characterizeInto(str, new StringCharacteristics());
    }

    /**
     * Fills the given character characteristics based on the given string.
     *
     * @param str A string to characterize.
     * @param characteristics Characteristics that will be filled based on the given string.
     * @return A structured overview of the characteristics of the string.
     */
    StringCharacteristics characterizeInto(String str, StringCharacteristics characteristics) {
        Objects.requireNonNull(characteristics, "Provided StringCharacteristics should not be null");
        // Present is set even for null input; all other characteristics stay untouched when the
        // string is null or cannot be converted to code points.
        characteristics.setPresent(!isBlank(str));
        if (str != null) {
            Optional<int[]> code_points = this.queries.toCodePoints(str);
            // When conversion yields nothing, only the presence flag has been filled in.
            if (!code_points.isPresent()) return characteristics;
            int[] cps = code_points.get();
            characteristics.setAllAlphaNummeric(queries.onlyLettersAndDigits(cps, true).toBoolean());
            characteristics.setAllLetterCharactersAreUpperCase(allLettersUpperCase(cps));
            characteristics.setAllMRZ(queries.onlyMrzCharacters(cps).toBoolean());
            characteristics.setAllUpperLowerCaseAZ(queries.onlyLetters(cps, true).toBoolean());
            characteristics.setAllDefinedCodePoints(queries.allDefined(cps).toBoolean());
            characteristics.setContainsMRZFiller(queries.containsChevron(cps).toBoolean());
            characteristics.setContainsWhitespace(queries.containsWhitespace(cps).toBoolean());
            // The count is in UTF-16 chars, not code points, so a supplementary character counts
            // as two.
            characteristics.setCount(str.length());

            // Block and script names are joined with commas; the result is null when no non-empty
            // names are returned.
            characteristics.setUnicodeBlocks(joinStrings(",", queries.unicodeBlockNames(cps).unwrap()).unwrap());
            characteristics.setUnicodeScripts(joinStrings(",", queries.unicodeScriptNames(cps).unwrap()).unwrap());

            characteristics.setContainsAllASCII(canEncodeAscii(str).toBoolean());
            characteristics.setContainsDiacritics(queries.hasCombiningMarks(str).toBoolean());
        }
        return characteristics;
    }

    private static boolean allLettersUpperCase(int[] cps) {
        boolean anyLetter = false;
        for (int cp : cps) {
            if (Character.isLetter(cp)) {
                if (!Character.isUpperCase(cp)) return false;
                anyLetter = true;
            }
        }
        // Input with no letters gives false.
        return anyLetter;
    }

    Optional<ExceptionLogItem> toExceptionLogItem(Throwable throwable, String category, Level level) {
        if (throwable == null) return Optional.empty();
        ExceptionLogItem exceptionLogItem = new ExceptionLogItem();
        exceptionLogItem.setTimestamp(System.currentTimeMillis());
        exceptionLogItem.setCategory(Utils.get().abbreviate(category));
        exceptionLogItem.setMessage(Utils.get().abbreviate(throwable.getMessage()));
        exceptionLogItem.setLevel(level);
        // The stack trace text is limited to 8192 characters.
        exceptionLogItem.setStackTrace(Utils.get().stackTraceToString(throwable, 8192));
        return Optional.of(exceptionLogItem);
    }

    Optional<nl.galtatia.mrtd.model.ExceptionLogItem> toMrtdExceptionLogItem(Throwable throwable, String category, Level level) {
        if (throwable == null) return Optional.empty();
        nl.galtatia.mrtd.model.ExceptionLogItem exceptionLogItem = new nl.galtatia.mrtd.model.ExceptionLogItem();
        exceptionLogItem.setTimestamp(System.currentTimeMillis());
        exceptionLogItem.setCategory(Utils.get().abbreviate(category));
        exceptionLogItem.setMessage(Utils.get().abbreviate(throwable.getMessage()));
        if (level != null) {
            // The level is stored as its abbreviated string form; it stays unset when the level is
            // null.
            exceptionLogItem.setLevel(Utils.get().abbreviate(level.toString()));
        }
        exceptionLogItem.setStackTrace(Utils.get().stackTraceToString(throwable, 8192));
        return Optional.of(exceptionLogItem);
    }

    Optional<Calendar> parseDate(String str) {
        return parseCalendar(str, "yyyyMMdd");
    }

    Optional<Calendar> parseDateTime(String str) {
        return parseCalendar(str, "yyyyMMddHHmmss");
    }

    /**
     * Both the calendar and the format are non-lenient, so out-of-range fields such as month 13
     * fail instead of rolling over. SimpleDateFormat.parse may still accept trailing text after a
     * valid prefix.
     */
    Optional<Calendar> parseCalendar(String str, String pattern) {
        if (str == null) return Optional.empty();
        Calendar calendar = newCalendar();
        calendar.setLenient(false);
        // A new format per call avoids sharing SimpleDateFormat, which is not safe for concurrent
        // use.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        dateFormat.setTimeZone(UTC_ZONE);
        dateFormat.setLenient(false);
        try {
            calendar.setTime(dateFormat.parse(str));
            return Optional.of(calendar);
        } catch (ParseException pe) {
            return Optional.empty();
        }
    }

    /**
     * Parses a year of birth from the given date value in format {@code yyyyMMdd}.
     * Returns the empty optional if the date value cannot be parsed or the year is not after 1880.
     *
     * @param dateOfBirth DoB value in format {@code yyyyMMdd}.
     * @return A birth year obtained from the date or the empty optional.
     */
    public OptionalInt getYearOfBirth(String dateOfBirth) {
        Optional<Calendar> parsed = parseDate(dateOfBirth);
        if (!parsed.isPresent()) return OptionalInt.empty();
        int year = parsed.get().get(Calendar.YEAR);
        // Years of 1880 or earlier are treated as implausible and yield empty.
        if (year > 1880) return OptionalInt.of(year);
        return OptionalInt.empty();
    }

    /**
     * Parses a year of birth from the given date value using the provided parsing pattern.
     * The pattern should use {@code y} for the year, for example {@code yyyy.M},
     * {@code MM/d/yyyy}, or {@code yyyyddMM}.
     * <p>
     * Returns the empty optional if the date value cannot be parsed or the pattern is
     * {@code null} or empty.
     *
     * @param dateOfBirth DoB value in a format as provided in the given {@code pattern}.
     * @param pattern A {@link SimpleDateFormat} pattern.
     * @return A birth year obtained from the date or the empty optional.
     */
    public OptionalInt getYearOfBirth(String dateOfBirth, String pattern) {
        if (isBlank(pattern)) return OptionalInt.empty();
        Optional<Calendar> parsed = parseCalendar(dateOfBirth, pattern);
        if (!parsed.isPresent()) return OptionalInt.empty();
        // Unlike the single-argument overload, no lower bound is applied to the year here.
        return OptionalInt.of(parsed.get().get(Calendar.YEAR));
    }

    /**
     * Extracts a year value from the given {@link Date}.
     *
     * @param date A date.
     * @return {@code null}-safe extracted year.
     */
    public OptionalInt getYearFromDate(Date date) {
        if (date == null) return OptionalInt.empty();
        return OptionalInt.of(yearFromMillis(date.getTime()));
    }

    private int yearFromMillis(long millis) {
        Calendar calendar = newCalendar();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.YEAR);
    }

    Calendar newCalendar() {
        return Calendar.getInstance(UTC_ZONE);
    }

    OptionalBoolean stringsEqual(String str1, String str2) {
        if (str1 == null) return OptionalBoolean.empty();
        if (str2 == null) return OptionalBoolean.empty();
        return OptionalBoolean.of(str1.equals(str2));
    }

    OptionalBoolean canEncodeAscii(String str) {
        if (str == null) return OptionalBoolean.empty();
        // An empty string yields empty rather than true.
        if (str.isEmpty()) return OptionalBoolean.empty();
        // A CharsetEncoder is not safe for concurrent use, so each call creates its own.
        return OptionalBoolean.of(StandardCharsets.US_ASCII.newEncoder().canEncode(str));
    }

    public boolean isNullOrEmpty(byte[] byteArray) {
        return byteArray == null || byteArray.length == 0;
    }

    public boolean isNullOrEmpty(List<String> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Parses the given string containing a birth date value in a format {@code yyyyMMddHHmmss},
     * for example {@code "19981002000000"}, and returns whether this is a valid birth date, so one
     * that lies after 1880.
     * @param dateOfBirth A birth date. For example {@code "19981002000000"}.
     * @return {@code true} if the given date leads to a valid number, {@code false} otherwise.
     */
    boolean isPlausibleBirthDate(String dateOfBirth) {
        Optional<Calendar> optional = parseDateTime(dateOfBirth);
        if (!optional.isPresent()) return false;
        Calendar dob = optional.get();
        int year = dob.get(Calendar.YEAR);
        return year > 1880;
    }

    /**
     * Presents the given argument in a human-readable way.
     *
     * @param value The argument to present.
     * @return A null-safe string representation.
     * @param <T> The type of the argument.
     */
    <T> String toDisplayString(T value) {
        // Null values are shown as "<<NULL>>" so they are distinguishable from an empty string.
        return Objects.toString(value, "<<NULL>>");
    }

    /**
     * Returns an enum name in a null safe way.
     * @param value Enum value.
     * @param <E> Enum type.
     * @return Name if the value is not {@code null} and {@code null} if it is.
     */
    public <E extends Enum<E>> String toName(E value) {
        if (value == null) return null;
        return value.name();
    }

    /**
     * Tests whether the given string is {@code null} or has a length of 0.
     *
     * @param str String to test.
     * @return {@code true} if the given string is {@code null} or its length is 0.
     */
    boolean isBlank(String str) {
        // Only null and length 0 count as blank; whitespace-only strings do not.
        return str == null || str.length() == 0;
    }

    OptionalInt parseIntOptional(String str) {
        int result = 0;
        try {
            result = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(result);
    }

    /**
     * Performs an eleven-test check digit validation on the given string of 8 or 9 digits,
     * the last of which is the check digit.
     *
     * @param str Containing check digit value.
     *
     * @return whether the check digit is valid, or empty if the string is not a number of 8 or 9 characters.
     */
    OptionalBoolean hasValidCheckDigit(String str) {
        if (str == null) return OptionalBoolean.empty();
        String trimmed = str.trim();
        final int length = trimmed.length();
        if (length >= 8 && length <= 9) {
            if (length == 8) {
                // An 8-digit value gets a leading zero so that the weights always line up from the
                // left over nine positions; the zero adds nothing to the sum.
                trimmed = "0" + trimmed;
            }
            // Parsing as an int rejects non-digit input before the digits are read one by one; a
            // leading '+' or '-' would still pass this step.
            OptionalInt optional = parseIntOptional(trimmed);
            if (!optional.isPresent()) {
                return OptionalBoolean.empty();
            }
            int sum = 0;
            for (int i = 0; i < 8; i++)
                sum += Character.getNumericValue(trimmed.charAt(i)) * (9 - i);
            // Weights 9 down to 2 apply to the first eight digits; the check is valid when the
            // weighted sum minus the ninth digit is divisible by 11. Example "123456782":
            // 9+16+21+24+25+24+21+16 = 156, and 156 - 2 = 154 = 14 * 11, so it is valid.
            boolean isValid = (sum - Character.getNumericValue(trimmed.charAt(8))) % 11 == 0;
            return OptionalBoolean.of(isValid);
        }
        return OptionalBoolean.empty();
    }

    Optional<String> joinInts(final int... ints) {
        return joinIntsWith(", ", ints);
    }

    Optional<String> joinIntsWith(String separator, final int... ints) {
        if (ints == null) return Optional.empty();
        if (ints.length == 0) return Optional.empty();
        List<String> list = new ArrayList<>(ints.length);
        for (int i : ints) list.add(Integer.toString(i));
        return joinCollectionWith(separator, list);
    }

    <T> Optional<String> joinCollection(Collection<T> collection) {
        // An empty collection falls through to joinArray, which returns empty for a zero-length
        // array.
        if (collection == null) return Optional.empty();
        return joinObjects(", ", collection.toArray());
    }

    <T> Optional<String> joinCollectionWith(String separator, Collection<T> collection) {
        Objects.requireNonNull(separator, "Separator should not be null");
        if (collection == null) return Optional.empty();
        if (collection.isEmpty()) return Optional.empty();
        return joinObjects(separator, collection.toArray());
    }

    Optional<String> joinObjects(String separator, Object... strings) {
        return joinArray(separator, strings);
    }

    <T> Optional<String> joinArray(String separator, T[] items) {
        Objects.requireNonNull(separator, "Separator should not be null");
        if (items == null) return Optional.empty();
        if (items.length == 0) return Optional.empty();
        // Null items and items whose string form is empty are dropped before joining, so "a",
        // null, "" and "b" give "a, b".
        Optional<List<String>> optional = nonEmptyStrings(items);
        if (!optional.isPresent()) return Optional.empty();
        List<String> nonEmpty = optional.get();
        // A single remaining item is returned without the separator.
        if (nonEmpty.size() == 1) return Optional.ofNullable(nonEmpty.get(0));
        StringBuilder builder = new StringBuilder();
        builder.append(nonEmpty.get(0));
        for (int i = 1; i < nonEmpty.size(); i++) {
            builder.append(separator).append(nonEmpty.get(i));
        }
        return Optional.of(builder.toString());
    }

    Optional<String> joinStrings(String separator, String... strings) {
        return joinArray(separator, strings);
    }

    Optional<List<String>> nonEmptyStrings(Object... objects) {
        if (objects == null) return Optional.empty();
        if (objects.length == 0) return Optional.empty();
        List<String> result = new ArrayList<>();
        for (Object object : objects) {
            if (object == null) continue;
            String str = object.toString();
            if (str == null) continue;
            if (str.isEmpty()) continue;
            result.add(str);
        }
        if (result.isEmpty()) return Optional.empty();
        return Optional.of(result);
    }

    Optional<ExceptionLogItem> toLogItem(nl.galtatia.mrtd.model.ExceptionLogItem item) {
        return copyLogItem(item, new ExceptionLogItem());
    }

    Optional<ExceptionLogItem> copyLogItem(nl.galtatia.mrtd.model.ExceptionLogItem old, ExceptionLogItem result) {
        if (old == null) return Optional.empty();
        if (result == null) return Optional.empty();
        result.setCategory(old.getCategory());
        // An unparseable or null level string results in a null level instead of an exception.
        result.setLevel((Level) parseLevel(old.getLevel()).unwrap());
        result.setMessage(Utils.get().abbreviate(old.getMessage()));
        result.setStackTrace(Utils.get().abbreviate(old.getStackTrace(), 8192));
        result.setTimestamp(old.getTimestamp());
        return Optional.of(result);
    }

    private Optional<Level> parseLevel(String level) {
        if (level == null) return Optional.empty();
        try {
            return Optional.of(Level.parse(level));
        } catch (IllegalArgumentException iae) {
            return Optional.empty();
        }
    }

    Optional<int[]> toIntArray(List<Short> codes) {
        if (codes == null) return Optional.empty();
        if (codes.isEmpty()) return Optional.empty();
        // Duplicates are merged by the set, so the result holds each code once in ascending order.
        Set<Short> toSort = new HashSet<>(codes.size());
        for (Short code : codes) {
            if (code == null) continue;
            toSort.add(code);
        }
        if (toSort.isEmpty()) return Optional.empty();
        return toSortedArray(toSort);
    }

    Optional<int[]> toSortedArray(Set<Short> toSort) {
        int[] result = new int[toSort.size()];
        // Starting at -1 with pre-increment fills the array from index 0.
        int i = -1;
        for (Short short_val : toSort) {
            result[++i] = (int) short_val;
        }
        Arrays.sort(result);
        return Optional.of(result);
    }

    void requireNonNegative(int value, String messageFormat) {
        if (value < 0) {
            String realFormat = messageFormat;
            if (messageFormat == null) {
                // With no format given, only the offending value becomes the message.
                realFormat = "%s";
            }
            throw new IllegalArgumentException(String.format(realFormat, value));
        }
    }

    void addLongs(Collection<Long> sink, long... values) {
        if (sink == null) return;
        if (values == null) return;
        if (values.length == 0) return;
        for (long value : values) {
            sink.add(value);
        }
    }

    long[] toLongArrayWith(long value, long... moreValues) {
        List<Long> values;
        if (moreValues == null) {
            values = new ArrayList<>(1);
        } else {
            values = new ArrayList<>(moreValues.length + 1);
        }
        if (moreValues != null) {
            addLongs(values, moreValues);
        }
        // The single value is appended after the other values, not placed first.
        values.add(value);
        return toLongArray(values);
    }

    long[] toLongArray(Collection<Long> collection) {
        if (collection == null) return new long[0];
        // This removes nulls from the caller's collection in place, so the collection must be
        // mutable; an unmodifiable input throws here.
        collection.removeAll(ProjectionSupport.nullLongs);
        if (collection.isEmpty()) return new long[0];
        long[] result = new long[collection.size()];
        int i = -1;
        for (Long entry : collection) {
            result[++i] = entry; // NOTE: unboxing
        }
        return result;
    }

    String[] toStringArray(Collection<String> collection) {
        if (collection == null) return new String[0];
        // Unlike toLongArray, the input is copied first, so the caller's collection is left
        // unchanged when nulls are removed.
        ArrayList<String> temp = new ArrayList<>(collection);
        temp.removeAll(ProjectionSupport.nullStrings);
        if (temp.isEmpty()) return new String[0];
        String[] result = new String[temp.size()];
        for (int i = 0; i < temp.size(); i++) {
            result[i] = temp.get(i);
        }
        return result;
    }

    Optional<List<Integer>> sortedIntegers(Collection<Integer> codes, List<Integer> list) {
        if (codes == null) return Optional.empty();
        if (codes.isEmpty()) return Optional.empty();
        if (list == null) return Optional.empty();

        for (Integer code : codes) {
            if (code == null) continue;
            list.add(code);
        }
        // The list passed in may already hold elements; those are sorted together with the added
        // codes.
        if (list.isEmpty()) return Optional.empty();
        Collections.sort(list);
        return Optional.of(list);
    }

    SimpleDateFormat newDateTimeFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS zzz");
        dateFormat.setTimeZone(ProjectionSupport.UTC_ZONE);
        return dateFormat;
    }

    OptionalBoolean isIssuerSameAsNationality(MRZInfo mrzInfo) {
        if (mrzInfo == null) return OptionalBoolean.empty();
        // Empty when either the nationality or the issuing state is null.
        return stringsEqual(mrzInfo.getNationality(), mrzInfo.getIssuingState());
    }

    /**
     * Extracts data from an MRZ line separated text and fills the given {@link MRZOCR} object
     * with it. Returns the given object as is (possibly empty) if the given text is
     * {@code null} or empty after trimming.
     *
     * @param mrz MRZ line(s). Lines must be separated by a {@code '\n'} character.
     * @param mrzData An object to fill, or {@code null} to create a new one.
     * @return The filled object, with at least the line count set when the text is not empty.
     */
    public Optional<MRZOCR> from(final String mrz, MRZOCR mrzData) {
        if (mrz == null) return Optional.ofNullable(mrzData);
        final String trimmed = mrz.trim();
        if (trimmed.isEmpty()) return Optional.ofNullable(mrzData);

        if (mrzData == null) mrzData = new MRZOCR();

        // Split the MRZ into lines based on the presence of a newline character
        String[] lines = trimmed.split(MRZOCR_LINE_SEPARATOR);

        mrzData.setMrzLineCount(lines.length);

        final int firstLineLength = lines[0].length();

        boolean allSameLength = true;
        for (String line : lines) {
            // Each iteration overwrites the flag, so the loop relies on breaking at the first
            // mismatch; the line length is set only when every line matches the first.
            allSameLength = line.length() == firstLineLength;
            if (!allSameLength) break;
        }
        if (allSameLength) {
            mrzData.setMrzLineLength(firstLineLength);
        }

        String firstLine = lines[0].trim();
        // A single 30-character line starting with "D1" or "D<" is handled as a driving licence
        // and never reaches the MRTD parser, so only code, issuer and version are filled in.
        if (lines.length == 1 && firstLine.length() == 30 && (firstLine.startsWith("D1") || firstLine.startsWith("D<"))) {
            // European driving licence with only document code, issuer, and version information.
            mrzData.setDocumentType(DocumentType.EU_EDL.name());
            mrzData.setDocumentCode(firstLine.substring(0, 2));
            mrzData.setIssuingStateOrOrganization(firstLine.substring(2, 5));
            mrzData.setDocumentVersion(firstLine.substring(5, 6));
            return Optional.of(mrzData);
        }

        // The untrimmed input is used here, so leading or trailing whitespace other than newlines
        // is passed on to MRZInfo; any parse failure it reports as IllegalArgumentException leaves
        // only the line data set above.
        String mrzStripped = mrz.replace(MRZOCR_LINE_SEPARATOR, "");
        try {
            MRZInfo mrzInfo = new MRZInfo(mrzStripped);
            return fillFromMrz(mrzInfo, mrzData);
        } catch (IllegalArgumentException iae) {
            // Could not parse as an MRTD. Return what was filled so far.
            return Optional.of(mrzData);
        }
    }

    Optional<MRZOCR> fillFromMrz(final MRZInfo mrzInfo, MRZOCR mrzData) {
        mrzData.setDocumentCode(mrzInfo.getDocumentCode());
        // Presence is checked after filtering, so a field that filters down to nothing counts as
        // absent.
        mrzData.setDateOfBirthPresent(!isBlank(queries.filterString(true, mrzInfo.getDateOfBirth()).unwrap()));
        mrzData.setGenderPresent(mrzInfo.getGender() != null);
        mrzData.setIssuingStateOrOrganizationEqualsNationality(isIssuerSameAsNationality(mrzInfo).toBoolean());
        mrzData.setIssuingStateOrOrganization(mrzInfo.getIssuingState());

        mrzData.setDateOfExpiry(mrzInfo.getDateOfExpiry());
        mrzData.setNationalityPresent(!isBlank(queries.filterString(true, mrzInfo.getNationality()).unwrap()));
        mrzData.setOptionalData1Present(!isBlank(queries.filterString(true, mrzInfo.getOptionalData1()).unwrap()));
        mrzData.setOptionalData2Present(!isBlank(queries.filterString(true, mrzInfo.getOptionalData2()).unwrap()));

        String primaryIdentifier = queries.filterString(true, mrzInfo.getPrimaryIdentifier()).unwrap();
        if (isBlank(primaryIdentifier)) {
            mrzData.setPrimaryIdentifierPresent(Boolean.FALSE);
        } else {
            mrzData.setPrimaryIdentifierPresent(Boolean.TRUE);
            mrzData.setPrimaryIdentifierCount(primaryIdentifier.length());
        }
        String secondaryIdentifier = queries.filterString(true, mrzInfo.getSecondaryIdentifier()).unwrap();
        if (isBlank(secondaryIdentifier)) {
            mrzData.setSecondaryIdentifierPresent(Boolean.FALSE);
        } else {
            mrzData.setSecondaryIdentifierPresent(Boolean.TRUE);
            mrzData.setSecondaryIdentifierCount(secondaryIdentifier.length());
        }
        // An MRZ that is parsed from text is marked as coming from OCR, not QR or manual entry.
        mrzData.setQrUsed(Boolean.FALSE);
        mrzData.setManualkeyUsed(Boolean.FALSE);
        mrzData.setOcrUsed(Boolean.TRUE);
        mrzData.setDocumentType(DocumentType.ICAO_MRTD.name());
        return Optional.of(mrzData);
    }

    String padLeft(String s, int length, char fillWith) {
        if (s == null) return null;
        String trimmed = s.trim();
        // Blank input and a length below 1 both yield null rather than an empty string.
        if (trimmed.isEmpty()) return null;
        if (length < 1) return null;
        // Builds a pattern such as "%9s", which right-aligns the trimmed text; spaces are then
        // replaced, including any inside the text itself. A text longer than the length is
        // returned unpadded.
        String formatStr = String.format("%%%ds", length);
        return String.format(formatStr, trimmed).replace(' ', fillWith);
    }

    /**
     * The holder class is initialised on first access to create(), so the instance and its queries
     * are built lazily and only once.
     */
    private static class SingletonHolder {
        /** Created lazily on first access. */
        static final ProjectionSupport instance = new ProjectionSupport(CodePointsQueries.create());
    }
}
