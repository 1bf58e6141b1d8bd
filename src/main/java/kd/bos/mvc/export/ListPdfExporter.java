/*
 * Renders a list query result as a PDF table in memory, hands the bytes to
 * PrintFileUtil.byteToTempUrl and returns the resulting URL, or an empty string when output is
 * empty or creation fails. createPdf drives the work: it sets each column's visibility, computes
 * relative column widths, reverses columns for right-to-left layout, then adds the header row, one
 * row per data record and an optional summary row. Cell text passes through per-row field
 * permission masking, keyed by the row's main organization, and through desensitization. When the
 * paper setting asks to merge list heads, consecutive rows of the same bill, and of the same
 * parent entry when a sub-entry is also shown, appear as one tall cell: repeated text is blanked
 * and inner borders are removed, and estimated page breaks get their borders and text restored.
 * The entity type and user format object are cached on the instance after first use, so an
 * instance keeps state tied to the entityId it was given.
 */
package kd.bos.mvc.export;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.TimeFormatObject;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.property.BasedataProp;
import kd.bos.export.IExporter;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.list.CheckBoxListColumn;
import kd.bos.list.ComboListColumn;
import kd.bos.list.DateListColumn;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.FlexListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.MergeListColumn;
import kd.bos.list.TimeListColumn;
import kd.bos.list.ViewCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.print.core.utils.PrintTextMultiLangUtil;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.svc.util.print.PrintDesensitive;
import kd.bos.svc.util.print.PrintFileUtil;

/**
 * 列表打印导出pdf
 *
 */
public class ListPdfExporter<T extends IBaseColumn> extends AbstractListPdfExporter implements IExporter <T> {

    private static final Log LOG = LogFactory.getLog(ListPdfExporter.class);

    /**
     * Key read from each flexfield value map to get the text shown for that value.
     */
    private static final String ALIAS = "alias";
    /**
     * Cached screen resolution shared by every instance; -1 means getCurrentDpi has not resolved
     * it yet.
     */
    private static int currentDotsPerInch = -1;

    /**
     * 每0.1毫米对应的像素数
     */
    private static final float CURRENT_PIXEL_PER_LOMETRIC = getCurrentDpi() / 254F;

    /**
     * Set by the two-argument constructor or by the seven-argument export; setColumnsVisible,
     * getMainEntityType and the header/footer builder all read it, so it must be set before
     * createPdf runs.
     */
    private String entityId;
    /**
     * When null, getFieldControlRule returns null and isCanPrint lets every field print.
     */
    private FieldControlRules fieldControlRules;
    /**
     * 脱敏字符
     */
    private static final String REPLACE_CHARS_FOR_ENCRYPTION = "******";

    private static final String CUSTOMWIDE = "customwide";

    /**
     * Single-space placeholder used for missing values and blank cells, so cell text is never
     * null.
     */
    private static final String EMPTY_LINE = " ";

    /**
     * Loaded lazily by getFormatObject for the current user and kept for the life of this
     * instance.
     */
    private FormatObject formatObject;

    // 主实体对象，用来获取实体动态属性缓存
    private MainEntityType mainEntityType = null;


    /**
     * Leaves entityId and fieldControlRules null; the seven-argument export fills them before
     * building the PDF.
     */
    public ListPdfExporter() {

    }

    /**
     * Presets the permission rules and entity id so that the four-argument export, which sets
     * neither, can use them.
     */
    public ListPdfExporter(FieldControlRules fieldControlRules, String entityId) {
        this.fieldControlRules = fieldControlRules;
        this.entityId = entityId;
    }

    /**
     * 获取屏幕DPI，获取失败时默认为96
     *
     */
    public static int getCurrentDpi() {
        // Resolves the value once; later calls return the cached number.
        if (currentDotsPerInch == -1) {
            try {
                // In a headless JVM the AWT toolkit throws here, so the catch falls back to 96
                // dpi.
                currentDotsPerInch = Toolkit.getDefaultToolkit().getScreenResolution();
            } catch (Exception e) {
                currentDotsPerInch = 96;
            }
        }
        return currentDotsPerInch;
    }

    /**
     * 像素转0.1毫米
     */
    public static final float pixel2Lom(Float pixel) {
        // Example: at 96 dpi, 100 px gives 100 / 0.3780 + 0.5 ≈ 265.1. The result stays a float,
        // so the 0.5 is added but not rounded away.
        return (float) (pixel / CURRENT_PIXEL_PER_LOMETRIC + 0.5);
    }

    /**
     * Converts tenths of a millimetre to pixels with the same per-dpi factor as pixel2Lom, adding
     * 0.5 instead of rounding.
     */
    public static final float lom2Pixel(float lom) {
        // Example: at 96 dpi, 1000 units of 0.1 mm give 1000 × 0.3780 + 0.5 ≈ 378.5.
        return (float) (lom * CURRENT_PIXEL_PER_LOMETRIC + 0.5);
    }

    /**
     * Export that relies on the entityId and rules already stored on the instance; the file is
     * registered with null app and entity ids, and any PDF or I/O error is logged and yields an
     * empty string.
     */
    public String export(List<IListColumn> columns,
                         QueryResult queryReslt,
                         Map<String, Object> columnSetting,
                         PaperSetting info) {
        // 生成的pdf的URL
        String tempUrl = "";
        try {
            // An empty custom-parameter map is handed to the header/footer builder, since this
            // overload takes none.
            ByteArrayOutputStream fos = createPdf(columns, queryReslt, columnSetting, info,new HashMap<String,Object>(0));
            byte[] pdfByte = fos.toByteArray();
            // A zero-length buffer skips the upload, so the caller receives the empty string.
            if (pdfByte.length > 0) {
                tempUrl = PrintFileUtil.byteToTempUrl(info.getTitle() + ".pdf", null, null, pdfByte);
            } else {
                LOG.debug("列表打印--生成了空PDF");
            }
        } catch (IOException | DocumentException e) {
            LOG.error("列表打印--生成pdf失败：" + e);
        }
        return tempUrl;
    }

    /**
     * Stores the rules, then resolves entityId through PrintServiceHelper.getRealBillFormId so
     * metadata lookups use the real bill form; the upload call still passes the entityId argument
     * as received.
     */
    public String export(FieldControlRules fieldControlRules,
                         String entityId,
                         List<IListColumn> columns,
                         QueryResult queryReslt,
                         Map<String, Object> columnSetting,
                         PaperSetting info,
                         Map<String, Object> customParams) {

        this.fieldControlRules = fieldControlRules;
        // getMainEntityType caches its result, so on a reused instance the first resolved entity
        // type stays in use even if this value changes.
        this.entityId = PrintServiceHelper.getRealBillFormId(entityId);

        // 生成的pdf的URL
        String tempUrl = "";

        try {
            ByteArrayOutputStream fos = createPdf( columns, queryReslt, columnSetting, info, customParams);
            byte[] pdfByte = fos.toByteArray();
            if (pdfByte.length > 0) {
                tempUrl = PrintFileUtil.byteToTempUrl(info.getTitle() + ".pdf", info.getAppId(), entityId, pdfByte);
            } else {
                LOG.debug("列表打印--生成了空PDF");
            }
        } catch (IOException | DocumentException e) {
            LOG.error("列表打印--生成pdf失败：" + e);
        }
        return tempUrl;
    }

    /**
     * Convenience overload that delegates with an empty custom-parameter map.
     */
    public String export(FieldControlRules fieldControlRules, String entityId,
                         List<IListColumn> columns, QueryResult queryReslt,
                         Map<String, Object> columnSetting, PaperSetting info) {
        return export(fieldControlRules,entityId,columns,queryReslt,columnSetting,info,new HashMap<String, Object>(0));
    }

