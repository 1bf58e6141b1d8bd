/*
 * Renders a report grid, given as column definitions plus rows of dynamic objects, into a PDF held
 * in memory and returns the string produced by storing it. export reads user column widths from
 * the "cwg" tree in columnSetting, builds the page from the paper setting, and fills one
 * PdfPTable: header cells from the raw (possibly grouped) columns via createHeadNew, then one cell
 * per flat column per row via createDetailRow and getCellValue. writeToFile then either saves the
 * bytes as an attachment (batch mode) or as a temporary URL. fileName, curFileIndex and batchPrint
 * persist across calls, so setBatchPrint and incrementFileIndex must be called before export for
 * them to affect the name and destination.
 */
package kd.bos.mvc.export;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.IColumn;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.export.IExporter;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.entity.TreeNode;
import kd.bos.mvc.export.entity.TreeNodeUtil;
import kd.bos.print.core.ExecuteService;
import kd.bos.print.core.utils.PrintTextMultiLangUtil;
import kd.bos.svc.util.print.PrintFileUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * PDF导出打印
 **/
public class GridPdfExporter<T extends IBaseColumn> extends AbstractListPdfExporter implements IExporter<T> {
    private static final Log log = LogFactory.getLog(GridPdfExporter.class);

    /**
     * -1 marks "not yet read"; it is declared before PIXEL_PER_LOMETRIC so that it already holds
     * -1 when that constant's initializer calls getCurrentDpi during class loading.
     */
    private static int currentDpi = -1;
    // 每0.1毫米对应的像素数
    private static final float PIXEL_PER_LOMETRIC = getCurrentDpi() / 254f;

    /**
     * Suffix for getFileName; 0 means no suffix, so several batch files from one instance can get
     * distinct names.
     */
    private int curFileIndex = 0;
    private String fileName;
    private boolean batchPrint = false;

    /**
     * Example: with fileName "sales", index 0 gives "sales.pdf" and index 2 gives "sales-2.pdf";
     * fileName is only assigned inside export.
     */
    public String getFileName() {
        if (curFileIndex == 0) {
            return fileName + ".pdf";
        }
        return fileName + "-" + curFileIndex + ".pdf";
    }

    public void incrementFileIndex() {
        this.curFileIndex++;
    }

    /**
     * Selects the branch in writeToFile: attachment storage under getFileName when true, temporary
     * URL otherwise.
     */
    public void setBatchPrint(boolean batchPrint) {
        this.batchPrint = batchPrint;
    }

    /**
     * 获取当前dpi
     */
    public static int getCurrentDpi() {
        // Reads the resolution once and caches it for all later calls and for PIXEL_PER_LOMETRIC.
        if (currentDpi == -1) {
            // Toolkit can throw on a headless server, so any exception falls back to 96 dpi.
            try {
                //获取不到时采用默认分辨率
                currentDpi = (Toolkit.getDefaultToolkit()).getScreenResolution();
            } catch (Exception e) {
                currentDpi = 96;
            }
        }
        return currentDpi;
    }

    /**
     * 0.1毫米单位的宽或高转化成像素
     */
    public static final float lom2Pixel(float lom) {
        // Adds half a pixel but keeps the fraction. At 96 dpi the factor is 96/254 ≈ 0.3780, so
        // 100 (10 mm) gives 37.80 + 0.5 = 38.30.
        return (float) (lom * PIXEL_PER_LOMETRIC + 0.5);
    }

    /**
     * 像素转化成0.1毫米单位的宽或高
     */
    public static final float pixel2Lom(Float pixel) {
        // A null pixel value throws on unboxing. At 96 dpi, 38 px gives 38/0.3780 ≈ 100.54 + 0.5 ≈
        // 101.04.
        return (float) (pixel / PIXEL_PER_LOMETRIC + 0.5);
    }

