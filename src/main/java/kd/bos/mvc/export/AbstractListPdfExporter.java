/*
 * Lays out a list as a PDF table that can be split into vertical column bands and paged by rows;
 * subclasses supply the base column widths and the column-based alignment. initParam must run
 * first, since it fills the margins, page rectangle, layout direction and wide type that the
 * width, splitting and writing steps read. splitColumn then records where each new column band
 * starts and, for right-to-left layouts, the X origin of each band. writeTableRows walks the data
 * rows to find page breaks and hands each row range to writeSplitColRows, which prints the header
 * row plus that range once per band, on a new page for each band. The PDF base font is resolved
 * once and reused for the table and the header/footer.
 */
package kd.bos.mvc.export;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.property.DecimalProp;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ctrl.print.io.PrintFontMapper;
import kd.bos.print.core.ctrl.swing.KDFont;
import kd.bos.service.ServiceFactory;

/**
 * Shared base for list exporters; only getRelativeWidths and the Object-based
 * getHorizontalAlignment are left to subclasses.
 */
abstract class AbstractListPdfExporter {
	
	private static final Log log = LogFactory.getLog(AbstractListPdfExporter.class);
	
	private static final String B5 = "b5";
    private static final String VERTICAL = "vertical";
    protected static final String PAGEWIDE = "pagewide";
    private static final String CUSTOMWIDE = "customwide";
    private static final float DEFAULT_FONT_SIZE = 12;
    
    // 打印物理字体
    private BaseFont defaultBaseFont = null;
    
    /**
     * If loading or converting the default font throws, only the cause is logged and
     * defaultBaseFont stays null, so getBaseFont falls through to its built-in font.
     */
    public AbstractListPdfExporter() {
        // 默认打印字体
        try {
            Font kf = KDFont.loadFontFromJAR("思源宋体 CN", Font.PLAIN, DEFAULT_FONT_SIZE);
            defaultBaseFont = PrintFontMapper.createInstance().awtToPdf(kf);
        } catch (Exception e) {
            log.error(e.getCause());
        }
    }

    
    // 物理字体
    private BaseFont baseFont = null;
    /**
     * Set by initParam; splitColumn subtracts marginLeft and marginRight from the page width to
     * get the width one column band may use.
     */
    protected float marginLeft;
    protected float marginRight;
    protected float marginTop;
    protected float marginBottom;
    // 版面内容布局方向
    protected String layoutDirect;
    // 纸张宽高
    protected Rectangle rotatePage;
    // 自定义或按页宽缩放类型
    protected String wideType;
    // 分栏打印的起始列索引
    protected List<Integer> splitColIndex = new ArrayList<>(10);
    // 每次分栏打印打印起始X坐标点
    protected List<Float> startXList = null;
    
    /**
     * Each margin from the setting is multiplied by 10 before lom2Pixel converts it. This must run
     * before splitColumn, createPdfHeaderFooter and writeSplitColRows, which read these fields;
     * splitColumn calls rotatePage.getWidth() and so needs rotatePage set.
     */
    protected final void initParam(PaperSetting setting) {
		marginLeft = GridPdfExporter.lom2Pixel(setting.getMarginLeft() * 10);
		marginRight = GridPdfExporter.lom2Pixel(setting.getMarginRight() * 10);
		marginTop = GridPdfExporter.lom2Pixel(setting.getMarginTop() * 10);
		marginBottom = GridPdfExporter.lom2Pixel(setting.getMarginBottom() * 10);
		layoutDirect = getLayoutDirect();
		rotatePage = getPageRectangle(setting);
		wideType = setting.getWideType();
    }
    
    /**
     * 获取布局方向
     * 
     * @return
     */
    private String getLayoutDirect() {
        // Stays "ltr" when the service lookup or query throws; only the exact value "rtl" switches
        // the other methods to right-to-left handling.
        String layoutDirect = "ltr";
        try {
            // 获取当前表单布局方向
            IInteService inteService = ServiceFactory.getService(IInteService.class);
            layoutDirect = inteService.queryDirectionByLang(RequestContext.get().getLang().toString());
        } catch (Exception e) {
            log.error(e);
        }
        return layoutDirect;
    }