    /**
     * 判断列是否展示
     * @param entityType 实体元数据对象
     * @param userConfigColumnSettings 个性化设置中用户自定义的列设置
     * @param listColumn 目标列对象
     * @return 是否展示
     */
    private boolean isListColumnVisible(EntityType entityType, Map<String, Boolean> userConfigColumnSettings,
            IListColumn listColumn) {
        // A null column leaves the key null and the visible value 0, so only a user setting for a
        // null key could make it visible.
        String listFieldKey = null;
        int visibleValue = 0;
        if (listColumn != null) {
            listFieldKey = listColumn.getListFieldKey();
            visibleValue = listColumn.getVisible();
        }

        //用户自定义设置优先。
        Boolean configColumnVisible = userConfigColumnSettings != null ? userConfigColumnSettings.get(listFieldKey) : null;
        // A user setting for this key decides alone in both directions: an explicit false hides a
        // column the metadata would show, and true shows one it would hide.
        if(configColumnVisible != null){
            return configColumnVisible;
        }

        // 根据Visible设置判断
        boolean listColumnVisible =  ViewCommonUtil.getListColumnVisible(true,false,visibleValue);
        // ViewCommonUtil judges the column's visible value with the fixed flags true and false; a
        // false answer hides the column without consulting entity metadata.
        if (!listColumnVisible) {
            return false;
        }

        boolean listColumnHidden = false;
        if (listColumn != null) {
            // A column that passes the visible check can still hide itself based on the entity
            // type.
            listColumnHidden = listColumn.isListColumnHidden(entityType,true, false);
        }
        // 根据isListColumnHidden结果判断
        return !listColumnHidden;
    }


    /**
     * 生成PDF
     *
     * @param columns       列对象集合
     * @param queryReslt    数据
     * @param columnSetting 列设置
     * @param pSetting      打印设置
     * @param customParams  自定义参数
     * @throws DocumentException
     * @throws IOException
     * @return pdf输出流
     */
    private ByteArrayOutputStream createPdf(List<IListColumn> columns,
                                            QueryResult queryReslt,
                                            Map<String, Object> columnSetting,
                                            PaperSetting pSetting,
                                            Map<String, Object> customParams) throws IOException, DocumentException {
        // 创建一个byte数组为载体的输出流
        ByteArrayOutputStream fos = new ByteArrayOutputStream();
        //设置字段的是否可见
        setColumnsVisible(columns,columnSetting);

        // 创建打印所需的数据
        initParam(pSetting);
        // 创建文档对象
        Document document = new Document(rotatePage, marginLeft, marginRight, marginTop, marginBottom);
        // Glyph substitution is turned off on the document before the writer is attached and the
        // document is opened, so it applies to all text written later.
        document.getTextRenderingOptions().setGlyphSubstitutionEnabled(false);
        // 获取文档的载体流
        PdfWriter writer = PdfWriter.getInstance(document, fos);
        // The same header/footer object is registered as the page event and later passed to
        // writeTableRows, so both work with one instance.
        PdfHeaderFooter headerFooter = createPdfHeaderFooter(pSetting, customParams, entityId, rotatePage);
        writer.setPageEvent(headerFooter);

        // The document must be open before table rows are written to it.
        document.open();
        // 计算页面可用宽度，总宽度-左边距-右边距
        float usableWidth = rotatePage.getWidth() - marginLeft - marginRight;
        // 根据列字段宽度，配置表格中各列的相对宽度
        float[] relativeWidths = calcRelativeWidths(columns, pSetting, (Map<String, Object>) columnSetting.get("cw"), usableWidth);
        // 按照相对宽度，设置总宽度
        float totalWidth = splitColumn(relativeWidths);
        // 判断是否逆向显示
        if ("rtl".equals(layoutDirect)) {
            // 列对象集合反转顺序
            Collections.reverse(columns);
            // 重新配置表格中各列的相对宽度(和列对象集合同步反转顺序)
            reverseRelativeWidths(relativeWidths);
        }
        // 创建表格
        PdfPTable tbl = new PdfPTable(relativeWidths);
        // 配置表格总宽度
        tbl.setTotalWidth(totalWidth);
        // 创建表格头部
        createHead(columns, tbl, pSetting);
        // 数据行
        List<FormatRowData> rowDatas = queryReslt.getFormatRowDatas();

        // 提前构建合并计算所需的数据结构
        boolean isMerge = pSetting.isMergeListHead();
        // With no resolvable entity type mainName is null, so buildRowBillIds and
        // buildHeadFieldColIndices return empty lists and no head merging happens.
        String mainName = getMainEntityType() != null ? getMainEntityType().getName() : null;
        List<Object> rowBillIds = null;
        List<Integer> headFieldColIndices = null;
        List<MergeLevel> entryMergeLevels = null;

        // The merge structures are built only when merging; otherwise they stay null,
        // createDetailRow never reads them, and fixPageBreakBorders receives empty lists instead.
        if (isMerge) {
            // 构建每行主单据ID列表
            rowBillIds = buildRowBillIds(rowDatas, mainName);
            // 构建主实体字段在可见列中的索引集合
            headFieldColIndices = buildHeadFieldColIndices(columns, mainName);
            // 构建各分录的合并层级信息
            entryMergeLevels = buildEntryMergeLevels(columns, queryReslt.getCollection());
        }

        // The column indices used for merging were computed after any right-to-left reversal, so
        // they match the order in which cells are added to the table.
        createDetailRow(columns, rowDatas, isMerge, rowBillIds, headFieldColIndices, entryMergeLevels, tbl, pSetting);

        // 总行数：数据行加表头一行
        int count = rowDatas.size() + 1;
        // 合计行
        List<SummaryResult> summayDatas = queryReslt.getSummaryResults();
        // The summary row is counted in count so the page-break estimate walks every table row;
        // with no summary results the table ends at the last data row.
        if (!summayDatas.isEmpty()) {
            createSummaryRow(columns, summayDatas, tbl, pSetting);
            count++;
        }

        // 修正分页处合并字段的边框，并在新页首行显示该组的内容
        fixPageBreakBorders(tbl, count, document,
                isMerge ? rowBillIds : java.util.Collections.emptyList(),
                isMerge ? headFieldColIndices : java.util.Collections.emptyList(),
                isMerge ? entryMergeLevels : java.util.Collections.emptyList());

        //加载所有行
        writeTableRows(document, headerFooter, tbl, count, writer.getDirectContent());
        document.addTitle(pSetting.getTitle() + ".pdf");
        document.close();
        // Document.close finishes writing the PDF into fos, so the buffer holds the complete file
        // only after this point.
        return fos;
    }

    /**
     * 设置字段是否可见
     * @param columns 列对象集合
     * @param columnSetting 列设置
     */
    private void setColumnsVisible(List<IListColumn> columns, Map<String, Object> columnSetting){
        // Looks up the entity type directly from entityId, without the form-config fallback that
        // getMainEntityType uses.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        //获取用户自定义显示列的设置
        Map<String,Boolean> userConfigColumnSettings = (Map<String,Boolean>)columnSetting.getOrDefault("userConfigColumnSettings",new HashMap<String,Boolean>());
        // Overwrites every column's visible flag with 1 or 0 on the caller's column objects; all
        // later steps treat 0 as hidden and anything else as shown.
        for (IListColumn column : columns) {
            boolean visible = isListColumnVisible(dataEntityType, userConfigColumnSettings,column);
            if (visible) {
                column.setVisible(1);
            } else {
                column.setVisible(0);
            }
        }
    }