    /**
     * Same as the full overload with an empty customParams map.
     */
    @Override
    public String export(List<T> columns, DynamicObjectCollection rowDatas, NumberFormatProvider numberFormatProvider,
                         PaperSetting pSetting, Map<String, Object> columnSetting, List<T> rawColumns) {
        return export(columns, rowDatas, numberFormatProvider, pSetting, columnSetting, rawColumns, new HashMap<>(0));
    }

    @Override
    public String export(List<T> columns, DynamicObjectCollection rowDatas, NumberFormatProvider numberFormatProvider,
                         PaperSetting pSetting, Map<String, Object> columnSetting, List<T> rawColumns,
                         Map<String, Object> customParams) {
        // The whole PDF is built in this in-memory buffer and only handed to writeToFile after
        // document.close().
        ByteArrayOutputStream fos = new ByteArrayOutputStream();
        // 表格列宽
        Map<String, Float> columnWidth = getColumnWidth(columnSetting);
        // The page rectangle and margins used to build the Document are instance fields read right
        // after this call with the paper setting, so it must come first.
        initParam(pSetting);
        Document document = new Document(rotatePage, marginLeft, marginRight, marginTop, marginBottom);
        document.getTextRenderingOptions().setGlyphSubstitutionEnabled(false);
        // The writer is bound to the buffer before document.open(), as the PDF library requires.
        PdfWriter writer = PdfWriter.getInstance(document, fos);

        DynamicObjectType dynamicObjectType = rowDatas.getDynamicObjectType();
        // The row type name becomes the base file name used by getFileName for the document title
        // and for batch saving.
        fileName = dynamicObjectType.getName();
        PdfHeaderFooter headerFooter = createPdfHeaderFooter(pSetting, customParams, dynamicObjectType.getName(),
                rotatePage);
        // Registered before open() so the header and footer are drawn on the first page too.
        writer.setPageEvent(headerFooter);
        document.open();

        // Example: a 595-point wide page with 36-point margins on each side leaves 523 points for
        // the table.
        float usableWidth = rotatePage.getWidth() - marginLeft - marginRight;
        float[] relativeWidths = calcRelativeWidths(columns, pSetting, columnWidth, usableWidth);
        float totalWidth = splitColumn(relativeWidths);

        // 添加考虑语言方式参数layoutDirect 是否水平翻转
        if ("rtl".equals(layoutDirect)) {
            Collections.reverse(columns);
            Collections.reverse(rawColumns);
            reverseRelativeWidths(relativeWidths);
        }

        // 创建表格
        PdfPTable tbl = new PdfPTable(relativeWidths);
        tbl.setTotalWidth(totalWidth);

        Font font = createFont(pSetting);
        // 创建表头
        createHeadNew(rawColumns, tbl, usableWidth, columnWidth, font);

        // 创建行
        for (DynamicObject row : rowDatas) {
            // Each row adds exactly one cell per column, so rows fill the table's column count.
            createDetailRow(columns, row, tbl, pSetting, numberFormatProvider, font);
        }
        // The row count passed is the data rows plus one header row.
        writeTableRows(document, headerFooter, tbl, rowDatas.size() + 1, writer.getDirectContent());

        // 计算数据完成清除
        splitColIndex.clear();
        startXList = null;
        String formName = pSetting.getTitle();
        // The title uses getFileName, so it includes any batch index suffix.
        document.addTitle(getFileName());
        document.close();

        // The paper title names the temporary file, and the row type name serves as the form id.
        return writeToFile(fos, formName, dynamicObjectType.getName(), pSetting.getAppId());
    }

