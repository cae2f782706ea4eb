package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Every field is a boxed type, so null means not measured, unlike false or zero.
 */
@EqualsAndHashCode
@ToString
public class StringCharacteristics implements Serializable {
    /**
     * Changing this id breaks deserialization of previously serialized instances.
     */
    private static final long serialVersionUID = 564960L;
    @Getter
    @Setter
    // Whether the entire string is alphanumeric
    private Boolean allAlphaNummeric;
    @Getter
    @Setter
    // Whether all code points in the string are defined Unicode code points
    private Boolean allDefinedCodePoints;
    @Getter
    @Setter
    // Whether all letter characters are uppercase
    private Boolean allLetterCharactersAreUpperCase;
    @Getter
    @Setter
    // Whether the entire string consists exclusively of MRZ characters.
    // This sequence of MRZ chars does not have to be a valid MRZ.
    private Boolean allMRZ;
    @Getter
    @Setter
    // Whether the raw input exclusively consists of uppercase letters, lowercase letters and ASCII digits.
    private Boolean allUpperLowerCaseAZ;
    @Getter
    @Setter
    // Whether the string contains ASCII characters from all of the ranges A-Z, a-z and 0-9
    private Boolean containsAllASCII;
    @Getter
    @Setter
    // Whether there are Unicode codepoints in the string that are diacritics
    private Boolean containsDiacritics;
    @Getter
    @Setter
    // Whether the raw input contains the MRZ filler character
    private Boolean containsMRZFiller;
    @Getter
    @Setter
    // Whether the raw input contains any whitespace
    private Boolean containsWhitespace;
    /**
     * Counts code points, not chars, so a surrogate pair counts as one.
     */
    @Getter
    @Setter
    // The number of Unicode codepoints in the string.
    private Integer count;
    /**
     * Null or false here lets a reader tell a missing string from an empty one, whose count is
     * zero.
     */
    @Getter
    @Setter
    // Whether the string is not-null.
    // It helps distinguishing between not provided (null)
    // and provided and empty.
    private Boolean present;
    /**
     * The field name starts with a capital, so Lombok generates getUnicodeBlocks and
     * setUnicodeBlocks; renaming it changes serialized and toString output.
     */
    @Getter
    @Setter
    // The unicode blocks and number of codepoints in each block.
    private String UnicodeBlocks;
    @Getter
    @Setter
    // The unicode scripts and number of codepoints in each script.
    private String unicodeScripts;
}