    /**
     * 生成合计区
     *
     * @param columns    列对象集合
     * @param summayDatas 合计数据
     * @param table      表格对象
     * @param pSetting   打印设置
     */
    private void createSummaryRow(List<IListColumn> columns, List<SummaryResult> summayDatas, PdfPTable table, PaperSetting pSetting) {

        // Uses the same font helper as the header and detail rows, so the summary row matches
        // their text style.
        Font font = createFont(pSetting);

        MainEntityType mainEntityType = getMainEntityType();
        // Without an entity type the summary row gets no cells at all.
        if (mainEntityType == null) {
            return;
        }
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        for (int i = 0; i < columns.size(); i++) {
            IListColumn lstColumn = columns.get(i);
            if (lstColumn.getVisible() == 0) {
                continue;
            }

            // The summary cell starts at a fixed height of 20 points; the wrap branch below adds a
            // minimum height and turns wrapping on.
            PdfPCell pdfCell = createPdfCell(lstColumn, layoutDirect);
            pdfCell.setFixedHeight(20.0f);
            String text = EMPTY_LINE;
            // i is the position in the full column list, hidden columns included, so the total
            // label appears only when the first column is visible; that column never shows a
            // summary value.
            if (i != 0) {
                // Scans the summary results for one whose field name exactly matches this column's
                // key; a column with no match shows a blank.
                for (SummaryResult row : summayDatas) {
                    String fieldName = row.getFieldName();
                    if (lstColumn.getListFieldKey().contentEquals(fieldName)) {
                        // The summary text is masked and desensitized by the same helper used for
                        // detail cells, keyed on the summary field name.
                        text = row.toString();
                        // 脱敏
                        text = doDesensitize(mainEntityType, allFields, text, fieldName);
                        break;
                    }
                    text = EMPTY_LINE;
                }
            } else {
                text = ResManager.loadKDString("合计", "ListPdfExporter_0", "bos-noteprint");
            }
            Paragraph paragraph = new Paragraph(PrintTextMultiLangUtil.arabicShapingAndBidi(text, layoutDirect, true), font);
            pdfCell.setPhrase(paragraph);
            if (pSetting.isWrap()) {
                pdfCell.setMinimumHeight(pSetting.getListLineHeight());
                pdfCell.setNoWrap(false);
            }
            table.addCell(pdfCell);
        }
    }

    /**
     * 脱敏
     *
     * @param mainEntityType
     * @param allFields
     * @param text
     * @param fieldName
     * @return
     */
    private String doDesensitize(MainEntityType mainEntityType, Map<String, IDataEntityProperty> allFields, String text, String fieldName) {
        // Only the first dotted segment names the property, e.g. "material.name" looks up
        // "material".
        String[] fieldArr = fieldName.split("\\.");

        IDataEntityProperty fieldProp = allFields.get(fieldArr[0]);
        Object desensitizeObj = null;
        // A field that is not found gives null, which fails instanceof and goes to the
        // property-based call; base data fields instead pass the full dotted name with the entity
        // name.
        if (fieldProp instanceof BasedataProp) {
            // 合计值的  fieldName 会带有层级
            desensitizeObj = PrintDesensitive.desensitize(mainEntityType.getName(), fieldName, text);
        } else {
            desensitizeObj = PrintDesensitive.desensitize(fieldProp, text);
        }
        // A null result from desensitization keeps the text unchanged.
        if (desensitizeObj != null) {
            text = desensitizeObj.toString();
        }
        return text;
    }

    /**
     * Resolves once and caches the main entity type for later calls on this instance.
     */
    private MainEntityType getMainEntityType() {
        if(mainEntityType != null){
            return mainEntityType;
        }
        try{
            // When entityId is not a data entity, the form configuration's entity type id is used
            // instead; an exception from that lookup propagates to the caller.
            mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        }catch (Exception e){
            // 处理  多个动态表单 使用同一个模板打印的场景
            String entityTypeId = FormMetadataCache.getFormConfig(entityId).getEntityTypeId();
            mainEntityType = EntityMetadataCache.getDataEntityType(entityTypeId);
        }

        return mainEntityType;
    }

    /**
     * 根据Column类型,和方向,获取水平对其方式
     *
     */
    @Override
    protected int getHorizontalAlignment(Object column, String layoutDirect) {
        // List columns align by source property, user alignment and field name; merge columns only
        // by user alignment, with no property and an empty field name; any other column aligns
        // left.
        if(column instanceof ListColumn){
            ListColumn listColumn = (ListColumn) column;
            return getHorizontalAlignment(listColumn.getSrcFieldProp(), listColumn.getUserTextAlign(), listColumn.getFieldName(), layoutDirect);
        }else if(column instanceof MergeListColumn){
            MergeListColumn mgCol= (MergeListColumn) column;
            return getHorizontalAlignment(null, mgCol.getUserTextAlign(),"", layoutDirect);
        }
        return Element.ALIGN_LEFT;
    }

    /**
     * 获取表格每列的相对宽度，如果该列有自定义宽度，取自定义宽度，否则取Column配置上的宽度
     *
     */
    @Override
    protected float[] getRelativeWidths(float usableWidth, List<?> columns, Map<String, ?> columnWidth) {
        // Counts visible list columns first so the width array has exactly one slot per table cell
        // per row.
        int length = 0;
        for (Object obj : columns) {

            if (obj instanceof IListColumn && ((IListColumn) obj).getVisible() != 0) {
                length++;
            }
        }

        float[] relativeWidths = new float[length];
        float width;
        int j = 0;
        for (Object obj : columns) {
            IListColumn column;
            // Skips non-column objects and hidden columns so slot j always belongs to the j-th
            // visible column.
            if (!(obj instanceof IListColumn)|| (column=((IListColumn) obj)).getVisible() == 0) {
                continue;
            }
            // 字段Key中的"."替换为"_"后作为列宽的键
            String replaceName = null;
            // Width keys store dots as underscores, e.g. "entry.qty" is looked up as "entry_qty".
            if ((replaceName = column.getListFieldKey())!= null && replaceName.contains(".")) {
                replaceName = replaceName.replace('.', '_');
            }

            // 获取该列的宽度 - 字段最大宽度map中有这一列的宽度，取字段宽度；反之取控件设置宽度
            if (columnWidth != null && columnWidth.containsKey(replaceName)) {
                // A measured width is reduced by a quarter: 120 becomes 90.
                float colWidth = Float.parseFloat(String.valueOf(columnWidth.get(replaceName)));
                width = colWidth - colWidth / 4;
            } else {
                //获取Column配置上的宽度width - 字符串转换浮点数
                if(column.getWidth() == null){
                    // A column without a configured width gets a relative width of 30.
                    width = 30f;
                }else {
                    // The configured width is taken to end with a two-character unit: "100px"
                    // gives 100.
                    String w = column.getWidth().toString();
                    //去像素点px
                    width = Float.parseFloat(w.substring(0, w.length() - 2));
                }
            }
            // A width at or above the usable page width is halved once: with 500 usable, 640
            // becomes 320, while 1200 only drops to 600.
            if (width >= usableWidth) {
                width = width / 2;
            }
            relativeWidths[j] = width;
            j++;
        }
        return relativeWidths;
    }

    /**
     * 创建头区域
     *
     * @param columns 列对象集合
     * @param table   表格对象
     */
    private void createHead(List<IListColumn> columns, PdfPTable table, PaperSetting pSetting) {

        // One header cell is added per visible column, so the header row has as many cells as the
        // width array has slots.
        Font font = createFont(pSetting);

        for (IListColumn lstColumn : columns) {
            if (lstColumn.getVisible() == 0) {
                continue;
            }
            PdfPCell pdfCell = createPdfCell(lstColumn, layoutDirect);
            pdfCell.setMinimumHeight(30.0f);
            String title;
            // Sequence columns get the localized sequence caption instead of their own caption,
            // matching the row numbers written by getFieldResult.
            if ("fseq".equals(lstColumn.getListFieldKey()) || "seq".equals(lstColumn.getListFieldKey())) {
                title = PrintTextMultiLangUtil.arabicShapingAndBidi(ResManager.loadKDString("序号", "ListPdfExporter_1", "bos-noteprint"), this.layoutDirect, true);
            } else {
                title = PrintTextMultiLangUtil.arabicShapingAndBidi(lstColumn.getCaption().toString(), this.layoutDirect, true);
            }
            Paragraph paragraph = new Paragraph(title, font);
            pdfCell.setPhrase(paragraph);
            table.addCell(pdfCell);
        }
    }

