// Stand-in for the platform (absent here): holds the default font of a print run.
package kd.bos.print.service.provider;

import kd.bos.print.core.service.IFontService;
import kd.bos.print.core.service.PrtFont;

public class FontServiceProvider implements IFontService {
    private PrtFont defaultFont;

    @Override
    public void setDefaultFont(PrtFont font) {
        this.defaultFont = font;
    }

    @Override
    public PrtFont getDefaultFont() {
        return defaultFont;
    }
}
