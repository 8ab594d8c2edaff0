/*
 * Builds StuTalk query values as plain strings: slashes in a value are swapped for "@@", and
 * matching operators are added from the public constants as prefixes or suffixes. startsWith
 * escapes its value before appending the wildcard, while the comparison helpers and either join
 * values unchanged through the private concat. Every builder rejects null with the same message,
 * which points to NULL_MATCHING, whereas decode passes null through. The class holds no state, so
 * its methods can be called in any order.
 */
package uk.ac.calvozo.util.ais.core.utils;

/**
 * Utility class for encoding strings per the StuTalk specification.
 * <Note>
 * <ul>
 * <li>The StuTalk specification doesn't contain any reference to null entries. The relevant notes within this class as such
 * should be taken with that in mind.</li>
 * <li>The StuTalk specification isn't explicit as to when a string should be encoded. It's safe to say that application strings
 * should always be unencoded at point of entry to avoid encoded/unencoded duplication issues. Note - strings that are
 * already encoded, such as QG/SG0n references, don't require encoding.</li>
 * <li>BAPI has a different way of encoding values, via the use of robust structs. An example of this is with dates, "/" and "@@"
 * dates are mutually exclusive as far as BAPI is concerned.</li>
 * </ul>
 * </Note>
 *
 */

public final class StuTalkEncodeUtils {

    public static final String SLASH_CHAR = "/";
    public static final String ENCODED_SLASH = "@@";

    /**
     * Used alone by isAny and as the suffix that startsWith appends.
     */
    public static final String ALL_MATCHING = "<GOLD>*";
    public static final String NULL_MATCHING = "<GOLD>NULL";
    public static final String OR_MATCHING = "<GOLD>|";
    public static final String NE_MATCHING = "<GOLD>NE";
    public static final String GE_MATCHING = "<GOLD>GE";
    public static final String G_MATCHING = "<GOLD>G";
    public static final String LE_MATCHING = "<GOLD>LE";
    public static final String L_MATCHING = "<GOLD>L";

    /**
     * Shared by every null check, directing callers to isNull instead of passing null to match a
     * missing value.
     */
    private static final String NULL_ERROR_MESSAGE = "Value cannot be null. Please use NULL_MATCHING instead.";

    private StuTalkEncodeUtils() {
        // Throwing here also blocks reflective construction of this static-only class.
        throw new UnsupportedOperationException("Utility class cannot be instantiated directly.");
    }

    /**
     * Encode only "starts-with" value type.
     * Encode the given field value against starting with comparison matching type.
     *
     * @param value : the value of the field in question.
     * @return string as encoded by StuTalk standards.
     */
    public static String startsWith(final String value) {
        if (value == null) {
            throw new IllegalArgumentException(NULL_ERROR_MESSAGE);
        }

        // Encoding runs before the wildcard is appended, so "AB/C" becomes "AB@@C<GOLD>*"; an
        // empty value gives the same text as isAny().
        return encode(value).concat(ALL_MATCHING);
    }

    /**
     * Encode the given field value against greater than or equal to comparison matching type.
     *
     * @param value : the value of the field in question.
     * @return string as encoded by StuTalk standards.
     */
    public static String greaterThanOrEqualTo(final String value) {
        // The value is prefixed as given, without slash encoding: greaterThanOrEqualTo("10") gives
        // "<GOLD>GE10", and a null value is rejected by concat.
        return concat(GE_MATCHING, value);
    }

    /**
     * Encode the given field value against greater than comparison matching type.
     *
     * @param value : the value of the field in question.
     * @return string as encoded by StuTalk standards.
     */
    public static String greaterThan(final String value) {
        // Same pattern with the shorter marker: greaterThan("10") gives "<GOLD>G10".
        return concat(G_MATCHING, value);
    }

    /**
     * Encode the given field value against less than or equal to comparison matching type.
     *
     * @param value : the value of the field in question.
     * @return string as encoded by StuTalk standards.
     */
    public static String lessThanOrEqualTo(final String value) {
        return concat(LE_MATCHING, value);
    }

    /**
     * Encode the given field value against less than comparison matching type.
     *
     * @param value : the value of the field in question.
     * @return string as encoded by StuTalk standards.
     */
    public static String lessThan(final String value) {
        // lessThan("10") gives "<GOLD>L10"; as with the other comparisons, slashes in the value
        // are left as they are.
        return concat(L_MATCHING, value);
    }

    /**
     * Encode the given field value against not equal to comparison matching type.
     *
     * @param value : the value of the field in question.
     * @return string as encoded by StuTalk standards.
     */
    public static String notEqualTo(final String value) {
        return concat(NE_MATCHING, value);
    }


    /**
     * Encode a string to match a null value.
     *
     * @return string as encoded by StuTalk standards.
     */
    public static String isNull() {
        // Returns the fixed marker; this, not a null argument, is how a missing value is matched.
        return NULL_MATCHING;
    }

    /**
     * Encode the given field value against comparison matching all.
     *
     * @return string as encoded by StuTalk standards.
     */
    public static String isAny() {
        return ALL_MATCHING;
    }

    /**
     * Encode the given field values against the either comparison matching.
     *
     * @param firstValue  : the first value of the field to encode.
     * @param secondValue : the second value of the field to encode.
     * @return string as encoded by StuTalk standards.
     */
    public static String either(final String firstValue, final String secondValue) {
        // The inner concat runs first, so a null firstValue fails before secondValue is checked.
        // either("A", "B") gives "A<GOLD>|B", and neither value is slash-encoded.
        return concat(concat(firstValue, OR_MATCHING), secondValue);
    }

    /**
     * Encode the given field value by replacing every slash with its encoded form.
     *
     * @param value : the value of the field in question.
     * @return string as encoded by StuTalk standards.
     */
    public static String encode(final String value) {
        if (value == null) {
            throw new IllegalArgumentException(NULL_ERROR_MESSAGE);
        }

        // String.replace swaps every literal occurrence rather than matching a regex, so the slash
        // needs no escaping.
        return value.replace(SLASH_CHAR, ENCODED_SLASH);
    }

    /**
     * Utility method to decode a string.
     *
     * @param value : the value to be decoded.
     * @return string as decoded.
     */
    public static String decode(final String value) {
        if (value == null) {
            // Unlike encode, null is returned instead of rejected, so a missing value decodes to
            // null.
            return null;
        }

        // Replacement scans left to right without overlap, so "@@@" decodes to "/@".
        return value.replace(ENCODED_SLASH, SLASH_CHAR);
    }

    /**
     * Both arguments are checked before joining, so every builder that uses this method rejects
     * null with NULL_ERROR_MESSAGE.
     */
    private static String concat(final String value1, final String value2) {
        if (value1 == null || value2 == null) {
            throw new IllegalArgumentException(NULL_ERROR_MESSAGE);
        }

        return value1.concat(value2);
    }

}