    /**
     * 生成数据内容
     *
     * @param columns           列对象集合
     * @param rowDatas          数据
     * @param isMerge           是否合并单据头
     * @param rowBillIds        每行数据对应的主单据ID（合并时使用）
     * @param headFieldColIndices 主实体字段在可见列中的索引集合（合并时使用）
     * @param entryMergeLevels  分录合并层级信息列表（合并时使用，空列表表示无分录合并）
     * @param table             表格对象
     * @param setting           打印设置
     */
    private void createDetailRow(List<IListColumn> columns, List<FormatRowData> rowDatas,
                                 boolean isMerge, List<Object> rowBillIds,
                                 List<Integer> headFieldColIndices, List<MergeLevel> entryMergeLevels,
                                 PdfPTable table, PaperSetting setting) {

        // The font is built once and shared by every detail cell, nested item cells included.
        Font font = createFont(setting);

        MainEntityType mainEntityType = getMainEntityType();
        // Without an entity type no detail rows are written, although count in createPdf still
        // includes them.
        if (mainEntityType == null) {
            return;
        }
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        // Name of the main organization field; when blank, every row keeps organization id 0.
        String mainOrg = mainEntityType.getMainOrg();

        Set<String> headFieldKeys = Collections.emptySet();
        Map<String, Set<String>> entryFieldKeysMap = Collections.emptyMap();
        if (isMerge) {
            MergeFieldKeys mergeFieldKeys = buildMergeFieldKeys(columns, headFieldColIndices, entryMergeLevels);
            headFieldKeys = mergeFieldKeys.headFieldKeys;
            entryFieldKeysMap = mergeFieldKeys.entryFieldKeysMap;
        }

        for (int rowIndex = 0; rowIndex < rowDatas.size(); rowIndex++) {
            FormatRowData row = rowDatas.get(rowIndex);
            // 每行数据 的主组织
            long mainOrgId = 0;
            if (StringUtils.isNotBlank(mainOrg)) {
                // The organization id is read from the "<orgField>.id" entry of the row and parsed
                // from its string form.
                FormatFieldData formatFieldData = row.get(mainOrg + ".id");
                if (formatFieldData != null && formatFieldData.getFieldValue() != null) {
                    mainOrgId = Long.parseLong(formatFieldData.getFieldValue().toString());
                }
            }
            // 获取本行主组织对应的字段权限
            FieldControlRule fieldControlRule = getFieldControlRule(mainOrgId);

            // 关键：判断单据头及各级分录的位置（首行/尾行）
            boolean isFirstInGroup = true;
            // Both flags default to true so that, without merging, every cell is treated as a
            // one-row group.
            boolean isLastInGroup = true;
            // 各分录的首/尾行位置：entityName -> {isFirst, isLast}
            Map<String, boolean[]> entryGroupPositions = null;

            // The group position is recomputed for each row from its neighbours' bill and entry
            // ids.
            if (isMerge) {
                RowGroupPosition groupPos = calcRowGroupPositions(
                        rowIndex, rowDatas.size(), rowBillIds, entryMergeLevels);
                isFirstInGroup = groupPos.isFirstInGroup;
                isLastInGroup = groupPos.isLastInGroup;
                entryGroupPositions = groupPos.entryGroupPositions;
            }

            for (IListColumn lstColumn : columns) {
                if (lstColumn.getVisible() == 0) {
                    continue;
                }
                PdfPCell pdfCell = createPdfCell(lstColumn, layoutDirect);
                // With wrapping the line height is a minimum and cells grow; without it the height
                // is fixed and long text is clipped to that height.
                if (setting.isWrap()) {
                    pdfCell.setMinimumHeight(setting.getListLineHeight());
                    pdfCell.setNoWrap(false);
                } else {
                    pdfCell.setFixedHeight(setting.getListLineHeight());
                }

                // A merge column becomes a nested table with one column per item; the size is at
                // least 1 because a table needs one or more columns.
                if (lstColumn instanceof MergeListColumn) {
                    List<Control> items = ((MergeListColumn) lstColumn).getItems();
                    int itemsSize = 1;
                    if (!items.isEmpty()) {
                        itemsSize = items.size();
                    }
                    PdfPTable itemTable = new PdfPTable(itemsSize);
                    for (Control item : items) {
                        // Each item of a merge column is cast to ListColumn, so the items are
                        // expected to be list columns.
                        ListColumn listColumn = (ListColumn) item;
                        String fieldKey = listColumn.getListFieldKey();
                        FormatFieldData fieldData = row.get(fieldKey);

                        // Merge items pass the raw field value, while ordinary columns below pass
                        // the value description.
                        Object fieldValue = fieldData == null ? null : fieldData.getFieldValue();
                        Object text = getColumnText(listColumn, fieldData, fieldValue);
                        String fieldResult = getFieldResult(mainEntityType, allFields, rowIndex, fieldControlRule, fieldKey, text, listColumn.getFieldName());

                        // Nested item cells are white and borderless, so only the outer cell draws
                        // a border.
                        PdfPCell cell = new PdfPCell(new Phrase(fieldResult, font));
                        cell.setHorizontalAlignment(getHorizontalAlignment(listColumn.getSrcFieldProp(), listColumn.getUserTextAlign(), listColumn.getFieldName(), layoutDirect));
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setBackgroundColor(Color.WHITE);
                        cell.disableBorderSide(Rectangle.TOP | Rectangle.LEFT | Rectangle.RIGHT | Rectangle.BOTTOM);
                        itemTable.addCell(cell);
                    }
                    pdfCell.addElement(itemTable);
                    // Merge columns are never blanked or joined across rows, even when merging is
                    // on.
                    table.addCell(pdfCell);
                } else {
                    String fieldKey = lstColumn.getListFieldKey();
                    FormatFieldData fieldData = row.get(fieldKey);
                    // Missing field data is rendered as the single-space placeholder by
                    // getColumnText.
                    Object text = getColumnText(lstColumn, fieldData, fieldData == null ? null : fieldData.getFieldValueDesc());
                    String fieldResult = getFieldResult(mainEntityType, allFields, rowIndex, fieldControlRule, fieldKey, text, lstColumn.getFieldName());

                    // Without merging the cell gets its shaped text directly and the remaining
                    // merge logic is skipped.
                    if (!isMerge) {
                        Paragraph paragraph = new Paragraph(PrintTextMultiLangUtil.arabicShapingAndBidi(fieldResult, layoutDirect, true), font);
                        pdfCell.setPhrase(paragraph);
                        table.addCell(pdfCell);
                        continue;
                    }

                    // With merging the style helper decides whether this cell shows its text or
                    // continues the group above it.
                    applyMergeCellStyle(pdfCell, fieldKey, fieldResult,
                            headFieldKeys, entryFieldKeysMap, entryMergeLevels,
                            isFirstInGroup, isLastInGroup, entryGroupPositions, font);
                    table.addCell(pdfCell);
                }
            }
        }
    }

    /**
     * 构建主实体字段和各分录字段的 fieldKey 集合（合并时使用，在数据行循环外预先构建，避免重复计算）。
     *
     * @param columns           列对象集合
     * @param headFieldColIndices 主实体字段在可见列中的索引集合
     * @param entryMergeLevels  分录合并层级信息列表
     */
    private MergeFieldKeys buildMergeFieldKeys(List<IListColumn> columns,
                                                List<Integer> headFieldColIndices,
                                                List<MergeLevel> entryMergeLevels) {
        // Maps visible column positions to field keys so the per-cell check can use keys instead
        // of positions.
        Set<String> headFieldKeys = new HashSet<>();
        Map<String, Set<String>> entryFieldKeysMap = new HashMap<>(16);
        int colIdx = 0;
        for (IListColumn lstColumn : columns) {
            if (lstColumn.getVisible() == 0) {
                continue;
            }
            // colIdx counts every visible column, merge columns included, matching the indices
            // built by buildHeadFieldColIndices and buildEntryMergeLevels.
            if (headFieldColIndices.contains(colIdx)) {
                headFieldKeys.add(lstColumn.getListFieldKey());
            }
            for (MergeLevel ml : entryMergeLevels) {
                if (ml.colIndices.contains(colIdx)) {
                    entryFieldKeysMap
                            .computeIfAbsent(ml.entityName, k -> new HashSet<>())
                            .add(lstColumn.getListFieldKey());
                }
            }
            colIdx++;
        }
        return new MergeFieldKeys(headFieldKeys, entryFieldKeysMap);
    }

