// Stand-in for the platform (absent here): puts mixed left-to-right and right-to-left text into display order.
package kd.bos.print.core.utils;

import java.text.Bidi;

public class PrintTextMultiLangUtil {

    /** Text with right-to-left parts reordered for drawing; other text comes back unchanged. */
    public static String arabicShapingAndBidi(String text, String layoutDirect, boolean reorder) {
        if (text == null || !reorder) {
            return text;
        }
        char[] chars = text.toCharArray();
        if (!Bidi.requiresBidi(chars, 0, chars.length)) {
            return text;
        }
        Bidi bidi = new Bidi(text, "rtl".equalsIgnoreCase(layoutDirect) ? Bidi.DIRECTION_RIGHT_TO_LEFT
            : Bidi.DIRECTION_LEFT_TO_RIGHT);
        int count = bidi.getRunCount();
        byte[] levels = new byte[count];
        String[] runs = new String[count];
        for (int i = 0; i < count; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            String run = text.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
            runs[i] = levels[i] % 2 == 1 ? new StringBuilder(run).reverse().toString() : run;
        }
        Bidi.reorderVisually(levels, 0, runs, 0, count);
        return String.join("", runs);
    }
}