    @Override
    protected float[] getRelativeWidths(float usableWidth, List<?> columns, Map<String, ?> columnWidth) {
        // The array is sized to the full list, but only ReportColumn items fill it, so skipped
        // items leave trailing zero widths.
        int length = columns.size();
        float[] relativeWidths = new float[length];
        int index = 0;
        for (Object item : columns) {
            if (!(item instanceof ReportColumn)) {
                continue;
            }
            ReportColumn column = (ReportColumn) item;
            float width;
            // A user-set width takes priority; it is in pixels and converted to points, e.g. 120
            // px gives 90.
            if (columnWidth.containsKey(column.getFieldKey())) {
                //表格里面的单位是px ;打印里面的单位是磅
                //1px=0.75磅
                width = Float.parseFloat(String.valueOf(columnWidth.get(column.getFieldKey()))) * 3.0f / 4.0f;
            } else if (column.getWidth() == null) {
                // A column with no width of its own defaults to 30.
                width = 30.0f;
            } else {
                // The width text is expected to end in a two-character unit such as "px"; "100px"
                // gives 100, with no pixel-to-point conversion on this path.
                String w = column.getWidth().toString();
                //去像素点px
                width = Float.parseFloat(w.substring(0, w.length() - 2));
            }

            // A column as wide as the usable area is halved once, e.g. 600 with 523 usable becomes
            // 300.
            if (width >= usableWidth) {
                width = width / 2;
            }
            relativeWidths[index] = width;
            index++;
        }

        return relativeWidths;
    }

    /**
     * 创建pdf表格行数据
     *
     */
    private void createDetailRow(List<T> columns, DynamicObject rowData, PdfPTable table, PaperSetting setting,
                                 NumberFormatProvider numberFormatProvider, Font font) {
        // Every column is cast to ReportColumn, so another column type here throws
        // ClassCastException.
        for (T column : columns) {
            ReportColumn rptColumn = (ReportColumn) column;
            PdfPCell pdfCell = createPdfCell(rptColumn, layoutDirect);
            // 30 is the floor; both branches below then replace it with the configured line
            // height.
            pdfCell.setMinimumHeight(30.0f);
            // Wrapping lets a cell grow above the line height, while the non-wrapping branch fixes
            // the height so longer text is clipped.
            if (setting.isWrap()) {
                pdfCell.setMinimumHeight(setting.getListLineHeight());
                pdfCell.setNoWrap(false);
            } else {
                pdfCell.setFixedHeight(setting.getListLineHeight());
            }
            ColumnStyle style = rptColumn.getStyle();
            // A font is derived from the first styled column only when the caller passed none, and
            // the reassigned local is reused for the rest of this row.
            if (font == null && style != null) {
                font = createFont(setting.getListFont(), style.getFontSize());
            }
            String text = getCellValue(rptColumn, rowData, numberFormatProvider);

            // The text is shaped and reordered for right-to-left scripts when layoutDirect asks
            // for it.
            Paragraph paragraph = new Paragraph(
                    PrintTextMultiLangUtil.arabicShapingAndBidi(text, layoutDirect, true),
                    font);
            pdfCell.setPhrase(paragraph);
            table.addCell(pdfCell);
        }
    }

    /**
     *  获取单个column水平对齐参数
     *
     */
    @Override
    protected int getHorizontalAlignment(Object column, String layoutDirect) {
        // Anything other than a ReportColumn is left-aligned.
        if (!(column instanceof ReportColumn)) {
            return Element.ALIGN_LEFT;
        }
        ReportColumn reportColumn = (ReportColumn) column;
        ColumnStyle style = reportColumn.getStyle();
        // A column without a style passes "" so the overload falls through to its type-based
        // default.
        return getHorizontalAlignment(reportColumn.getFieldProperty(),
                style != null ? style.getTextAlign() : "",
                reportColumn.getFieldKey(),
                layoutDirect);
    }

