// Stand-in for the platform (absent here): reads a list column's visibility flags.
package kd.bos.list;

public class ViewCommonUtil {

    /** Visibility bits: 1 PC list, 2 PC lookup, 4 mobile list, 8 mobile lookup. */
    public static boolean getListColumnVisible(boolean isPc, boolean isLookUp, int visible) {
        int bit = (isPc ? 0 : 2) + (isLookUp ? 1 : 0);
        return (visible >> bit & 1) == 1;
    }
}