    /**
     * 计算当前数据行在单据头组和各分录组中的首/尾位置。
     *
     * @param rowIndex        当前数据行索引
     * @param totalRows       总数据行数
     * @param rowBillIds      每行对应的主单据ID列表
     * @param entryMergeLevels 分录合并层级信息列表
     */
    private RowGroupPosition calcRowGroupPositions(int rowIndex, int totalRows,
                                                    List<Object> rowBillIds,
                                                    List<MergeLevel> entryMergeLevels) {
        // Rows compare ids with their neighbours: for bill ids [A, A, B], row 0 is first but not
        // last, row 1 is last but not first, row 2 is both; equal null ids also count as one
        // group.
        Object currentBillId = rowBillIds.isEmpty() ? null : rowBillIds.get(rowIndex);
        // With an empty id list all three ids are null, so both flags become false; head fields
        // are also empty in that case, so the flags go unused.
        Object prevBillId = rowIndex > 0 && !rowBillIds.isEmpty() ? rowBillIds.get(rowIndex - 1) : null;
        Object nextBillId = rowIndex < totalRows - 1 && !rowBillIds.isEmpty() ? rowBillIds.get(rowIndex + 1) : null;
        boolean isFirstInGroup = !Objects.equals(currentBillId, prevBillId);
        boolean isLastInGroup = !Objects.equals(currentBillId, nextBillId);

        Map<String, boolean[]> entryGroupPositions = new HashMap<>(16);
        for (MergeLevel ml : entryMergeLevels) {
            // ml.rowIds is read by the same index as the data rows, so it needs an entry for every
            // row index.
            Object curEntryId = ml.rowIds.get(rowIndex);
            Object prevEntryId = rowIndex > 0 ? ml.rowIds.get(rowIndex - 1) : null;
            Object nextEntryId = rowIndex < totalRows - 1 ? ml.rowIds.get(rowIndex + 1) : null;
            boolean firstInEntry = !Objects.equals(curEntryId, prevEntryId);
            boolean lastInEntry = !Objects.equals(curEntryId, nextEntryId);
            // Each array is {isFirst, isLast} for that entry, in the order applyMergeCellStyle
            // reads them.
            entryGroupPositions.put(ml.entityName, new boolean[]{firstInEntry, lastInEntry});
        }

        return new RowGroupPosition(isFirstInGroup, isLastInGroup, entryGroupPositions);
    }

    /**
     * 主实体/分录字段 fieldKey 集合的缓存对象
     */
    private static class MergeFieldKeys {
        /**
         * Keys of visible main-entity fields, excluding sequence and merge columns.
         */
        final Set<String> headFieldKeys;
        /**
         * Entry name to the keys of that entry's visible columns, one set per merge level.
         */
        final Map<String, Set<String>> entryFieldKeysMap;

        MergeFieldKeys(Set<String> headFieldKeys, Map<String, Set<String>> entryFieldKeysMap) {
            this.headFieldKeys = headFieldKeys;
            this.entryFieldKeysMap = entryFieldKeysMap;
        }
    }

    /**
     * 当前数据行在单据头和各分录中的首/尾位置信息
     */
    private static class RowGroupPosition {
        /**
         * Whether this row starts a run of rows sharing the same bill id.
         */
        final boolean isFirstInGroup;
        /**
         * Whether this row ends a run of rows sharing the same bill id.
         */
        final boolean isLastInGroup;
        final Map<String, boolean[]> entryGroupPositions; // entityName -> {isFirst, isLast}

        RowGroupPosition(boolean isFirstInGroup, boolean isLastInGroup,
                         Map<String, boolean[]> entryGroupPositions) {
            this.isFirstInGroup = isFirstInGroup;
            this.isLastInGroup = isLastInGroup;
            this.entryGroupPositions = entryGroupPositions;
        }
    }

    /**
     * 对普通单元格（非合并单元格）应用按组合并的样式：
     * 组首行填写内容，非首行设置空白内容并去掉顶边框，非尾行去掉底边框。
     *
     * @param pdfCell           当前 PDF 单元格
     * @param fieldKey          当前列字段 Key
     * @param fieldResult       当前单元格展示文本
     * @param headFieldKeys     主实体字段 Key 集合
     * @param entryFieldKeysMap 各分录字段 Key 集合（按 entityName 分组）
     * @param entryMergeLevels  分录合并层级信息列表
     * @param isFirstInGroup    当前行是否为主单据组首行
     * @param isLastInGroup     当前行是否为主单据组尾行
     * @param entryGroupPositions 各分录组的首/尾行位置
     * @param font              当前使用的字体
     */
    private void applyMergeCellStyle(PdfPCell pdfCell, String fieldKey, String fieldResult,
                                     Set<String> headFieldKeys,
                                     Map<String, Set<String>> entryFieldKeysMap,
                                     List<MergeLevel> entryMergeLevels,
                                     boolean isFirstInGroup, boolean isLastInGroup,
                                     Map<String, boolean[]> entryGroupPositions,
                                     Font font) {
        // A key in both sets is treated as a head field, since head membership is checked first.
        boolean isHeadField = headFieldKeys.contains(fieldKey);
        // 检查当前字段属于哪个分录合并层级
        String matchedEntryName = null;
        // The first level in list order that contains the key decides which entry's group position
        // applies.
        for (MergeLevel ml : entryMergeLevels) {
            Set<String> entryKeys = entryFieldKeysMap.get(ml.entityName);
            if (entryKeys != null && entryKeys.contains(fieldKey)) {
                matchedEntryName = ml.entityName;
                break;
            }
        }
        boolean isMergeField = isHeadField || (matchedEntryName != null);
        boolean isFirst, isLast;
        if (isHeadField) {
            isFirst = isFirstInGroup;
            isLast = isLastInGroup;
        } else if (matchedEntryName != null) {
            boolean[] pos = entryGroupPositions.get(matchedEntryName);
            // entryGroupPositions holds an entry for every merge level, so a matched name always
            // finds its flags here.
            isFirst = pos[0];
            isLast = pos[1];
        } else {
            // Fields outside any merge group act as one-row groups and always show their text with
            // full borders.
            isFirst = true;
            isLast = true;
        }

        // For a three-row group, row 0 shows text without a bottom border, row 1 is blank with
        // neither top nor bottom border, and row 2 is blank without a top border but keeps its
        // bottom one.
        if (isMergeField && !isFirst) {
            pdfCell.setPhrase(new Paragraph("", font));
            pdfCell.setBorderWidthTop(0);
            if (!isLast) {
                pdfCell.setBorderWidthBottom(0);
            }
        } else {
            Paragraph paragraph = new Paragraph(
                    PrintTextMultiLangUtil.arabicShapingAndBidi(fieldResult, layoutDirect, true), font);
            pdfCell.setPhrase(paragraph);
            // A group's first row keeps its text but drops the bottom border when more rows
            // follow.
            if (isMergeField && !isLast) {
                pdfCell.setBorderWidthBottom(0);
            }
        }
    }

    /**
     * 修正单据头和各分录字段的分页边框：
     * 按估算的行高找出分页位置，对跨页的合并组补边框并在新页首行显示组内容。
     *
     * @param tbl               PDF 表格对象
     * @param count             总行数（含表头）
     * @param document          PDF 文档对象
     * @param rowBillIds        每行对应的主单据ID列表（为空表示无合并）
     * @param headFieldColIndices 主实体字段在可见列中的索引集合（为空表示无）
     * @param entryMergeLevels  分录合并层级列表
     */
    private void fixPageBreakBorders(PdfPTable tbl, int count, Document document,
                                     List<Object> rowBillIds,
                                     List<Integer> headFieldColIndices,
                                     List<MergeLevel> entryMergeLevels) {
        // Nothing to fix when neither head nor entry merging produced columns, which is also the
        // non-merge case.
        if (headFieldColIndices.isEmpty() && entryMergeLevels.isEmpty()) {
            return;
        }
        // The estimated top of the first data row is the content top less fixed 20 and 15 point
        // allowances and the height of table row 0.
        float top = document.top() - 20 - 15 - tbl.getRowHeight(0);
        // Rows whose bottom would fall below the bottom margin plus 20 points are counted as
        // starting a new page.
        float tableAreaHeight = document.bottomMargin() + 20;
        // 单页可容纳的最大行高
        float largeRowHeight = top - tableAreaHeight;
        float yPos = top;
        // Starts at table row 1, skipping the header, and also walks the summary row when there is
        // one.
        for (int i = 1; i < count; i++) {
            float rowHeight = tbl.getRowHeight(i);
            // 行高超过单页可用高度时按单页可用高度计算
            if (rowHeight > largeRowHeight) {
                rowHeight = largeRowHeight;
            }
            yPos -= rowHeight;
            // With top 700, limit 56 and 20-point rows, the 33rd data row drops to 40 and opens a
            // new page, and the estimate restarts at 680.
            if (yPos < tableAreaHeight) {
                int dataIdx = i - 1;
                yPos = top - rowHeight;
                // The first data row cannot continue a group from an earlier page.
                if (dataIdx > 0) {
                    // 处理单据头字段的跨页
                    if (dataIdx < rowBillIds.size()) {
                        fixMergeLevelPageBreak(tbl, i, dataIdx, rowBillIds, headFieldColIndices);
                    }
                    // 处理各分录的跨页
                    for (MergeLevel ml : entryMergeLevels) {
                        // Each entry level is fixed on its own columns with its own row ids.
                        if (dataIdx < ml.rowIds.size()) {
                            fixMergeLevelPageBreak(tbl, i, dataIdx, ml.rowIds, ml.colIndices);
                        }
                    }
                }
            }
        }
    }