    /**
     * textAlign must be non-null because a switch on a null String throws NullPointerException.
     */
    private int getHorizontalAlignment(AbstractReportColumn reportColumn, String textAlign, String layoutDirect) {
        int hAlignment;
        // In right-to-left layout every header cell is right-aligned, whatever its own alignment
        // setting.
        if ("rtl".equals(layoutDirect)) {
            hAlignment = Element.ALIGN_RIGHT;
        } else {
            switch (textAlign) {
                case "right":
                    hAlignment = Element.ALIGN_RIGHT;
                    break;
                case "left":
                    hAlignment = Element.ALIGN_LEFT;
                    break;
                case "center":
                    hAlignment = Element.ALIGN_CENTER;
                    break;
                default:
                    // With no explicit alignment, decimal columns go right, groups centre,
                    // anything else left.
                    if (reportColumn instanceof DecimalReportColumn) {
                        hAlignment = Element.ALIGN_RIGHT;
                    } else if (reportColumn instanceof ReportColumnGroup) {
                        hAlignment = Element.ALIGN_CENTER;
                    } else {
                        hAlignment = Element.ALIGN_LEFT;
                    }
            }
        }

        return hAlignment;
    }

    /**
     * 获取列的单元格值
     *
     * @return 单元格值
     */
    protected String getCellValue(IColumn col, DynamicObject rowData, NumberFormatProvider numberFormatProvider) {
        // Starts as a single space so a column matching no branch below still yields a non-empty
        // cell.
        String result = " ";
        Object value = col.getValue(rowData, numberFormatProvider);
        // A combo value is treated as an item name and replaced by getItemByName's result; the
        // final else branch then turns that into the cell text.
        if (col instanceof ReportColumn && ((ReportColumn) col).getFieldProperty() instanceof ComboProp && value != null) {
            ComboProp combo = (ComboProp) ((ReportColumn) col).getFieldProperty();
            value = combo.getItemByName((String) value);
            result = (String) value;
        }
        if (col instanceof ReportColumn && ((ReportColumn) col).getFieldProperty() instanceof FlexProp) {
            // Flex fields are rendered from the whole row, not from the column value.
            value = FlexValueFormatUtils.getReportDisplayValue(rowData, (FlexProp) ((ReportColumn) col).getFieldProperty());
            result = value == null ? "" : value.toString();
        } else if ("fseq".equals(col.getFieldKey())) {
            result = value == null ? "" : value.toString();
        } else if ((col instanceof ReportColumn) && (((ReportColumn) col).getFieldProperty() instanceof IntegerProp) || ((col instanceof ReportColumn) && (((ReportColumn) col).getFieldProperty() instanceof DecimalProp)) || ((col instanceof ReportColumn) && (((ReportColumn) col).getFieldProperty() instanceof BigIntProp)) || ((col instanceof ReportColumn) && (((ReportColumn) col).getFieldProperty() instanceof AmountProp)) || ((col instanceof ReportColumn) && (((ReportColumn) col).getFieldProperty() instanceof PriceProp))) {
            // Numeric values may arrive as an array; element 1 is used when the column needs
            // formatting, element 0 otherwise.
            if (value instanceof Object[] && ((Object[]) value).length > 0 && ((ReportColumn) col).isNeedFormat()) {
                value = ((Object[]) value)[1];
            } else if (value instanceof Object[] && ((Object[]) value).length > 0) {
                value = ((Object[]) value)[0];
            }
            if (value != null) {
                String str = value.toString();
                //将全角人民币符号替换成半角人民币符号
                StringBuilder strb = new StringBuilder();
                char ch;
                for (int i = 0; i < str.length(); i++) {
                    ch = str.charAt(i);
                    //如果是全角人民币符号
                    if (ch == '\uFFE5') {
                        ch = '\u00A5';
                    }
                    strb.append(ch);
                }
                result = strb.toString();
            } else {
                // A missing numeric value prints as a space, unlike the empty string other
                // branches use.
                result = " ";
            }

        } else if ((col instanceof ReportColumn) && (((ReportColumn) col).getFieldProperty() instanceof DateProp) || (((col instanceof ReportColumn)) && (((ReportColumn) col).getFieldProperty() instanceof DateTimeProp)) || (((col instanceof ReportColumn)) && (((ReportColumn) col).getFieldProperty() instanceof TimeProp))) {
            // For date and time values given as an array, only the first element is printed.
            if (value instanceof Object[]) {
                Object[] val = (Object[]) value;
                result = val[0].toString();
            } else {
                result = value == null ? "" : value.toString();
            }
        } else if (((col instanceof ReportColumn)) && (((ReportColumn) col).getFieldProperty() instanceof BooleanProp)) {
            // Null prints empty, Boolean true prints the localized yes text, and any other value,
            // including false, prints the localized no text.
            result = value == null ? "" : (((value instanceof Boolean) && (Boolean) value) ? ResManager.loadKDString("是", "GridPdfExporter_0",
                    "bos-form-mvc",
                    new Object[0]) : ResManager.loadKDString("否", "GridPdfExporter_1",
                    "bos-form-mvc",
                    new Object[0]));
        } else {
            // Columns of any other property type print the value's toString, or empty for null.
            result = value == null ? "" : value.toString();
        }
        return result;
    }