    /**
     * 打印字体
     * 
     * @return
     */
    protected final com.lowagie.text.Font createFont(PaperSetting setting) {
        // The size is truncated to int; under customwide it is scaled by wideProportion percent,
        // e.g. font 12 at 75 gives 9, while at 5 it gives 0.6, truncated to 0, which Math.max
        // raises to 1.
        int fontSize = (int) setting.getListFieldFont();
        if (CUSTOMWIDE.equals(setting.getWideType())) {
            fontSize = (int) (setting.getListFieldFont() * setting.getWideProportion() / 100.0f);
        }
        return createFont(setting.getListFont(), Math.max(fontSize, 1));
    }

    protected final com.lowagie.text.Font createFont(String fontName, int size) {
        return new com.lowagie.text.Font(getBaseFont(fontName), size, com.lowagie.text.Font.NORMAL);
    }

    /**
     * The first non-null result is cached, so later calls return it whatever fontName they pass.
     * The lookup order is: the named font from the JAR, then defaultBaseFont, then the library's
     * STSongStd-Light font.
     */
    protected final BaseFont getBaseFont(String fontName) {
        if (baseFont != null) {
            return baseFont;
        }
        BaseFont bfChinese;
        Font kf;
        // The assignment inside the condition loads only when a name is given; a null load result
        // also falls back to the default font.
        if (fontName != null && (kf = KDFont.loadFontFromJAR(fontName, Font.PLAIN, DEFAULT_FONT_SIZE)) != null) {
            bfChinese = PrintFontMapper.createInstance().awtToPdf(kf);
        } else {
            bfChinese = defaultBaseFont;
        }
        // If this last attempt fails too, null is stored, so the next call retries the whole chain
        // instead of returning a cached value.
        if (bfChinese == null) {
            try {
                bfChinese = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
            } catch (Exception ex) {
                log.warn("列表打印--创建打印字体失败, 将尝试使用字体包创建字体。 --- " + ex.getCause());
            }
        }
        baseFont = bfChinese;
        return baseFont;
    }

    /**
     * Returns the summed width and, except in pagewide mode, appends to splitColIndex the first
     * column of each new band. Example with a printable width of 500 and widths 200, 200, 200,
     * 150: the running width reaches 600 at k=2, so 2 is added and the running width restarts at
     * 200, ending at 350. That gives bands 0–1 and 2–3.
     */
    protected final float splitColumn(float[] relativeWidths) {
        // startXList is created only for rtl, so the writing methods use its non-null state as
        // their right-to-left test.
        if ("rtl".equals(layoutDirect)) {
            startXList = new ArrayList<>(10);
        }
        // 分栏 
        float totalWidth = 0;
        float tempWidth = 0;
        for (int k = 0; k < relativeWidths.length; k++) {
            totalWidth += relativeWidths[k];
            tempWidth += relativeWidths[k];
            // pagewide never splits, because calcRelativeWidths has already scaled every column to
            // the usable width in that mode.
            if (tempWidth > rotatePage.getWidth() - marginLeft - marginRight && !PAGEWIDE.equals(wideType)) {
                splitColIndex.add(k);
                if (startXList != null) {
                    // The band just closed ends at column k-1, so its width excludes column k. Its
                    // X start is the right edge minus that width, which puts the band against the
                    // right margin.
                    float tableWidth = tempWidth - relativeWidths[k];
                    startXList.add(rotatePage.getWidth() - marginRight - tableWidth);
                }
                tempWidth = relativeWidths[k];
            }
        }
        if (startXList != null) {
            // The leftover running width is the last band, so startXList ends with one X per band,
            // that is splitColIndex.size() + 1 entries.
            startXList.add(rotatePage.getWidth() - marginRight - tempWidth);
        }
        return totalWidth;
    }

    /**
     * 创建页眉页脚构造函数
     * 
     * @param pSetting       纸张信息
     * @param customParams   页眉页脚的自定义参数
     * @param formId         页眉页脚的供选择的列表参数
     * @param rotatePage     页面信息（经过旋转后的页面大小，和设定的页面大小可能不同）
     * @return
     */
    protected final PdfHeaderFooter createPdfHeaderFooter(PaperSetting pSetting, Map<String, Object> customParams, String formId, Rectangle rotatePage) {
    	// Uses the same cached base font as the table text. Because it reads layoutDirect,
    	// initParam must have run first.
    	PdfHeaderFooter headerFooter = new PdfHeaderFooter(getBaseFont(pSetting.getListFont()), 16, 12, rotatePage);
        headerFooter.setLayoutDirect(layoutDirect);
        headerFooter.setHeaderText(pSetting.getTitle());
        headerFooter.setFormId(formId);
        headerFooter.setCustomParams(customParams);
        return headerFooter;
    }