    /**
     * 修正某一合并层级（单据头或某分录）在指定列的分页边框：
     * 仅当当前数据行与上一数据行属于同一组时才需修正。
     * <p>
     * 修正内容：上一页尾行的合并列补底边框；新页首行的合并列补顶边框，
     * 若该行不是组尾行则去掉底边框；并将该组首行的内容复制到新页首行。
     *
     * @param tbl          PDF 表格对象
     * @param tblRowIdx    当前表格行索引（即新页的第一个数据行）
     * @param dataIdx      当前数据行索引（tblRowIdx - 1）
     * @param groupIds     当前合并层级每行对应的分组ID列表
     * @param colIndices   参与当前合并层级的列索引列表
     */
    private void fixMergeLevelPageBreak(PdfPTable tbl, int tblRowIdx, int dataIdx,
                                         List<Object> groupIds, List<Integer> colIndices) {
        // A level with no columns has nothing to adjust.
        if (colIndices.isEmpty()) {
            return;
        }
        Object currentId = groupIds.get(dataIdx);
        Object prevId = groupIds.get(dataIdx - 1);
        // Only a group that spans the break needs fixing; a group that starts on the new page
        // already shows its text.
        if (!Objects.equals(currentId, prevId)) {
            return;
        }
        // 上一页尾行的合并列补底边框
        PdfPCell[] prevCells = tbl.getRow(tblRowIdx - 1).getCells();
        // Restores a thin bottom border on the last row before the break so the group looks closed
        // on that page.
        for (int colIndex : colIndices) {
            if (colIndex < prevCells.length && prevCells[colIndex] != null) {
                prevCells[colIndex].setBorderWidthBottom(0.1f);
            }
        }
        PdfPCell[] currCells = tbl.getRow(tblRowIdx).getCells();
        // 判断新页首行是否为该组的最后一行
        Object nextId = dataIdx < groupIds.size() - 1 ? groupIds.get(dataIdx + 1) : null;
        // Whether the new page's first row is also the last of its group decides if its bottom
        // border stays.
        boolean isLastInGroupOnNewPage = !Objects.equals(currentId, nextId);
        // 向前找到该组第一行所在的表格行（表格第1行为第一条数据）
        int firstInGroupTblRow = tblRowIdx - 1;
        // Table row r holds data row r - 1, so the loop compares the data row of the previous
        // table row: with a group in data rows 3 to 7 broken at data row 6, it stops at table row
        // 4, which holds data row 3.
        while (firstInGroupTblRow > 1 && Objects.equals(groupIds.get(firstInGroupTblRow - 2), currentId)) {
            firstInGroupTblRow--;
        }
        PdfPCell[] firstGroupCells = tbl.getRow(firstInGroupTblRow).getCells();
        for (int colIndex : colIndices) {
            if (colIndex < currCells.length && currCells[colIndex] != null) {
                // 新页首行补顶边框
                currCells[colIndex].setBorderWidthTop(0.1f);
                // 非组尾行去掉底边框
                if (!isLastInGroupOnNewPage) {
                    currCells[colIndex].setBorderWidthBottom(0.0f);
                }
                // 用组首行的内容覆盖空内容
                if (colIndex < firstGroupCells.length && firstGroupCells[colIndex] != null) {
                    // The new page's first row takes the phrase of the group's first row, so the
                    // group's text is repeated on that page.
                    currCells[colIndex].setPhrase(firstGroupCells[colIndex].getPhrase());
                }
            }
        }
    }

    /**
     * 构建每个数据行对应的主单据ID列表（用于检测相邻行是否属于同一主单据）。
     *
     * @param rowDatas 格式化后的数据行列表
     * @param mainName 主实体名称（MainEntityType#getName()）
     */
    private List<Object> buildRowBillIds(List<FormatRowData> rowDatas, String mainName) {
        // One entry per data row, in data-row order, so index i matches row i.
        List<Object> rowBillIds = new ArrayList<>(rowDatas.size());
        // Without a main entity name the list stays empty and head merging is disabled.
        if (mainName == null) {
            return rowBillIds;
        }
        String billIdKey = mainName + ".id";
        for (FormatRowData row : rowDatas) {
            FormatFieldData idField = row.get(billIdKey);
            // A row without an id field stores null; adjacent nulls compare equal, so such rows
            // merge into one group.
            rowBillIds.add(idField != null ? idField.getFieldValue() : null);
        }
        return rowBillIds;
    }

    /**
     * 构建主实体字段在可见列索引中的集合（基于可见列索引，与 table cell 索引一致）。
     *
     * @param columns  列对象集合
     * @param mainName 主实体名称
     */
    private List<Integer> buildHeadFieldColIndices(List<IListColumn> columns, String mainName) {
        // Positions count visible columns only, the same counting used for table cells.
        List<Integer> indices = new ArrayList<>(10);
        if (mainName == null) {
            return indices;
        }
        int colIdx = 0;
        for (IListColumn lstColumn : columns) {
            if (lstColumn.getVisible() == 0) {
                continue;
            }
            // Merge columns take a position but are never merged themselves.
            if (lstColumn instanceof MergeListColumn) {
                colIdx++;
                continue;
            }
            String entityName = lstColumn.getEntityName();
            String fieldKey = lstColumn.getListFieldKey();
            // Sequence columns are left out so each row keeps its own number instead of being
            // merged with the bill.
            if (entityName.equals(mainName) && !"fseq".equals(fieldKey) && !"seq".equals(fieldKey)) {
                indices.add(colIdx);
            }
            colIdx++;
        }
        return indices;
    }

    /**
     * 表示一个分录层级的合并信息：分录实体名称、各数据行对应的主键ID、以及该分录字段在可见列中的索引。
     */
    private static class MergeLevel {
        /** 分录实体名称 */
        final String entityName;
        /** 每个数据行对应的分录实体行主键ID */
        final List<Object> rowIds;
        /** 该分录字段在可见列中的索引列表 */
        final List<Integer> colIndices;

        MergeLevel(String entityName, List<Object> rowIds, List<Integer> colIndices) {
            this.entityName = entityName;
            this.rowIds = rowIds;
            this.colIndices = colIndices;
        }
    }