    private String writeToFile(ByteArrayOutputStream fos, String formName, String formId, String appId) {
        //流转换成文件
        try {
            // flush on a ByteArrayOutputStream does nothing, so the catch only logs.
            fos.flush();
        } catch (IOException e) {
            log.error(e);
        }
        byte[] bytes = fos.toByteArray();
        // Batch output is stored under getFileName, with index suffix; otherwise a temporary URL
        // is created from the form title.
        if (batchPrint) {
            return ExecuteService.getAttachService().savePrtFile(getFileName(), new ByteArrayInputStream(bytes));
        } else {
            return PrintFileUtil.byteToTempUrl(formName + ".pdf", appId, formId, bytes);
        }
    }

    /**
     * 解析列宽设置
     */
    private Map<String, Float> getColumnWidth(Map<String, Object> columnSetting) {
        // Any failure, such as a missing "cwg" entry, an unexpected shape or an unparsable width,
        // is logged and gives an empty map, so every column falls back to its own width.
        try {
            List<Map<String, Object>> widthMap = (List<Map<String, Object>>) columnSetting.get("cwg");
            Map<String, Float> resultWidths = new HashMap<>(16);
            parseColumnWidth(widthMap, resultWidths);
            return resultWidths;
        } catch (Exception e) {
            log.error("解析表格表头宽度出现异常：", e);
            return Collections.emptyMap();
        }
    }

    /**
     * 解析表头宽设置
     *
     */
    private void parseColumnWidth(List<Map<String, Object>> widthMap, Map<String, Float> resultWidths) {
        // Walks the width tree depth-first; only leaves are recorded, keyed by colId, and a later
        // duplicate colId overwrites an earlier one.
        for (Map<String, Object> column : widthMap) {
            // A node with non-null children is treated as a group even when the children are not a
            // List, in which case it is skipped.
            if (column.containsKey("children") && column.get("children") != null) {
                Object value = column.get("children");
                if (value instanceof List) {
                    parseColumnWidth((List) value, resultWidths);
                }
            } else {
                // Example: {colId: "qty", width: "120"} stores qty → 120.0.
                resultWidths.put(column.get("colId").toString(), Float.parseFloat(column.get("width").toString()));
            }
        }
    }

    /**
     * 将分组多级列表单解析，放置在一级
     *
     */
    private void parseColumnGroup(List<AbstractReportColumn> children, List<ReportColumn> results) {
        // Flattens nested groups left to right into visible leaf columns; hidden leaves are
        // dropped, groups are always descended.
        for (AbstractReportColumn child : children) {
            if (child instanceof ReportColumn) {
                if (!((ReportColumn) child).isHide()) {
                    results.add((ReportColumn) child);
                }
            } else if (child instanceof ReportColumnGroup) {
                parseColumnGroup(((ReportColumnGroup) child).getChildren(), results);
            }
        }
    }

