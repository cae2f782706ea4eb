/*
 * Answers questions about the characters of a string, working on arrays of Unicode code points so
 * that a character outside the basic plane counts once. Strings become code-point arrays through
 * toCodePoints and are then filtered or tested. The tests use the MRZ character set, an ASCII
 * letter set, Character properties, or Unicode blocks and scripts, and codePointsToString turns
 * arrays back into strings. Queries return OptionalBoolean or Optional and give empty for null or
 * empty input instead of a verdict. Script names come from a method found by reflection once in
 * the constructor, and one shared instance comes from create.
 */
package nl.galtatia.logging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class CodePointsQueries {

    final static int spaceCodePoint = ' ';
    private final static int chevronCodePoint = '<';

    /**
     * Both sets are fixed at construction from literal strings, and toCodePointSet returns them as
     * unmodifiable sorted sets.
     */
    private final Set<Integer> mrzCharacters;
    private final Set<Integer> letterCodePoints;

    /**
     * Both fields are set once in the constructor. When no UnicodeScript.of method is found,
     * unicodeScriptOf stays null and unicodeScriptNames always returns empty.
     */
    private final boolean scriptLookupAvailable;
    private final Method unicodeScriptOf;

    CodePointsQueries() {
        mrzCharacters = toCodePointSet("01234567890<ABCDEFGHIJKLMNOPQRSTUVWXYZ").get();
        letterCodePoints = toCodePointSet("ABCDEFGHIJKLMNOPQRSTUVWXYXZabcdefghijklmnopqrstuvwxyz").get();

        Optional<Method> unicodeScriptOfMethod = findUnicodeScriptOf();
        scriptLookupAvailable = unicodeScriptOfMethod.isPresent();
        unicodeScriptOf = scriptLookupAvailable
                ? unicodeScriptOfMethod.get()
                : null;
    }

    public static CodePointsQueries create() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * NFD first splits precomposed letters, so "é" becomes "e" plus U+0301, which lies in the
     * Combining Diacritical Marks block and matches. (?s) lets the wildcards cross newlines, and
     * the pattern is compiled on every call.
     */
    OptionalBoolean hasCombiningMarks(String s) {
        if (s == null) {
            return OptionalBoolean.empty();
        }
        final Pattern pattern = Pattern.compile("(?s).*\\p{InCombiningDiacriticalMarks}.*");
        String actual = Normalizer.normalize(s, Normalizer.Form.NFD);
        boolean matches = pattern.matcher(actual).matches();
        return OptionalBoolean.of(matches);
    }

    /**
     * Returns true at the first '<' and false if there is none. Null or empty arrays give empty.
     */
    OptionalBoolean containsChevron(int[] codePoints) {
        if (codePoints == null) {
            return OptionalBoolean.empty();
        }
        if (codePoints.length == 0) {
            return OptionalBoolean.empty();
        }

        for (int validCodePoint : codePoints) {
            if (validCodePoint == chevronCodePoint) {
                return OptionalBoolean.of(true);
            }
        }
        return OptionalBoolean.of(false);
    }

    /**
     * Uses Character.isWhitespace, so tabs and line breaks count as well as spaces.
     */
    OptionalBoolean containsWhitespace(int[] codePoints) {
        if (codePoints == null) {
            return OptionalBoolean.empty();
        }
        if (codePoints.length == 0) {
            return OptionalBoolean.empty();
        }

        for (int codePoint : codePoints) {
            if (Character.isWhitespace(codePoint)) {
                return OptionalBoolean.of(true);
            }
        }
        return OptionalBoolean.of(false);
    }

    /**
     * Whitespace is always dropped, and chevrons only when ignoreChevrons is set. If every code
     * point is dropped, toIntArray gives empty. For example, " A<B" with ignoreChevrons set yields
     * {A, B}.
     */
    Optional<int[]> filterCodePoints(boolean ignoreChevrons, int... codePoints) {
        if (codePoints == null) {
            return Optional.empty();
        }
        if (codePoints.length == 0) {
            return Optional.empty();
        }
        List<Integer> list = new ArrayList<>();

        for (int codePoint : codePoints) {
            if (ignoreChevrons && codePoint == chevronCodePoint) {
                continue;
            }
            if (Character.isWhitespace(codePoint)) {
                continue;
            }
            list.add(codePoint);
        }

        return toIntArray(list);
    }

    /**
     * A null or empty subject gives empty, and so does a subject that filters down to nothing.
     */
    Optional<String> filterString(boolean ignoreChevrons, String subject) {

        Optional<int[]> codePoints = toCodePoints(subject);
        if (!codePoints.isPresent()) {
            return Optional.empty();
        }
        Optional<int[]> filteredCodePoints = filterCodePoints(ignoreChevrons, codePoints.get());

        if (!filteredCodePoints.isPresent()) {
            return Optional.empty();
        }

        return codePointsToString(filteredCodePoints.get());
    }

    /**
     * Returns false at the first code point outside the set. True needs at least one checked code
     * point, so input of only chevrons with ignoreChevrons set gives false. Whitespace is not
     * skipped here. A null set throws NullPointerException and an empty set throws
     * IllegalArgumentException, but only after the input checks pass.
     */
    OptionalBoolean onlyInSet(int[] codePoints, boolean ignoreChevrons, Set<Integer> acceptedCodePoints) {
        if (codePoints == null) {
            return OptionalBoolean.empty();
        }
        if (codePoints.length == 0) {
            return OptionalBoolean.empty();
        }
        Objects.requireNonNull(acceptedCodePoints, "AcceptedCodePoints should not be null");
        if (acceptedCodePoints.isEmpty()) {
            throw new IllegalArgumentException("AcceptedCodePoints should not be empty");
        }

        boolean hasRelevantCharacters = false;

        for (int codePoint : codePoints) {
            if (ignoreChevrons && codePoint == chevronCodePoint) {
                continue;
            }
            if (!acceptedCodePoints.contains(codePoint)) {
                return OptionalBoolean.of(false);
            }
            hasRelevantCharacters = true;
        }
        return OptionalBoolean.of(hasRelevantCharacters);
    }

    /**
     * Stops at the first code point that Character.isDefined rejects and reports false.
     */
    OptionalBoolean allDefined(int[] codePoints) {
        if (codePoints == null) {
            return OptionalBoolean.empty();
        }
        if (codePoints.length == 0) {
            return OptionalBoolean.empty();
        }

        boolean result = true;
        for (int codePoint : codePoints) {
            if (!Character.isDefined(codePoint)) {
                result = false;
                break;
            }
        }
        return OptionalBoolean.of(result);
    }

    /**
     * Tracks the case of the last letter seen, and non-letters leave it unchanged. For "ab1C2" the
     * last letter is C, giving true. For "Ab" it is b, giving false, and input with no letters
     * gives false.
     */
    OptionalBoolean endsWithUpperCase(int[] codePoints) {
        if (codePoints == null) {
            return OptionalBoolean.empty();
        }
        if (codePoints.length == 0) {
            return OptionalBoolean.empty();
        }

        boolean result = false;
        for (int codePoint : codePoints) {
            if (Character.isLetter(codePoint)) {
                result = Character.isUpperCase(codePoint);
            }
        }
        return OptionalBoolean.of(result);
    }

    /**
     * Chevrons are part of mrzCharacters, so here they are checked against the set rather than
     * skipped.
     */
    OptionalBoolean onlyMrzCharacters(int[] codePoints) {
        return onlyInSet(codePoints, false, mrzCharacters);
    }


    /**
     * Unlike onlyLetters, whitespace is skipped and any Unicode letter or digit passes, not just
     * ASCII. True needs at least one code point that was not skipped.
     */
    OptionalBoolean onlyLettersAndDigits(int[] codePoints, boolean ignoreChevrons) {
        if (codePoints == null) {
            return OptionalBoolean.empty();
        }
        if (codePoints.length == 0) {
            return OptionalBoolean.empty();
        }

        boolean hasRelevantCharacters = false;
        for (int codePoint : codePoints) {
            if (Character.isWhitespace(codePoint)) {
                continue;
            }
            if (ignoreChevrons && codePoint == '<') {
                continue;
            }
            if (!Character.isLetterOrDigit(codePoint)) {
                return OptionalBoolean.of(false);
            }
            hasRelevantCharacters = true;
        }
        return OptionalBoolean.of(hasRelevantCharacters);
    }

    OptionalBoolean onlyLetters(int[] codePoints, boolean ignoreChevrons) {
        return onlyInSet(codePoints, ignoreChevrons, letterCodePoints);
    }

    /**
     * A null or empty subject gives empty. Otherwise the code-point list becomes a primitive
     * array.
     */
    Optional<int[]> toCodePoints(String subject) {
        if (!toCodePointList(subject).isPresent()) {
            return Optional.empty();
        }
        return toIntArray(toCodePointList(subject).get());
    }

    /**
     * Every '<' becomes a space before trimming, so inner fillers stay as spaces: "DOE<<JOHN<<"
     * gives "DOE  JOHN". Input made only of fillers and spaces gives empty.
     */
    Optional<String> stripFiller(String subject) {
        if (subject == null) {
            return Optional.empty();
        }
        String value = subject.replace('<', ' ').trim();
        if (value.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(value);
    }

    /**
     * The TreeSet removes duplicates and orders the code points numerically.
     */
    Optional<Set<Integer>> toCodePointSet(String subject) {
        if (subject == null) {
            return Optional.empty();
        }
        if (subject.isEmpty()) {
            return Optional.empty();
        }

        Set<Integer> set = new TreeSet<>();
        set.addAll(toCodePointList(subject).get());
        return Optional.of(Collections.unmodifiableSet(set));
    }

    Optional<List<Integer>> toCodePointList(String subject) {
        if (subject == null) {
            return Optional.empty();
        }
        if (subject.isEmpty()) {
            return Optional.empty();
        }

        List<Integer> list = new ArrayList<>();
        // codePointAt reads a surrogate pair as one code point, and charCount then steps over both
        // chars. So a 3-char string made of "a" and an emoji gives two entries.
        for (int i = 0; i < subject.length(); ) {
            int codePoint = subject.codePointAt(i);
            list.add(codePoint);
            i += Character.charCount(codePoint);
        }
        return Optional.of(list);
    }

    Optional<int[]> toIntArray(List<Integer> list) {
        if (list == null) {
            return Optional.empty();
        }
        if (list.isEmpty()) {
            return Optional.empty();
        }
        int[] result = new int[list.size()];
        Iterator<Integer> iterator = list.iterator();
        for (int i = 0; i < result.length; i++) {
            result[i] = iterator.next();
        }
        return Optional.of(result);
    }

    /**
     * Undefined code points are skipped. If none remain, the result is empty rather than a
     * zero-length string.
     */
    Optional<String> codePointsToString(int... codePoints) {
        if (codePoints == null) {
            return Optional.empty();
        }
        if (codePoints.length == 0) {
            return Optional.empty();
        }

        StringBuilder sb = new StringBuilder();
        for (int codePoint : codePoints) {
            if (!Character.isDefined(codePoint)) {
                continue;
            }
            sb.append(Character.toChars(codePoint));
        }
        String value = sb.toString();
        if (value.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(value);
    }

    /**
     * Collects distinct block names, sorted by the TreeSet. Undefined code points and those with
     * no block are skipped.
     */
    Optional<String[]> unicodeBlockNames(int[] codePoints) {
        if (codePoints == null) {
            return Optional.empty();
        }
        if (codePoints.length == 0) {
            return Optional.empty();
        }

        Set<String> names = new TreeSet<>();
        for (int codePoint : codePoints) {
            if (!Character.isDefined(codePoint)) {
                continue;
            }

            Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
            if (block == null) {
                continue;
            }
            names.add(block.toString());
        }
        if (names.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(names.toArray(new String[names.size()]));
    }

    /**
     * Works like unicodeBlockNames but through the reflected method. of is static, hence the null
     * receiver passed to invoke.
     */
    Optional<String[]> unicodeScriptNames(int[] codePoints) {
        if (codePoints == null) {
            return Optional.empty();
        }
        if (codePoints.length == 0) {
            return Optional.empty();
        }
        if (!scriptLookupAvailable) {
            return Optional.empty();
        }

        Set<String> names = new TreeSet<>();
        for (int codePoint : codePoints) {
            if (!Character.isDefined(codePoint)) {
                continue;
            }
            try {
                Object unicodeScript = unicodeScriptOf.invoke(null, codePoint);
                if (unicodeScript == null) {
                    continue;
                }
                names.add(unicodeScript.toString());
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                break;
            }
        }
        if (names.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(names.toArray(new String[names.size()]));
    }

    /**
     * Searches the public nested classes of Character for one named UnicodeScript, so the result
     * is empty where no such class exists.
     */
    Optional<Method> findUnicodeScriptOf() {
        return findMethod("UnicodeScript", "of", Character.class.getClasses());
    }

    /**
     * Takes the first class whose simple name matches and returns the first method with the given
     * name on it. A matching class without that method gives empty, and later classes are not
     * checked.
     */
    Optional<Method> findMethod(String className, String methodName, Class<?>[] classes) {
        if (className == null) {
            return Optional.empty();
        }
        if (className.isEmpty()) {
            return Optional.empty();
        }
        if (methodName == null) {
            return Optional.empty();
        }
        if (methodName.isEmpty()) {
            return Optional.empty();
        }
        if (classes == null) {
            return Optional.empty();
        }
        if (classes.length == 0) {
            return Optional.empty();
        }

        for (Class clazz : classes) {
            if (clazz.getSimpleName().equals(className)) {
                return findMethodNamed(methodName, clazz.getMethods());
            }
        }
        return Optional.empty();
    }

    /**
     * Matches by name only, ignoring parameter types, and returns the first match in array order.
     */
    Optional<Method> findMethodNamed(String method, Method[] methods) {
        if (method == null) {
            return Optional.empty();
        }
        if (method.isEmpty()) {
            return Optional.empty();
        }
        if (methods == null) {
            return Optional.empty();
        }
        if (methods.length == 0) {
            return Optional.empty();
        }
        for (Method candidate : methods) {
            if (candidate.getName().equals(method)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the unmodifiable set built in the constructor.
     */
    public Set<Integer> getMRZCharacters() {
        return this.mrzCharacters;
    }

    /**
     * Holder class: the JVM builds the shared instance once, on the first call to create.
     */
    private static class InstanceHolder {
        final static CodePointsQueries INSTANCE = new CodePointsQueries();
    }
}
