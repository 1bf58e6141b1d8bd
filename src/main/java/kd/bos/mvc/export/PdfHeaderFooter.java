/*
 * Draws page decorations for a PDF export as an iText page event. At each page end it writes a
 * header title, then a footer row of printer name, print date and "current/total" page text spread
 * evenly across the width, then, if enabled, a watermark. The caller must set the header text,
 * total page count, form id, layout direction and custom flags before pages are ended, because
 * onEndPage reads them every time it runs. Fonts, the watermark and its drawer are created on the
 * first page and reused afterwards. The footer template is created when the document opens and
 * filled with the page count when it closes.
 */
package kd.bos.mvc.export;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.watermark.WaterMark;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ctrl.print.io.PdfWatermarkDrawer;
import kd.bos.print.core.ctrl.print.util.PdfWaterMarkUtil;
import kd.bos.print.core.utils.PrintTextMultiLangUtil;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class PdfHeaderFooter extends PdfPageEventHelper {

    private static final Log log = LogFactory.getLog(PdfHeaderFooter.class);
    private static final String BOS_FORM_MVC = "bos-form-mvc";
    private String headerText = "";
    private int headerFontSize = 12;
    private int footerFontSize = 12;

    private PdfTemplate footerTmp;
    private BaseFont bf = null;
    private Font fontDetail = null;

    /**
     * Total page count, shown as the second number of the footer page text; it defaults to 1, so
     * the caller must set the real total before pages are ended.
     */
    private int pageNumber = 1;

    private String formId;

    /**
     * Compared only against "rtl", which reverses the footer item order; the value is also passed
     * to the bidi shaping of every drawn string.
     */
    private String layoutDirect = "ltr";

    /**
     * Read for the keys printDateTime, hidePrintUser, hidePrintTime and hidePrintPageNum;
     * setCustomParams replaces the whole map rather than merging into it.
     */
    private Map<String, Object> customParams = new HashMap<>(2);

    private PdfWatermarkDrawer pdfWatermarkDrawer;

    private WaterMark waterMark;

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public PdfHeaderFooter() {

    }

    /**
     * Uses the given base font for all text; the header text stays empty until setHeaderText is
     * called.
     */
    public PdfHeaderFooter(BaseFont bf, int headerFontSize,
        int footerFontSize, Rectangle pageSize) {
        this.bf = bf;
        this.headerFontSize = headerFontSize;
        this.footerFontSize = footerFontSize;
    }

    /**
     * Leaves the base font unset, so onEndPage falls back to the built-in CJK font on the first
     * page.
     */
    public PdfHeaderFooter(String title, int headerFontSize,
        int footerFontSize, Rectangle pageSize) {

        this.headerText = title;
        this.headerFontSize = headerFontSize;
        this.footerFontSize = footerFontSize;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setHeaderText(String text) {
        headerText = text;
    }

    /**
     * set present text font size
     */
    public void setPresentFontSize(int presentFontSize) {
        this.footerFontSize = presentFontSize;
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        // The template is written only in onCloseDocument, once the total page count is known.
        footerTmp = writer.getDirectContent().createTemplate(50.0F, 50.0F);
    }

    /**
     * header or footer print at here
     */
    public void onEndPage(PdfWriter writer, Document document) {
        // The footer font is built once and reused, so a later change to footerFontSize does not
        // reach it. Without a given base font, the built-in CJK font is used.
        try {
            // A failure here is only logged and is not rethrown.
            if (bf == null) {
                bf = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            }
            // present info (include date, page number)
            if (fontDetail == null) {
                fontDetail = new Font(bf, footerFontSize, Font.NORMAL);
            }
        } catch (Exception e) {
            log.error(e);
        }

        //向PDF中写标题
        Font titleFont = new Font(bf, headerFontSize, Font.NORMAL);

        // The title is shaped and reordered for the layout direction before it is measured, so the
        // width used for placement matches the glyphs that are drawn.
        String headerText = PrintTextMultiLangUtil.arabicShapingAndBidi(this.headerText, layoutDirect, true);
        if (!StringUtils.isEmpty(headerText)) {
            float titleLen = bf.getWidthPoint(headerText, headerFontSize);
            float titleHeight = bf.getAscentPoint(headerText, headerFontSize) + bf.getDescentPoint(headerText, headerFontSize);
            // Example: with right() 550, rightMargin() 36 and a 100-point title, x = (550 + 36 -
            // 100) / 2 = 243; y lies half the title height plus 15 points below top().
            ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT,
                new Phrase(headerText, titleFont), (document.rightMargin()
                    + document.right() - titleLen) / 2.0f,
                (document.top() - titleHeight / 2) - 15, 0);
        }

        //获取打印日期
        String date = String.valueOf(this.customParams.get("printDateTime"));
        // If printDateTime is absent, String.valueOf yields "null" and that text is formatted into
        // the date.
        String printDate = String.format(ResManager.loadKDString("打印日期：%s", "PdfHeaderFooter_0", "bos-noteprint", new Object[0]), date);
        String printer = String.format(ResManager.loadKDString("打印人：%s", "PdfHeaderFooter_1", "bos-noteprint", new Object[0]), RequestContext.get().getUserName());
        // This is the page now being ended; the pageNumber field supplies the total.
        int currentPage = writer.getPageNumber(); //获取当前页码
        String pageNum;
        // Simplified Chinese gets the worded form; every other language gets the bare
        // current/total form.
        if (Lang.zh_CN.toString().equals(RequestContext.get().getLang().toString())) {
            pageNum = String.format(ResManager.loadKDString("第 %1$s 页/共 %2$s 页", "PdfHeaderFooter_2", "bos-noteprint", new Object[0]), currentPage, pageNumber);
        } else {
            pageNum = String.format(ResManager.loadKDString("%1$s/%2$s", "PdfHeaderFooter_3", "bos-noteprint", new Object[0]), currentPage, pageNumber);
        }
        // An item is hidden only when the value's string form is exactly "true", so Boolean true
        // and "true" hide it but "TRUE" or "yes" do not.
        boolean hidePrintUser = "true".equals(String.valueOf(this.customParams.getOrDefault("hidePrintUser", "false")));
        boolean hidePrintTime = "true".equals(String.valueOf(this.customParams.getOrDefault("hidePrintTime", "false")));
        boolean hidePrintPageNum = "true".equals(String.valueOf(this.customParams.getOrDefault("hidePrintPageNum", "false")));

        List<String> printTextList = new ArrayList<>(3);
        if (!hidePrintUser) {
            printTextList.add(PrintTextMultiLangUtil.arabicShapingAndBidi(printer, layoutDirect, true));
        }
        if (!hidePrintTime) {
            printTextList.add(PrintTextMultiLangUtil.arabicShapingAndBidi(printDate, layoutDirect, true));
        }
        if (!hidePrintPageNum) {
            printTextList.add(PrintTextMultiLangUtil.arabicShapingAndBidi(pageNum, layoutDirect, true));
        }

        // The items are reversed after shaping, so a right-to-left page lists printer, date and
        // page starting from the right edge.
        if ("rtl".equals(layoutDirect)) {
            Collections.reverse(printTextList);
        }

        List<Float> printTextLenList = new ArrayList<>(3);
        float textLen = 0;
        for (String printText : printTextList) {
            float len = bf.getWidthPoint(printText, footerFontSize);
            printTextLenList.add(len);
            textLen = textLen + len;
        }

        //页脚各项文本均匀分布
        float freeLen = (document.right() + document.rightMargin()) - textLen;
        // The width right() + rightMargin(), minus all text widths, is split into n + 1 equal
        // gaps. Example: with 595 points and items 100, 120 and 60 wide, 315 is free, each gap is
        // 78.75, and the items start at 78.75, 257.5 and 456.25. With every item hidden, nothing
        // is drawn.
        float oneLen = freeLen / (printTextList.size() + 1);
        float startX = oneLen;
        for (int index = 0; index < printTextList.size(); index++) {
            String printText = printTextList.get(index);

            Float printTextLen = printTextLenList.get(index);
            // Every footer item sits on the bottom margin line document.bottom().
            ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT,
                new Phrase(printText, fontDetail), startX, document.bottom(), 0);

            startX = startX + oneLen + printTextLen;
        }
        // The user setting is fetched from the config service on every page end; the license check
        // runs only when that setting does not enable the watermark.
        if (canDrawWaterMark() || PdfWaterMarkUtil.checkIsTempLicense()) {
            if (this.waterMark == null) {
                // Looked up once per instance; a null result skips the watermark on this page, and
                // the lookup is tried again on the next page.
                this.waterMark = PdfWaterMarkUtil.getWaterMark(this.formId);
            }

            if (this.waterMark == null) {
                return;
            }

            if (pdfWatermarkDrawer == null) {
                pdfWatermarkDrawer = new PdfWatermarkDrawer();
            }

            pdfWatermarkDrawer
                .addWaterMark(writer, document, null, waterMark, layoutDirect, RequestContext.get().getLang().toString());
        }
    }

    /**
     * write page number into the footer template
     */
    public void onCloseDocument(PdfWriter writer, Document document) {

        // Writes the total stored through setPageNumber, not the writer's own count, into the
        // template created in onOpenDocument.
        footerTmp.beginText();
        footerTmp.setFontAndSize(bf, footerFontSize);
        footerTmp.showText(String.valueOf(getPageNumber()));
        footerTmp.endText();
        footerTmp.closePath();
    }

    /**
     * A blank setting or an absent key gives false, because String.valueOf(null) is "null".
     */
    private boolean canDrawWaterMark() {
        Map<String, Object> listSetting = loadListSetting();
        Object enableWatermark = listSetting.get("enablewatermark");
        return StringUtils.equals("true", String.valueOf(enableWatermark));
    }

    private Map<String, Object> loadListSetting() {
        String userId = RequestContext.get().getUserId();
        // Example: formId "abc" gives the key "abc_listprintsetting"; the user id must be numeric,
        // or Long.parseLong throws NumberFormatException.
        String key = formId + "_listprintsetting";
        String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
        Map<String, Object> setting = new HashMap<>(16);
        if (StringUtils.isNotBlank(settingData)) {
            setting = SerializationUtils.fromJsonString(settingData, Map.class);
        }
        return setting;
    }

    public void setLayoutDirect(String layoutDirect) {
        this.layoutDirect = layoutDirect;
    }
}