    /**
     * 构建各分录的合并层级信息列表。
     * <p>
     * 仅当单据含 {@link SubEntryType}（子分录），且子分录与其父分录均有字段出现在导出的可见列中时，
     * 按父分录行进行合并。
     *
     * @param columns        列对象集合
     * @param collection     数据集合（从中获取各分录实体的主键ID字段引用）
     * @return 合法的分录合并层级信息列表，不符合条件时返回空列表
     */
    private List<MergeLevel> buildEntryMergeLevels(List<IListColumn> columns, DynamicObjectCollection collection) {
        // Entry merging applies only to parent entries whose sub-entry is also shown; otherwise
        // the result stays empty.
        List<MergeLevel> result = new ArrayList<>(10);

        MainEntityType mainType = getMainEntityType();
        // Without an entity type or data rows there is nothing to group.
        if (mainType == null || collection == null || collection.isEmpty()) {
            return result;
        }

        // 构建子分录 -> 父分录映射：遍历所有实体，找到 SubEntryType 并记录其父分录名称
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        Map<String, String> subEntryToParent = new HashMap<>();
        for (EntityType entityType : allEntities.values()) {
            if (entityType instanceof SubEntryType) {
                // Each sub-entry maps to its parent entry's name; the parent is what gets merged.
                String parentName = ((SubEntryType) entityType).getParent().getName();
                subEntryToParent.put(entityType.getName(), parentName);
            }
        }
        if (subEntryToParent.isEmpty()) {
            // 当前单据没有子分录，直接返回
            return result;
        }

        // 收集所有可见非合并列所属的实体名称
        Set<String> columnEntityNames = new HashSet<>();
        // Collects the entities that actually appear among visible, non-merge columns.
        for (IListColumn col : columns) {
            if (col.getVisible() != 0 && !(col instanceof MergeListColumn)) {
                columnEntityNames.add(col.getEntityName());
            }
        }

        // 找出需要处理的父分录：子分录和父分录均有可见列，才能正确检测子行变化
        Set<String> entriesToMerge = new HashSet<>();
        for (Map.Entry<String, String> entry : subEntryToParent.entrySet()) {
            String subName = entry.getKey();
            String parentName = entry.getValue();
            // Both the sub-entry and its parent must be visible, otherwise the parent rows could
            // not be told apart from sub-entry rows.
            if (columnEntityNames.contains(subName) && columnEntityNames.contains(parentName)) {
                entriesToMerge.add(parentName);
            }
        }
        if (entriesToMerge.isEmpty()) {
            return result;
        }

        // 从数据集中找出各父分录的 .id 字段（DynamicObjectCollection 有 .id 才能数据行层面识别）
        DynamicObjectType dynamicObjectType = collection.getDynamicObjectType();
        Map<String, String> entryIdPropNames = new HashMap<>(16);
        for (IDataEntityProperty prop : dynamicObjectType.getProperties()) {
            String propName = prop.getName();
            // Id properties are recognized by the ".id" suffix: "entryentity.id" gives
            // "entryentity", and "a.b.id" gives "b".
            if (propName.endsWith(".id")) {
                String withoutId = propName.substring(0, propName.length() - 3);
                // 取最后一段作为实体名，处理可能的多级路径（single level 情况下即为自身）
                String lastSegment = withoutId.contains(".") ? withoutId.substring(withoutId.lastIndexOf('.') + 1) : withoutId;
                if (entriesToMerge.contains(lastSegment)) {
                    // When two properties end in the same segment, the one seen later replaces the
                    // earlier one.
                    entryIdPropNames.put(lastSegment, propName);
                }
            }
        }
        for (String entryName : entriesToMerge) {
            String idPropName = entryIdPropNames.get(entryName);
            // A parent entry whose id is not present in the data cannot be grouped and is skipped.
            if (idPropName == null) {
                continue;
            }
            // 收集各数据行对应的分录实体ID
            List<Object> rowIds = new ArrayList<>(collection.size());
            for (DynamicObject dynamicObject : collection) {
                // Ids follow the collection order, which the grouping treats as the order of the
                // formatted data rows.
                rowIds.add(dynamicObject.get(idPropName));
            }
            // 收集该分录字段在可见列中的索引
            List<Integer> colIndices = new ArrayList<>(10);
            int colIdx = 0;
            // Column positions are counted exactly as in buildHeadFieldColIndices so both refer to
            // the same table cells.
            for (IListColumn col : columns) {
                if (col.getVisible() == 0) {
                    continue;
                }
                if (col instanceof MergeListColumn) {
                    colIdx++;
                    continue;
                }
                if (entryName.equals(col.getEntityName())) {
                    colIndices.add(colIdx);
                }
                colIdx++;
            }
            // A level is kept only when it has both columns to merge and row ids to compare.
            if (!colIndices.isEmpty() && !rowIds.isEmpty()) {
                result.add(new MergeLevel(entryName, rowIds, colIndices));
            }
        }
        return result;
    }

    /**
     * Picks the value reader by column type; missing field data gives the single-space
     * placeholder, and the fieldValue argument is not read here.
     */
    private Object getColumnText(IListColumn listColumn, FormatFieldData fieldData, Object fieldValue) {
        Object text;
        if (fieldData != null) {
            if (listColumn instanceof DecimalListColumn) {
                text = getDecimalListColumnValue(fieldData);
            } else if (listColumn instanceof DateListColumn) {
                text = getDateListColumnValue(fieldData);
            } else if (listColumn instanceof TimeListColumn) {
                text = getTimeListColumnValue(fieldData);
            } else if (listColumn instanceof ComboListColumn || listColumn instanceof CheckBoxListColumn) {
                text = getComboListColumnValue(fieldData);
            } else if (listColumn instanceof FlexListColumn) {
                text = getFlexListColumnValue(fieldData);
            } else {
                text = getDefaultValue(fieldData);
            }
        } else {
            text = EMPTY_LINE;
        }
        return text;
    }

    /**
     * 获取字段输出值
     *
     * @param mainEntityType
     * @param allFields
     * @param rowIndex
     * @param fieldControlRule
     * @param fieldKey
     * @param text
     * @param fieldName
     * @return
     */
    private String getFieldResult(MainEntityType mainEntityType, Map<String, IDataEntityProperty> allFields, int rowIndex, FieldControlRule fieldControlRule, String fieldKey, Object text, String fieldName) {
        // A null text gives the placeholder; fields the row's rules forbid reading are replaced
        // with the mask string.
        String fieldResult = EMPTY_LINE;
        if (text != null) {
            if (!isCanPrint(fieldControlRule, fieldKey)) {  // 判断是否可输出文本
                fieldResult = REPLACE_CHARS_FOR_ENCRYPTION;
            } else {
                fieldResult = text.toString();
            }
        }
        // 如果是序号字段，使用行索引显示
        if ("fseq".equals(fieldName) || "seq".equals(fieldName)) {
            fieldResult = String.valueOf(rowIndex + 1);
        }
        // 脱敏
        fieldResult = doDesensitize(mainEntityType, allFields, fieldResult, fieldKey);
        return fieldResult;
    }

    /**
     * 获取默认值
     *
     */
    private Object getDefaultValue(FormatFieldData fieldData) {
        // A non-empty description is used as is, unless it is an array.
        Object value = fieldData.getFieldValueDesc();
        Object[] objArray;
        Object text;
        if (!ObjectUtils.isEmpty(value)) {
            // For an array the element at index 1 is preferred over index 0: {"A01", "Steel"}
            // gives "Steel", and {"A01", null} gives "A01".
            if (value instanceof Object[]){
                objArray = (Object[]) value;
                if (objArray[1] != null){
                    text =  objArray[1].toString();
                } else if (objArray[0] != null){
                    text = objArray[0].toString();
                } else {
                    text = EMPTY_LINE;
                }
            } else {
                text =  value;
            }

        } else {
            text = EMPTY_LINE;
        }
        return text;
    }

    /**
     * 获取弹性域值
     *
     */
    private Object getFlexListColumnValue(FormatFieldData fieldData) {
        StringBuilder flexText = new StringBuilder();
        // 判断值是否存在
        if (StringUtils.isNotBlank(fieldData.getFieldValue())) {
            ArrayList values = (ArrayList) fieldData.getFieldValue();
            // 遍历弹性域值
            for (Object item : values) {
                Map<String, Object> valueMap = (Map<String, Object>) item;// 值列表
                // 判断是否是第一个值
                if (StringUtils.isBlank(flexText)) {
                    flexText.append((String) valueMap.get(ALIAS));
                } else {
                    // 判断弹性域的值为非空
                    if (StringUtils.isNotBlank(valueMap.get(ALIAS))) {
                        flexText.append("; ");
                        flexText.append((String) valueMap.get(ALIAS));
                    }
                }
            }
        }
        Object text;
        if (flexText.length() > 0) {
            text = flexText.toString();
        } else {
            text = EMPTY_LINE;
        }
        return text;
    }

    /**
     * 获取下拉列表值
     *
     */
    private Object getComboListColumnValue(FormatFieldData fieldData) {
        // The description is shown as is; an empty one becomes the placeholder.
        Object value = fieldData.getFieldValueDesc();
        Object text;
        if (!ObjectUtils.isEmpty(value)) {
            text = value;
        } else {
            text = EMPTY_LINE;
        }
        return text;
    }

