/*
 * Robolectric tests of StringUtil that cover three cases: a coloured join of a map, whole numbers
 * beyond the int range, and an empty Editable.
 */
package net.velrotor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {
    @Test
    public void colouredJoinColoursValuesAndSkipsNullOnes() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", null);
        Spanned joined = (Spanned) StringUtil.join(map, ", ", ": ", Color.RED);
        // A null value prints as nothing after its key and separator.
        assertEquals("a: 1, b: ", joined.toString());
        ForegroundColorSpan[] spans = joined.getSpans(0, joined.length(), ForegroundColorSpan.class);
        // Only the non-null value gets a span.
        assertEquals(1, spans.length);
        assertEquals(Color.RED, spans[0].getForegroundColor());
        // Index 3 is just past "a: ", so the colour covers the value and not the key.
        assertEquals(3, joined.getSpanStart(spans[0]));
    }

    @Test
    public void wholeNumbersAboveTheIntRangePrintInFull() {
        // 3e9 lies above Integer.MAX_VALUE, which is 2,147,483,647.
        assertEquals("3000000000", StringUtil.formatDouble(3e9));
        assertEquals("3,000,000,000", StringUtil.formatCommaSepratedNumber(3e9));
        assertEquals("3000000000", StringUtil.formatDouble(3e9, 0, false));
    }

    @Test
    public void anEmptyEditableIsEmpty() {
        assertTrue(StringUtil.isEmpty(new SpannableStringBuilder()));
    }
}
