// Stand-in for the platform (absent here): the fonts a print run may use.
package kd.bos.print.core.service;

public interface IFontService {

    void setDefaultFont(PrtFont font);

    PrtFont getDefaultFont();
}