    /**
     * 获取时间字段值
     *
     */
    private Object getTimeListColumnValue(FormatFieldData fieldData) {
        // Preformatted text at index 0 of the raw value wins; otherwise an Integer description is
        // treated as seconds and formatted.
        Object fieldValue = fieldData.getFieldValue();
        Object value = fieldData.getFieldValueDesc();
        Object[] objArray;
        if (fieldValue instanceof Object[] && (objArray = (Object[]) fieldValue)[0] != null) {
            return objArray[0].toString();
        }
        if (value instanceof Integer) {
            return formatTime((Integer) value);
        }
        return EMPTY_LINE;
    }

    /**
     * 获取日期字段值
     *
     */
    private Object getDateListColumnValue(FormatFieldData fieldData) {
        Object value = fieldData.getFieldValueDesc();
        Object text;
        // Only array descriptions are read; any other shape gives the placeholder.
        if (value instanceof Object[] ){
            Object[] objArray = (Object[]) value;
            if (objArray[0] != null) {

                // A nested pair at index 0 is printed as its date text and zone joined by a comma.
                if (objArray[0] instanceof Object[]) {
                    Object[] subArray = (Object[]) objArray[0];
                    String date = subArray[0].toString();
                    String zone = subArray[1].toString();
                    text = date + "," + zone;
                } else {
                    text = objArray[0].toString();
                }
            } else if (objArray[1] != null) {
                // The raw value at index 1 is formatted with a fixed pattern; SimpleDateFormat
                // accepts a Date or a Number here.
                text = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format(objArray[1]);
            } else {
                text = EMPTY_LINE;
            }
        } else {
            text = EMPTY_LINE;
        }
        return text;
    }

    /**
     * 获取数字字段值
     *
     */
    private Object getDecimalListColumnValue(FormatFieldData fieldData) {
        Object value = fieldData.getFieldValueDesc();
        Object text;
        if (value instanceof Object[]){
            Object[] objArray = (Object[]) value;
            // The formatted text at index 0 wins, with the full-width yuen sign replaced by the
            // half-width one.
            if (objArray[0] != null) {
                // 全角货币符号替换为半角
                text = objArray[0].toString().replace('￥','¥');
            } else if (objArray[1] != null){
                BigDecimal ret = null;
                // The raw value at index 1 is used only when it is a BigDecimal; any other type
                // gives the placeholder.
                if( objArray[1] instanceof BigDecimal)
                {
                    ret = (BigDecimal) objArray[1];
                }
                if(ret!=null){
                    int comparison = (ret).compareTo(BigDecimal.ZERO);
                    // Raw values print unless zero, which shows blank; -5 prints as -5.
                    if(comparison!=0){
                        text = ret.toString();
                    }else {
                        text = EMPTY_LINE;
                    }
                } else {
                    text = EMPTY_LINE;
                }
            } else {
                text = EMPTY_LINE;
            }
        } else {
            text = EMPTY_LINE;
        }
        return text;
    }

    /**
     * 获取权限字段控制对象
     *
     */
    private FieldControlRule getFieldControlRule(long orgId) {
        // No rules means no restriction; isCanPrint treats a null rule as allowing every field.
        if (fieldControlRules == null) {
            return null;
        }
        // A fresh rule with empty collections is built for each call, so the addAll calls below
        // always have a target and rules never leak between rows.
        FieldControlRule fieldControlRule = new FieldControlRule();
        fieldControlRule.setCanNotReadRuleFields(new ArrayList<String>());
        fieldControlRule.setCanNotWriteRuleFields(new ArrayList<String>());
        fieldControlRule.setCanNotReadFields(new HashSet<String>());
        fieldControlRule.setCanNotWriteFields(new HashSet<String>());
        // Organization id 0, when the row has no main organization or no value, merges every rule,
        // so any field blocked anywhere is blocked.
        if (orgId == 0) {
            // 跨组织
            for (FieldControlRuleDto ruleDto : fieldControlRules.getFieldControlRuleDtos()) {
                FieldControlRule rule = ruleDto.getFieldControlRule();
                if (rule != null) {
                    fieldControlRule.getCanNotReadRuleFields().addAll(rule.getCanNotReadRuleFields());
                    fieldControlRule.getCanNotWriteRuleFields().addAll(rule.getCanNotWriteRuleFields());
                    fieldControlRule.getCanNotReadFields().addAll(rule.getCanNotReadFields());
                    fieldControlRule.getCanNotWriteFields().addAll(rule.getCanNotWriteFields());
                }
            }
        } else {
            // A rule applies when its main organization is the row's, or when it includes
            // sub-organizations and lists the row's organization among them.
            for (FieldControlRuleDto ruleDto : fieldControlRules.getFieldControlRuleDtos()) {
                if (Objects.equals(ruleDto.getMainOrgId(), orgId)
                    // 含子业务组织
                    || ruleDto.getIncludeSubOrg() && ruleDto.getSubOrgId().contains(orgId)) {
                    FieldControlRule rule = ruleDto.getFieldControlRule();
                    if (rule != null) {
                        fieldControlRule.getCanNotReadRuleFields().addAll(rule.getCanNotReadRuleFields());
                        fieldControlRule.getCanNotWriteRuleFields().addAll(rule.getCanNotWriteRuleFields());
                        fieldControlRule.getCanNotReadFields().addAll(rule.getCanNotReadFields());
                        fieldControlRule.getCanNotWriteFields().addAll(rule.getCanNotWriteFields());
                    }
                }
            }
        }
        return fieldControlRule;
    }

    /**
     * 判断该字段是否可输出
     *
     */
    private boolean isCanPrint(FieldControlRule fieldControlRule, String field) {
        // A null rule or an empty unreadable set lets every field print.
        if (fieldControlRule == null) {
            return true;
        }
        Set<String> canNotReadFields = fieldControlRule.getCanNotReadFields();
        if (canNotReadFields == null || canNotReadFields.isEmpty()) {
            return true;
        }
        // 分录 需要拆分
        String[] fieldArr = field.split("\\.");
        // Only the first dotted segment is checked: for "entry.qty" the check is on "entry".
        return !canNotReadFields.contains(fieldArr[0]);
    }

    /**
     * 获取时间
     *
     */
    private String getTime(Integer time) {
        // Null or negative seconds give "0".
        if (time == null || time < 0) {
            return "0";
        }
        // 3725 seconds give 1 hour, then 125 seconds split into 2 minutes and 5 seconds, printed
        // as "01:02:05"; hours of 100 or more print unpadded.
        Integer hour = time / 3600;
        time = time % 3600;
        Integer minutes = time / 60;
        Integer second = time % 60;
        return (hour < 10 ? "0" : "") + hour + ":" + (minutes < 10 ? "0" : "") + minutes + ":"
            + (second < 10 ? "0" : "") + second;
    }

    /**
     * 格式化时间
     *
     */
    private String formatTime(Integer time) {
        // Null or negative seconds give an empty string.
        if (time == null || time < 0) {
            return "";
        }
        String result = getTime(time);
        FormatObject formatObject = getFormatObject();
        if (formatObject != null) {
            TimeFormatObject timeFormatObj;
            String timeFormat;
            Locale locale;
            // Without a full user time format (pattern and locale), the result is the HH:mm:ss text.
            if ((timeFormatObj = formatObject.getTimeFormat()) != null && (timeFormat = timeFormatObj.getTimeFormat()) != null && (locale = timeFormatObj.getLocale()) != null) {
                try {
                    // The HH:mm:ss text is parsed back to a date and reformatted with the user's
                    // time pattern and locale; a parse error gives an empty string.
                    Date date = new SimpleDateFormat("HH:mm:ss").parse(result);
                    return new SimpleDateFormat(timeFormat, locale).format(date);
                } catch (ParseException e) {
                    return "";
                }
            }
        }
        return result;
    }

    /**
     * 获取用户格式化对象
     *
     */
    public FormatObject getFormatObject() {
        // Looked up for the current request's user and cached; a null result is looked up again on
        // the next call.
        if (formatObject == null) {
            formatObject = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
        }
        return formatObject;
    }
}