    /**
     * 获取纸张大小，并根据设置的方向，旋转纸张
     *
     * @return
     */
    private Rectangle getPageRectangle(PaperSetting pSetting) {
        // A4 unless the paper type is exactly "b5". Any orientation other than "vertical", null
        // included, yields the rotated rectangle with width and height swapped.
        Rectangle pz = PageSize.A4;
        String paperType = pSetting.getPaperType();
        if (B5.equals(paperType)) {
            pz = PageSize.B5;
        }
        Rectangle rotatePage = new Rectangle(pz);
        String orientation = pSetting.getOrentation();
        if (!VERTICAL.equals(orientation)) {
            rotatePage = pz.rotate();
        }
        return rotatePage;
    }

    /**
     * 计算相对宽度
     * 
     * @param columns
     * @param pSetting
     * @param columnWidth
     * @param usableWidth
     * @return
     */
    protected final float[] calcRelativeWidths(List<?> columns, PaperSetting pSetting, Map<String, ?> columnWidth, float usableWidth) {
        // Example: under pagewide, widths 100 and 300 with a usable width of 800 are scaled by 2
        // to 200 and 600 so that they sum to the usable width. Under customwide at 80, each width
        // is multiplied by 0.8. Any other wide type returns the subclass widths unchanged.
        float[] relativeWidths = getRelativeWidths(usableWidth, columns, columnWidth);
        if (PAGEWIDE.equals(pSetting.getWideType())) {
            // 按页宽缩放
            float allRelativeWidths = 0;
            for (float relativeWidth : relativeWidths) {
                allRelativeWidths += relativeWidth;
            }
            float[] newRelativeWidths = new float[relativeWidths.length];
            for (int i = 0; i < relativeWidths.length; i++) {
                newRelativeWidths[i] = relativeWidths[i] * (usableWidth / allRelativeWidths);
            }
            relativeWidths = newRelativeWidths;
        } else if (CUSTOMWIDE.equals(pSetting.getWideType())) {
            // 自定义缩放
            float wideProportion = pSetting.getWideProportion();
            float[] newRelativeWidths = new float[relativeWidths.length];
            for (int i = 0; i < relativeWidths.length; i++) {
                newRelativeWidths[i] = relativeWidths[i] * (wideProportion / 100f);
            }
            relativeWidths = newRelativeWidths;
        }
        return relativeWidths;
    }
    

    /**
     * 反转
     * @param relativeWidths
     */
    protected final void reverseRelativeWidths(float[] relativeWidths) {
        // Swaps in place from both ends toward the middle; an odd-length array keeps its middle
        // entry, e.g. [1,2,3] becomes [3,2,1].
        int left = 0;
        int right = relativeWidths.length - 1;
        while (left < right) {
            float temp = relativeWidths[left];
            relativeWidths[left++] = relativeWidths[right];
            relativeWidths[right--] = temp;
        }
    }