    /**
     * 创建表头 - 新方式
     *
     */
    private void createHeadNew(List<T> columns, PdfPTable table, float usableWidth, Map<String, Float> columnWidth, Font font) {
        // A group becomes one outer cell holding a nested table of its caption tree; a plain
        // column becomes a single header cell.
        for (T column : columns) {
            if (column instanceof ReportColumnGroup) {
                // The tree is built with the right-to-left flag so group children follow the
                // reversed column order.
                TreeNode rootTreeNode = TreeNodeUtil.buildTree((ReportColumnGroup) column, true, "rtl".equals(layoutDirect));
                List<TreeNode> treeNodes = TreeNodeUtil.breadthFirst(rootTreeNode);
                if (CollectionUtils.isNotEmpty(treeNodes)) {
                    // 根节点的列跨度
                    int maxColspan = treeNodes.get(0).getColspan();
                    List<ReportColumn> actualColumn = new ArrayList<>(maxColspan);
                    parseColumnGroup(((ReportColumnGroup) column).getChildren(), actualColumn);
                    // Inner table columns come from the visible leaf columns, so its width array
                    // follows the leaves in flattened order.
                    float[] width = getRelativeWidths(usableWidth, actualColumn, columnWidth);
                    PdfPTable innerTable = new PdfPTable(width);
                    for (TreeNode treeNode : treeNodes) {
                        PdfPCell cell = null;
                        Object value = treeNode.getValue();
                        int hAlignment = Element.ALIGN_LEFT;
                        if (value instanceof ReportColumn) {
                            ReportColumn reportColumn = (ReportColumn) value;
                            cell = new PdfPCell(
                                    new Paragraph(PrintTextMultiLangUtil.arabicShapingAndBidi(reportColumn.getCaption().toString(), layoutDirect, true),
                                            font));
                            ColumnStyle style = reportColumn.getStyle();
                            hAlignment = this.getHorizontalAlignment(reportColumn,
                                    style != null ? style.getTextAlign() : "", layoutDirect);
                        } else if (value instanceof ReportColumnGroup) {
                            ReportColumnGroup reportColumnGroup = (ReportColumnGroup) value;
                            cell = new PdfPCell(new Paragraph(PrintTextMultiLangUtil.arabicShapingAndBidi(reportColumnGroup.getCaption().toString(), layoutDirect, true), font));
                            hAlignment = this.getHorizontalAlignment(reportColumnGroup, reportColumnGroup.getTextAlign(), layoutDirect);
                        }
                        // Tree nodes holding neither a column nor a group produce no cell.
                        if (cell == null) {
                            continue;
                        }
                        cell.setHorizontalAlignment(hAlignment);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setColspan(treeNode.getColspan());
                        cell.setRowspan(treeNode.getRowspan());
                        cell.setNoWrap(false);
                        innerTable.addCell(cell);
                    }
                    PdfPCell outCell = new PdfPCell(innerTable);
                    // The nested header table occupies as many main-table columns as the group's
                    // root span.
                    outCell.setColspan(maxColspan);
                    outCell.setRowspan(1);
                    table.addCell(outCell);
                }
            } else if (column instanceof ReportColumn) {
                ReportColumn rptColumn = (ReportColumn) column;
                PdfPCell pdfCell = createPdfCell(rptColumn, layoutDirect);
                pdfCell.setMinimumHeight(30.0f);
                pdfCell.setColspan(1);
                pdfCell.setRowspan(1);
                String title;
                // The sequence column gets the localized sequence caption instead of its own
                // caption.
                if ("fseq".equals(rptColumn.getFieldKey())) {
                    title = PrintTextMultiLangUtil.arabicShapingAndBidi(
                            ResManager.loadKDString("序号", "ListPdfExporter_1", "bos-noteprint", new Object[0]),
                            layoutDirect,
                            true);
                } else {
                    title = PrintTextMultiLangUtil.arabicShapingAndBidi(rptColumn.getCaption().toString(), layoutDirect, true);
                }
                Paragraph paragraph = new Paragraph(title, font);
                pdfCell.setPhrase(paragraph);
                table.addCell(pdfCell);
            }
        }
    }
}
