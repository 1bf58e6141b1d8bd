// Stand-in for the platform (absent here): maps a font to the PDF font made from its installed font file.
package kd.bos.print.core.ctrl.print.io;

import java.awt.Font;

import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

public class PrintFontMapper {
    private static boolean registered;

    public static synchronized PrintFontMapper createInstance() {
        if (!registered) {
            FontFactory.registerDirectories();
            registered = true;
        }
        return new PrintFontMapper();
    }

    /** The embedded PDF font of the same family, or null when no font (file) of it is found. */
    public BaseFont awtToPdf(Font font) {
        return font == null ? null : FontFactory.getFont(font.getFamily(), BaseFont.IDENTITY_H, BaseFont.EMBEDDED).getBaseFont();
    }
}