    /**
     * 输出指定范围的表格行
     * @param document
     * @param headerFooter
     * @param tbl
     * @param count   实际输出的行数
     * @param canvas
     */
    protected final void writeTableRows(Document document, PdfHeaderFooter headerFooter, PdfPTable tbl, int count, PdfContentByte canvas) {
    	// Data rows start 35 units below document.top() and one header height lower, because
    	// writeSplitColRows draws row 0 at top plus its height, directly above the data.
    	float top = document.top() - 20.0F - 15.0F - tbl.getRowHeight(0);
        // 表格初始打印行
        int start = 1;
        // A row whose bottom would fall below this line, the bottom margin plus 20, moves to the
        // next page.
        float tableAreaHeight = document.bottomMargin() + 20.0F; 
        // The page total is set before anything is written, so page decorations can show it from
        // the first page.
        headerFooter.setPageNumber(getPageTotal(tbl, count, top, tableAreaHeight, splitColIndex.size()));
        float largeRowHeight = top - tableAreaHeight;
        int pageNumber = 0;
        // 每行Y坐标点
        float yPos = top;
        // Row 0 is the header, so data rows run from 1 to count-1; a count of 1 or less writes
        // nothing.
        for (int i = 1; i < count; i++) {
            if (tbl.getRowHeight(i) > largeRowHeight) {
                // 该行超过1页肯定打印不下，需要将该行设置为占满当前页，其余内容另起页
                tbl.getRow(i).setMaxHeights(largeRowHeight);
                // 如果在start点，直接把Y设置到表格区域底部，以触发分页
                if (start == i) {
                    // yPos is set exactly to the limit, and the break test below is strict, so
                    // this capped row stays on its page alone and the next row triggers the break.
                    yPos = tableAreaHeight;
                } else {
                    yPos -= tbl.getRowHeight(i);
                }
            } else {
                yPos -= tbl.getRowHeight(i);
            }
            if (yPos < tableAreaHeight) {
                // 当前行的y坐标小于可打印的y坐标,那么另起一页
                int stop = i;
                // stop is exclusive, so rows start to i-1 are written and row i opens the next
                // page; yPos already accounts for row i at the top.
                pageNumber = writeSplitColRows(document, tbl, canvas, top, start, stop, pageNumber);
                // i=49的话，会打印到49，然后就在49这里换页面，那下一行就是1开始，这样就不用给start设置+1
                start = stop;
                document.newPage();
                yPos = top - tbl.getRowHeight(i);
                pageNumber += 1;
            }
            // This also runs when a break has just happened at the last row; that row is then the
            // only one written on the new page. A stop of i+2 lies past the last index, so row i
            // is included.
            if (i == count - 1) {
                // 输出最后一页剩余的行
                int stop = i + 2;
                pageNumber = writeSplitColRows(document, tbl, canvas, top, start, stop, pageNumber);
                pageNumber += 1;
            }
        }
    }

    /**
     * 获取总页数
     * @param tbl
     * @param count
     * @param top
     * @param tableAreaHeight
     * @return
     */
    private int getPageTotal(PdfPTable tbl, int count, float top, float tableAreaHeight, float splitColIndexSize) {
        // Repeats the writeTableRows row loop with plain row heights. Each row page counts one
        // page per band (split points + 1), e.g. two row pages with two split points give 2 × 3 =
        // 6.
        int pageTotal = 0;
        // 每行Y坐标点
        float yPos = top;
        for (int i = 1; i < count; i++) {
            yPos -= tbl.getRowHeight(i);
            if (yPos < tableAreaHeight) {
                pageTotal += 1;
                pageTotal += splitColIndexSize;
                yPos = top - tbl.getRowHeight(i);
            }
            if (i == count - 1) {
                pageTotal += 1;
                pageTotal += splitColIndexSize;
            }
        }
        return pageTotal;
    }

