// Stand-in for the platform (absent here): finds a print font by name among the fonts installed on this machine.
package kd.bos.print.core.ctrl.swing;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.service.IFontService;
import kd.bos.print.core.service.PrtFont;

public class KDFont {

    /** The font of that family (or of the English name of the registered default font), or null when none is installed. */
    public static Font loadFontFromJAR(String name, int style, float size) {
        List<String> names = new ArrayList<>(2);
        names.add(name);
        IFontService fonts = ExecuteContext.get().getServiceProxy().get(IFontService.class);
        PrtFont def = fonts == null ? null : fonts.getDefaultFont();
        if (def != null && name.equals(def.getName())) {
            names.add(def.getEnName());
        }
        for (String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
            for (String n : names) {
                if (family.equalsIgnoreCase(n)) {
                    return new Font(family, style, 1).deriveFont(size);
                }
            }
        }
        return null;
    }
}
