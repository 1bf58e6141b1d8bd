// Stand-in for the platform (absent here): draws a watermark's text across a PDF page, under the content.
package kd.bos.print.core.ctrl.print.io;

import java.awt.Color;
import java.io.IOException;
import java.io.UncheckedIOException;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import kd.bos.form.watermark.WaterMark;

public class PdfWatermarkDrawer {

    /** Draws on the given area, or on the whole page when it is null. */
    public void addWaterMark(PdfWriter writer, Document document, Rectangle area, WaterMark waterMark,
        String layoutDirect, String lang) {
        Rectangle page = area != null ? area : document.getPageSize();
        BaseFont font;
        try {
            font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PdfContentByte under = writer.getDirectContentUnder();
        under.saveState();
        under.setColorFill(Color.LIGHT_GRAY);
        under.beginText();
        under.setFontAndSize(font, 40);
        under.showTextAligned(Element.ALIGN_CENTER, waterMark.getText(), (page.getLeft() + page.getRight()) / 2,
            (page.getBottom() + page.getTop()) / 2, 45);
        under.endText();
        under.restoreState();
    }
}