    /**
     * 按列分栏写入
     * @param document
     * @param tbl
     * @param canvas
     * @param top
     * @param start
     * @param stop
     * @param pageNumber
     * @return
     */
    protected final int writeSplitColRows(Document document, PdfPTable tbl, PdfContentByte canvas, float top, int start, int stop, int pageNumber) {
    	// 标识是新的一页，重置起始列为0
        int startIndex = 0;
        int endIndex = 0;
        int startXIndex = 0;
        // Each split point closes band [startIndex, endIndex) on its own page. The band after the
        // final split point is written in the last pass without newPage, so the caller's newPage
        // follows it. Example with six columns and splitColIndex [2,4]: the left-to-right ranges
        // are [0,2), [2,4) and [4,6); the right-to-left ranges are [4,6), [2,4) and [0,2), each
        // placed at its startXList entry.
        for (int index = 0; index < splitColIndex.size(); index++) {
            endIndex = splitColIndex.get(index);
            // For rtl the column range is counted from the table's right end, so logical band
            // [startIndex, endIndex) becomes n-endIndex to n-startIndex.
            if (startXList != null) {
                // 写入表头
                tbl.writeSelectedRows(tbl.getNumberOfColumns() - endIndex, tbl.getNumberOfColumns() - startIndex, 0, 1,
                        startXList.get(startXIndex), top + tbl.getRowHeight(0), canvas);

                // 写入数据行
                tbl.writeSelectedRows(tbl.getNumberOfColumns() - endIndex, tbl.getNumberOfColumns() - startIndex, start, stop,
                        startXList.get(startXIndex), top, canvas);
            } else {
                // Row 0 is drawn with its top at top plus its own height, so the header sits
                // directly above the data rows whose top edge is top.
                tbl.writeSelectedRows(startIndex, endIndex, 0, 1, document.leftMargin(), top + tbl.getRowHeight(0), canvas);
                tbl.writeSelectedRows(startIndex, endIndex, start, stop, document.leftMargin(), top, canvas);
            }
            startXIndex += 1;
            document.newPage();
            pageNumber += 1;
            startIndex = endIndex;
            if (index == splitColIndex.size() - 1) {
                if (startXList != null) {
                    tbl.writeSelectedRows(0, tbl.getNumberOfColumns() - endIndex,
                            0, 1, startXList.get(startXIndex), top + tbl.getRowHeight(0), canvas);
                    tbl.writeSelectedRows(0, tbl.getNumberOfColumns() - endIndex,
                            start, stop, startXList.get(startXIndex), top, canvas);
                } else {
                    // An end column of -1 makes writeSelectedRows write through the last column.
                    tbl.writeSelectedRows(startIndex, -1, 0, 1, document.leftMargin(), top + tbl.getRowHeight(0), canvas);
                    tbl.writeSelectedRows(startIndex, -1, start, stop, document.leftMargin(), top, canvas);
                }
                startXIndex += 1;
            }
        }
        // With no split points, every column is written. In ltr, endIndex is still 0, so the range
        // 0 to n covers all columns; in rtl, the single startXList entry places the whole table
        // against the right margin.
        if (splitColIndex.isEmpty()) { // 有可能没有分栏--显示所有列
            if (startXList != null) {
                tbl.writeSelectedRows(startIndex, -1, 0, 1,
                        startXList.get(startXIndex), top + tbl.getRowHeight(0), canvas);
                tbl.writeSelectedRows(startIndex, -1, start, stop,
                        startXList.get(startXIndex), top, canvas);
            } else {
                tbl.writeSelectedRows(0, tbl.getNumberOfColumns() - endIndex,
                        0, 1, document.leftMargin(), top + tbl.getRowHeight(0), canvas);
                tbl.writeSelectedRows(0, tbl.getNumberOfColumns() - endIndex,
                        start, stop, document.leftMargin(), top, canvas);
            }
        }
        // The returned value is the given pageNumber plus one for each split point.
        return pageNumber;
    }
    

    /**
     * Used by createPdfCell for header cells; the subclass decides from its own column object.
     */
    protected abstract int getHorizontalAlignment(Object column, String layoutDirect);

    /**
     * Base widths that calcRelativeWidths then scales according to the wide type.
     */
    protected abstract float[] getRelativeWidths(float usableWidth, List<?> columns, Map<String, ?> columnWidth);

    protected final int getHorizontalAlignment(IDataEntityProperty property, String textAlign, String fieldName, String layoutDirect){
        // Right-to-left overrides textAlign entirely.
        if ("rtl".equals(layoutDirect)) {
            return PdfPCell.ALIGN_RIGHT;
        }
        int hAlignment;
        // textAlign must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (textAlign) {
            case "right":
                hAlignment = PdfPCell.ALIGN_RIGHT;
                break;
            case "left":
                hAlignment = PdfPCell.ALIGN_LEFT;
                break;
            case "center":
                hAlignment = PdfPCell.ALIGN_CENTER;
                break;
            default:
                // For any other textAlign value, decimals align right, the seq and fseq fields are
                // centered, and everything else aligns left.
                if (property instanceof DecimalProp) {
                    hAlignment = PdfPCell.ALIGN_RIGHT;
                } else if ("fseq".equals(fieldName) || "seq".equals(fieldName)) {
                    hAlignment = PdfPCell.ALIGN_CENTER;
                } else {
                    hAlignment = PdfPCell.ALIGN_LEFT;
                }
        }
        return hAlignment;
    }

    /**
     * 列表的表头单元格
     * @param column
     * @return
     */
    protected final PdfPCell createPdfCell(Object column, String layoutDirect){
        PdfPCell pdfCell = new PdfPCell();
        pdfCell.setHorizontalAlignment(getHorizontalAlignment(column, layoutDirect));
        pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        pdfCell.setBackgroundColor(Color.WHITE);
        // NO_BORDER first clears the border flags; each side's width is then set separately to
        // 0.1.
        pdfCell.setBorder(PdfPCell.NO_BORDER);
        pdfCell.setBorderWidthTop((float) 0.100);
        pdfCell.setBorderWidthBottom((float) 0.100);
        pdfCell.setBorderWidthLeft((float) 0.100);
        pdfCell.setBorderWidthRight((float) 0.100);
        return pdfCell;
    }
}
