/*
 * Checks the text StuTalkEncodeUtils produces for query conditions, the slash encoding it applies
 * to values, and how it treats null.
 */
package uk.ac.calvozo.util.ais.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.List;
import java.util.function.Function;

import org.junit.Test;

public class StuTalkEncodeUtilsTest {

    @Test
    public void builders_giveStuTalkText() {
        // Only the value is slash-encoded: AB/C becomes AB@@C, and then the <GOLD>* suffix is
        // appended.
        assertEquals("AB@@C<GOLD>*", StuTalkEncodeUtils.startsWith("AB/C"));
        assertEquals("<GOLD>GE10", StuTalkEncodeUtils.greaterThanOrEqualTo("10"));
        assertEquals("<GOLD>G10", StuTalkEncodeUtils.greaterThan("10"));
        assertEquals("<GOLD>LE10", StuTalkEncodeUtils.lessThanOrEqualTo("10"));
        // Unlike startsWith, lessThan leaves the slash in 1/2 unencoded.
        assertEquals("<GOLD>L1/2", StuTalkEncodeUtils.lessThan("1/2"));
        assertEquals("<GOLD>NE10", StuTalkEncodeUtils.notEqualTo("10"));
        assertEquals("<GOLD>NULL", StuTalkEncodeUtils.isNull());
        assertEquals("<GOLD>*", StuTalkEncodeUtils.isAny());
        // either places the marker between the two values instead of in front of them.
        assertEquals("A<GOLD>|B", StuTalkEncodeUtils.either("A", "B"));
    }

    @Test
    public void encodeAndDecode_swapSlashes() {
        assertEquals("a@@b@@c", StuTalkEncodeUtils.encode("a/b/c"));
        assertEquals("a/b/c", StuTalkEncodeUtils.decode("a@@b@@c"));
        // decode passes null through, while the builders checked below reject it.
        assertNull(StuTalkEncodeUtils.decode(null));
    }

    @Test
    public void builders_refuseNull_pointingToNullMatching() {
        // One of each kind (prefix match, plain encode and comparison); all must give the same
        // null message.
        final List<Function<String, String>> builders = List.of(StuTalkEncodeUtils::startsWith, StuTalkEncodeUtils::encode,
                StuTalkEncodeUtils::greaterThan);
        for (final Function<String, String> builder : builders) {
            final IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> builder.apply(null));
            assertEquals("Value cannot be null. Please use NULL_MATCHING instead.", e.getMessage());
        }
    }

}
