/*
 * Collects paper, margin, width, font, line-height and header options for printing the grid of a
 * parent list or report page, keeps them per user and form, and turns that grid into a PDF shown
 * to the user. Button clicks drive the flow: beforeClick checks the font size against the line
 * height, then click saves the whole model as JSON under the formid key and calls doPrint. doPrint
 * looks up the parent page by the parentpageid parameter, builds a PaperSetting from the model and
 * registers fonts, attachments and temp-file storage on ExecuteContext before exporting. Report
 * pages go through column resolution, hidden-column and field-permission filtering, then either
 * one GridPdfExporter run or a batched run collected into a PrtAttach. List pages go through
 * ListPdfExporter with the selected rows or the current page. The resulting URL is opened through
 * dingPreview, opened directly, or shown in a preview tab on the parent view.
 */
package kd.bos.form.plugin.print;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.NumberFormatObject;
import kd.bos.entity.format.TimeFormatObject;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ViewCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.dto.BuildSecureUrlParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.export.GridPdfExporter;
import kd.bos.mvc.export.ListPdfExporter;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.param.constant.UserParaType;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.print.api.FileStorageType;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ExecuteService;
import kd.bos.print.core.execute.PFileStorageType;
import kd.bos.print.core.service.IFontService;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.core.service.PrtFont;
import kd.bos.print.core.utils.PrintConst;
import kd.bos.print.service.provider.AttachmentServiceProvider;
import kd.bos.print.service.provider.FontServiceProvider;
import kd.bos.product.ProductSettingService;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportOperationColumn;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.service.InteTimeZone;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.login.LoginServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * Plugin of the paper setting dialog. It is also the ClickListener for the three buttons
 * registered in initialize, so beforeClick and click here only receive those buttons.
 */
public class PaperSettingPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Suffix that follows the formid custom parameter in the per-user config key. loadSetting and
     * saveSetting build the same key, so both must stay in step for saved settings to come back.
     */
    private static final String CONFIG_COMMON_SUFFIX = "_listprintsetting";
    /**
     * 纸张型号
     */
    private static final String PAPER = "paper";
    /**
     * 纸张方向
     */
    private static final String ORPENTATION = "orentation";

    /**
     * 上边距
     */
    private static final String MARGINTOP = "margintop";

    /**
     * 左边距
     */
    private static final String MARGINLEFT = "marginleft";

    /**
     * 下边距
     */
    private static final String MARGINBOTTOM = "marginbottom";

    /**
     * 右边距
     */
    private static final String MARGINRIGHT = "marginright";

    /**
     * 标识
     */
    private static final String FORMID = "formid";

    /**
     * 最大化占满整页
     */
    private static final String WIDE = "wide";
    /**
     * 自定义宽度缩放比例
     */
    private static final String WIDEPROPORTION = "wideproportion";

    /**
     * Model key of the print title. doPrint replaces an empty title with the parent form's name.
     */
    private static final String PRINT_TITLE = "printtitle";

    /**
     * Model key of the list font size. The OK button is blocked while it is empty, and
     * getPaperSetting parses it as a float.
     */
    private static final String LIST_FIELD_FONT = "listfieldfont";

    /**
     * Model key of the line-height mode. Only the value "fixedheight" makes FIXED_HEIGHT_VALUE
     * count; every other mode prints with 18.
     */
    private static final String LIST_LINE_HEIGHT = "listlineheight";

    /**
     * 自定义固定高度
     */
    private static final String FIXED_HEIGHT_VALUE = "fixedheightvalue";

    /**
     * Model key of the print-remark flag, parsed with Boolean.parseBoolean in getPaperSetting.
     */
    private static final String PRINT_REMARK = "printremark";

    /**
     * Model key of the watermark flag. It is restored from the saved JSON through String.valueOf
     * and parseBoolean, so a missing value becomes false.
     */
    private static final String ENABLE_WATERMARK = "enablewatermark";
    /**
     * Model key of the font-family combo. afterCreateNewData fills it from bos_prt_font records,
     * using the font name as the item value.
     */
    private static final String LISTFONT = "listfont";
    /**
     * Model key of the header-merge flag passed to PaperSetting.setMergeListHead.
     */
    private static final String MERGE_LIST_HEAD = "mergelisthead";
    /**
     * Key under which getCustomParams stores the formatted print time. It is present only when
     * hidePrintTime is not "true".
     */
    public static final String PRINT_DATE_TIME = "printDateTime";

    private static final Log log = LogFactory.getLog(PaperSettingPlugin.class);

    /**
     * Registers the three buttons with this plugin; without it neither beforeClick nor click would
     * receive their events.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{"btnok", "btncancel", "restore"});
    }

    /**
     * Restores the user's last saved choices into the new model, then fills the font-family combo.
     * The font list is loaded whether or not a saved setting exists.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // loadSetting gives an empty map when nothing has been saved, which leaves every field at
        // the form's defaults.
        Map<String, Object> setting = this.loadSetting();
        if (!setting.isEmpty()) {
            this.getModel().setValue("paper", setting.get("paper"));
            this.getModel().setValue("orentation", setting.get("orentation"));
            this.getModel().setValue("wrap", setting.get("wrap"));
            this.getModel().setValue("margintop", setting.get("margintop"));
            this.getModel().setValue("marginleft", setting.get("marginleft"));
            this.getModel().setValue("marginbottom", setting.get("marginbottom"));
            this.getModel().setValue("marginright", setting.get("marginright"));
            this.getModel().setValue("enablewatermark", Boolean.parseBoolean(String.valueOf(setting.get("enablewatermark"))));
            // Settings saved without a wide value are treated as custom width at 100 percent.
            if (setting.get("wide") == null) { //默认兼容
                this.getModel().setValue("wide", "customwide");
                this.getModel().setValue("wideproportion", 100);
            } else {
                this.getModel().setValue("wide", setting.get("wide"));
                // The saved proportion only counts for customwide. Any other width mode resets it
                // to 100, so a stale proportion does not carry over into another mode.
                if ("customwide".equals(setting.get("wide"))) {
                    this.getModel().setValue("wideproportion", setting.get("wideproportion"));
                } else {
                    this.getModel().setValue("wideproportion", 100);
                }
            }
            if (setting.get("printtitle") != null) {
                this.getModel().setValue("printtitle", setting.get("printtitle"));
            }
            // A saved size of zero is skipped so the form default stays. For example, a stored 12
            // is applied but a stored 0 is not.
            if (setting.get("listfieldfont") != null && (int) setting.get("listfieldfont") != 0) {
                this.getModel().setValue("listfieldfont", setting.get("listfieldfont"));
            }

            if (setting.get("listlineheight") != null) {
                this.getModel().setValue("listlineheight", setting.get("listlineheight"));
                // Only fixedheight keeps a saved height. With no saved height, or with any other
                // mode, the value falls back to 18, the same number beforeClick and
                // getPaperSetting use.
                if ("fixedheight".equals(setting.get("listlineheight"))) {
                    if (setting.get("fixedheightvalue") != null) {
                        this.getModel().setValue("fixedheightvalue", setting.get("fixedheightvalue"));
                    } else {
                        this.getModel().setValue("fixedheightvalue", 18);
                    }
                } else {
                    this.getModel().setValue("fixedheightvalue", 18);
                }
            }
            if (setting.get(PRINT_REMARK) != null) {
                this.getModel().setValue(PRINT_REMARK, setting.get(PRINT_REMARK));
            }
            if (setting.get(LISTFONT) != null) {
                this.getModel().setValue(LISTFONT, setting.get(LISTFONT));
            }
            if (setting.get(MERGE_LIST_HEAD) != null) {
                this.getModel().setValue(MERGE_LIST_HEAD, setting.get(MERGE_LIST_HEAD));
            }
        }
        // Selects font records for this tenant: those owned by the current tenant or with source
        // "1". The other filters drop four fixed ids, keep only billstatus "B", and drop the
        // record whose number equals the named font when its source is "1". Results come ordered
        // by ordernum, then createtime.
        QFilter qFilter = new QFilter("tenantid", "=", RequestContext.get().getTenantId());
        qFilter.or(new QFilter("source", "=", "1"));
        Object[] ids = {1186818181369438208L, 1186818041472623616L, 1189126456966392832L, 1189125939531885568L};
        QFilter excludeIdsFilter = new QFilter("id", "not in", ids);
        // Written as "number differs OR source differs", so the named font is excluded only among
        // source "1" records. A tenant font with the same number still passes.
        QFilter excludeFontFilter = new QFilter("number", "!=", "Microsoft YaHei").or(new QFilter("source", "!=", "1"));
        QFilter[] filters = new QFilter[]{excludeFontFilter, excludeIdsFilter, qFilter, new QFilter("billstatus", "=", "B")};
        //加载需要打印的字体名称
        DynamicObject[] fonts = BusinessDataServiceHelper.load("bos_prt_font", "number,name,alias", filters, "ordernum asc,createtime asc");
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl(LISTFONT);
        // The combo may be absent from the form layout, in which case the loaded fonts are simply
        // not shown.
        if (comboEdit != null) {
            Set<String> setFonts = new HashSet<>();
            List<ComboItem> comboItems = new ArrayList<>(fonts.length);
            for (DynamicObject font : fonts) {
                String alias = font.getString("alias");
                String name = font.getString("name");
                // Deduplicates by name, so the first record in ordernum/createtime order wins; two
                // records with the same name yield one item. The caption prefers the alias, while
                // the stored value stays the name.
                if (!setFonts.contains(name)) {
                    setFonts.add(name);
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(StringUtils.isNotBlank(alias) ? alias : name));
                    item.setValue(name);
                    comboItems.add(item);
                }
            }
            comboEdit.setComboItems(comboItems);
        }
        super.afterCreateNewData(e);
    }

    /**
     * Runs before click and validates only the OK button. Setting cancel stops click, so nothing
     * is saved or printed.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Button btn = (Button) evt.getSource();
        if ("btnok".equals(btn.getKey())) {
            Object fontValue = this.getModel().getValue("listfieldfont");
            // A null font size would fail the float parse below, so it is stopped here with a tip.
            if (fontValue == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写列表字体大小。", "PaperSettingPlugin_0", "bos-noteprint"));
                evt.setCancel(true);
                return;
            }
            float fontSize = Float.parseFloat(fontValue.toString());
            float currentLineHeight;
            // Effective line height is the fixed value when the mode is fixedheight and a value is
            // present, otherwise 18. This matches what getPaperSetting prints with.
            if ("fixedheight".equals(this.getModel().getValue("listlineheight"))) {
                Object value = this.getModel().getValue("fixedheightvalue");
                if (value != null) {
                    currentLineHeight = Float.parseFloat(value.toString());
                } else {
                    currentLineHeight = 18;
                }
            } else {
                currentLineHeight = 18;
            }
            // Without wrapping, the row must be at least 4 px taller than the font. Example:
            // height 18 with font 15 leaves 3 and is blocked; font 14 leaves 4 and passes. With
            // wrap on, the check is skipped. The wrap field is read with toString, so it must hold
            // a value.
            if (currentLineHeight - fontSize < 4 && !Boolean.parseBoolean(this.getModel().getValue("wrap").toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("“列表字体大小”需小于“固定行高”4px，请调整列表字体大小、固定行高或开启自动换行。", "PaperSettingPlugin_1", "bos-noteprint"));
                evt.setCancel(true);
            }
        }
    }

    /**
     * OK saves, prints and then closes the dialog. Restore resets the four margins and keeps the
     * dialog open. Any other registered button, here btncancel, just closes.
     */
    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        if ("btnok".equals(btn.getKey())) {
            // Saving comes before printing, so the chosen settings persist even when doPrint
            // throws.
            this.saveSetting();
            doPrint();
        } else if ("restore".equals(btn.getKey())) {
            // Restore values are 8.5 for top and bottom, and 10.6 for left and right.
            this.getModel().setValue("margintop", 8.5);
            this.getModel().setValue("marginleft", 10.6);
            this.getModel().setValue("marginbottom", 8.5);
            this.getModel().setValue("marginright", 10.6);
            return;
        }
        this.getView().close();
    }

    /**
     * Prints the grid of the page named by the parentpageid parameter. It returns early for a
     * missing report list, an empty report or a batched report; otherwise it sends the parent's
     * actions and shows the PDF or an error.
     */
    private void doPrint() {
        String parentPageid = (String) this.getView().getFormShowParameter().getCustomParam("parentpageid");
        IFormView view = getFormView(parentPageid);
        String pdfUrl = "";
        // PaperSetting is built from the model before any export, so an empty or unparsable model
        // value fails here before any service is registered.
        PaperSetting setting = getPaperSetting();
        if (StringUtils.isEmpty(setting.getTitle())) {
            setting.setTitle(view.getFormShowParameter().getFormName());
        }
        // 注册字体相关
        IFontService fontService = new FontServiceProvider();
        // The default font, the font and attachment services, and temp-file storage are set on the
        // current ExecuteContext before either export path runs. The batch path also reads the
        // export type from this context.
        fontService.setDefaultFont(new PrtFont("思源宋体 CN", "Source Han Serif CN", "source han serif cn.ttf", true));
        ExecuteContext.get().getServiceProxy().register(fontService);
        ExecuteContext.get().getServiceProxy().register(AttachmentServiceProvider.getProvider());

        // 注册文件存储类型
        ExecuteContext.get().setpFileStorageType(
                new PFileStorageType(FileStorageType.TEMP_FILE.getCode(), FileStorageType.TEMP_FILE.getTimeout()));

        // The parent view is fetched once; it later hosts the batch preview or the
        // bos_printpreview tab.
        IFormView parentView = getParentView();
        // 获取ReportList数据
        if (view instanceof ReportView) {
            ReportView reportView = (ReportView) view;
            ReportList reportList = reportView.getReportList();
            // Returning here still lets click close the dialog, so for a report page without a
            // list the dialog just closes without a message.
            if (reportList == null) {
                return;
            }
            ReportListModel listModel = (ReportListModel) reportList.getReportModel();
            // An empty report shows a message on the report page instead of producing an empty
            // PDF.
            if (listModel.getRowCount() == 0) {
                reportList.getView()
                    .showMessage(ResManager.loadKDString("没有可以引出的数据，请先查询后再导出", "ReportList_0", "", new Object[0]));
                return;
            }
            Map<String, Object> columnSetting = getColumnSetting(reportView, reportList);
            // Reports with more rows than PrintConst.getReportBatchSize() are printed in batches.
            // The returned PrtAttach is saved through the attach service, read back by its task id
            // and previewed by PrintOperationHelper; the single-URL flow below is skipped.
            if (listModel.getRowCount() > PrintConst.getReportBatchSize()) {
                PrtAttach prtAttach = exportPdfBatch(reportList, listModel, columnSetting, setting);
                if (prtAttach != null) {

                    ExecuteService.getAttachService().savePrtResult(prtAttach);
                    String taskId = prtAttach.getTaskId();
                    PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
                    PrintOperationHelper.preview(getView(), parentView, taskId, taskResult.getAttach());
                } else {
                    // A null attach means exportPdfBatch hit an empty header, which already queued
                    // a notification. The generic error is added only when no showMessage action
                    // is pending.
                    boolean hasShowMessage = isHasShowMessage(view);
                    // 关闭模态窗界面
                    getView().sendFormAction(view);
                    if (!hasShowMessage) {
                        view.showErrorNotification(ResManager.loadKDString("打印失败，请查看日志。", "PaperSettingPlugin_2", "bos-noteprint"));
                        // 关闭模态窗界面
                        getView().sendFormAction(view);
                    }
                }
                return;
            }
            // 导出pdf
            pdfUrl = exportPdf(reportList, listModel, columnSetting, setting);
        } else if (view instanceof AbstractListView) {
            // List pages are exported by the list overload. Any other view type leaves pdfUrl
            // empty and ends in the error branch below.
            pdfUrl = exportPdf((AbstractListView) view, setting);
        }
        // 判断主界面ShowMessage
        boolean hasShowMessage = isHasShowMessage(view);
        // 关闭模态窗界面
        getView().sendFormAction(view);
        // hasShowMessage is read before the parent's actions are sent, so a message queued during
        // export suppresses the generic failure notice.
        if (StringUtils.isNotBlank(pdfUrl)) {
            // When the print config asks for it, the URL goes out through dingPreview as an
            // openUrl action and no preview form is opened.
            if (ConfigConstUtil.printWithDingTalk()) {
                dingPreview(getView(), "openUrl", pdfUrl);
                return;
            }
            // Without a main view the page was opened on its own, so the PDF URL is opened
            // directly.
            IFormView mainView = getView().getMainView();
            // 判断是否为独立打开的
            if (mainView == null) {
                getView().openUrl(pdfUrl);
                return;
            }
            // Otherwise a bos_printpreview page opens in a new main tab on the parent view,
            // receiving the URL as its src parameter with reservedSpace set. The parent's actions
            // are then sent so the client receives it.
            FormShowParameter parm = new FormShowParameter();
            parm.setFormId("bos_printpreview");
            parm.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 新标签页
            Map<String, String> reservedSpace = new HashMap<>();
            reservedSpace.put("reservedSpace", "true");
            parm.getOpenStyle().setCustParam(reservedSpace);
            parm.setCustomParam("src", pdfUrl);
            parentView.showForm(parm);
            // 关闭模态窗
            getView().sendFormAction(parentView);
        } else {
            // An empty URL with no message already queued gets a generic failure notice on the
            // parent page.
            if (!hasShowMessage) {
                view.showErrorNotification(ResManager.loadKDString("打印失败，请查看日志。", "PaperSettingPlugin_2", "bos-noteprint"));
                // 关闭模态窗界面
                getView().sendFormAction(view);
            }
        }
    }

    /**
     * Reports whether the view's client proxy has a pending showMessage action, by reading the
     * proxy's private _dctactions map through reflection. Any failure yields false, such as a
     * proxy class without that field or a null map.
     */
    private boolean isHasShowMessage(IFormView view) {
        boolean hasShowMessage = false;
        try {
            IClientViewProxy iClientViewProxy = view.getService(IClientViewProxy.class);
            Field field = iClientViewProxy.getClass().getDeclaredField("_dctactions");
            ReflectionUtils.makeAccessible(field);
            Map<String, Map<String, Object>> actions = (Map<String, Map<String, Object>>) field.get(iClientViewProxy);
            if (actions.containsKey("showMessage")) {

                hasShowMessage = true;
            }
        } catch (Exception e) {

        }
        return hasShowMessage;
    }

    /**
     * 钉钉预览
     */
    private void dingPreview(IFormView view, String action, String url) {
        // Adds a random short printUid to the URL, using "&" because the URL is expected to
        // already carry a query string. The URL, parameter name and value go to
        // buildSecureAccessUrl, and the URL it returns is queued as a client action with openStyle
        // "1".
        String printUid = Uuid8.generateShortUuid();
        url =  url + "&printUid=" + printUid;
        BuildSecureUrlParam buildSecureUrlParam = new BuildSecureUrlParam();
        buildSecureUrlParam.setUrl(url);
        buildSecureUrlParam.setParamName("printUid");
        buildSecureUrlParam.setParamValue(printUid);
        url = LoginServiceHelper.buildSecureAccessUrl(buildSecureUrlParam);
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<>(2);
        param.put("url", url);
        param.put("openStyle", "1");
        clientViewProxy.addAction(action, param);
    }

    private IFormView getFormView(String pageId) {
        try {
            // Prefers the session's full view with plugins. When that is null or the lookup
            // throws, the plugin-less view for the same page id is returned instead, and the
            // exception is logged.
            IFormView view = SessionManager.getCurrent().getView(pageId);
            if (view != null) {
                return view;
            }
            //这个逻辑要调整，不能这样去获取视图，这样获取到的视图 是一个简单的视图
            return SessionManager.getCurrent().getViewNoPlugin(pageId);
        } catch (Exception e) {
            log.error(e);
        }
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    /**
     * Returns the parent of this dialog: the direct parent view, or the plugin-less view for the
     * parent page id when there is none. Any Throwable is logged and the same plugin-less lookup
     * is retried.
     */
    private IFormView getParentView() {
        try {
            // 获取主界面对象
            IFormView parentView = this.getView().getParentView();
            if (parentView == null) {
                parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            }
            return parentView;
        } catch (Throwable e) {
            log.error(e);
            return this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        }
    }

    /**
     * 报表列表导出为pdf
     */
    private String exportPdf(ReportList reportList, ReportListModel listModel, Map<String, Object> columnSetting, PaperSetting info) {

        // Exports a report as one PDF and returns its URL, or "" on an empty header. Columns come
        // from getColumnList with user settings applied and are flattened to visible leaf columns;
        // keys hidden in the user's grid configuration are gathered from its row tree.
        List<AbstractReportColumn> columns = getColumnList(reportList, listModel);
        List<ReportColumn> cols = getReportColumnList(columns, true);
        List<GridConfigurationRow> userGridConfigRows = reportList.getReportListProxy().getUserGridConfigRows();
        Set<String> hideColKeys = new HashSet<>(16);
        for (GridConfigurationRow row : userGridConfigRows) {
            collectHideKeys(hideColKeys, row);
        }
        // The same FormatObject is set on the columns and used for the print time in
        // getCustomParams.
        FormatObject format = getFormat();
        List<AbstractReportColumn> exportColumns = getExportColumns(reportList, columnSetting, cols, hideColKeys, format);
        try {
            GridPdfExporter<AbstractReportColumn> exporter = new GridPdfExporter<>();
            IFormView view = reportList.getView();
            if (view != null) {
                info.setAppId(view.getFormShowParameter().getAppId());
            }
            // All model rows are read first and narrowed below if rows are selected.
            DynamicObjectCollection data = listModel.getRowData(0, listModel.getRowCount());
            AbstractGrid.GridState entryState = reportList.getEntryState();
            int[] selectedRows = entryState.getSelectedRows();
            // Example: selected rows {1, 3} keep data[0] and data[2] in that order. A value of 0,
            // or one above the row count, is logged and skipped. With nothing selected, all rows
            // print.
            if (selectedRows != null && selectedRows.length > 0) {
                DynamicObjectCollection newData = new DynamicObjectCollection();
                for (int selectedRow : selectedRows) {
                    // selectedRows是从1开始的索引，需要转换为0基索引
                    int index = selectedRow - 1;
                    if (index >= 0 && index < data.size()) {
                        // 获取第index条数据
                        newData.add(data.get(index));
                    } else {
                        // 打印警告日志
                        log.warn("Invalid row index: selectedRow={}, calculated index={}, data size={}", selectedRow, index, data.size());
                    }
                }
                data = newData;
            }
            // The number format provider is built from the rows actually printed, not from the
            // whole model.
            NumberFormatProvider numberFormatProvider = ReportColumn.initNumberFormatProvider(data, cols);

            // Besides the flat export columns, the exporter receives the header tree from
            // removeHiddenColumn, which prunes hidden children out of the group objects that
            // getColumnList returned.
            return exporter.export(exportColumns, data, numberFormatProvider, info, columnSetting,
                removeHiddenColumn(exportColumns, columns, columnSetting, hideColKeys), getCustomParams(format));
        } catch (KDException e) {
            // An empty report header shows its own notification and falls through to return "".
            // Every other failure is rethrown as a system error, and non-KD exceptions are logged
            // first.
            if (e.getErrorCode().equals(BosErrorCode.reportHeadEmpty)) {
                reportList.getView().showErrorNotification(BosErrorCode.reportHeadEmpty.getMessage());
            } else {
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }
        return "";
    }

    /**
     * Batched version of the report export. It prepares columns the same way but turns batch mode
     * on, writes one PDF per batch and records them all in a PrtAttach under a new task id.
     * Returns null on an empty header.
     */
    private PrtAttach exportPdfBatch(ReportList reportList, ReportListModel listModel, Map<String, Object> columnSetting, PaperSetting info) {

        List<AbstractReportColumn> columns = getColumnList(reportList, listModel);
        List<ReportColumn> cols = getReportColumnList(columns, true);
        List<GridConfigurationRow> userGridConfigRows = reportList.getReportListProxy().getUserGridConfigRows();
        Set<String> hideColKeys = new HashSet<>(16);
        for (GridConfigurationRow row : userGridConfigRows) {
            collectHideKeys(hideColKeys, row);
        }
        FormatObject format = getFormat();
        List<AbstractReportColumn> exportColumns = getExportColumns(reportList, columnSetting, cols, hideColKeys, format);
        try {
            GridPdfExporter<AbstractReportColumn> exporter = new GridPdfExporter<>();
            exporter.setBatchPrint(true);
            IFormView view = reportList.getView();
            if (view != null) {
                info.setAppId(view.getFormShowParameter().getAppId());
            }
            // 获取PrtAttach
            PrtAttach attach = new PrtAttach();
            // The task id comes from the id sequence of t_svc_printresult; doPrint later uses this
            // id to read the saved result back.
            String taskId = String.valueOf(DB.genLongId("t_svc_printresult"));
            attach.setTaskId(taskId);
            attach.setUserId(RequestContext.get().getUserId());
            attach.setDiskType(FileStorageType.TEMP_FILE.getCode());
            attach.setExtType(ExecuteContext.get().getExpType());

            // 获取选中集合
            List<Integer> selectedRowList = null;
            AbstractGrid.GridState entryState = reportList.getEntryState();
            int[] selectedRows = entryState.getSelectedRows();
            // Selected row numbers are handed to the visitor unchanged; with none selected the
            // list stays null.
            if (selectedRows.length > 0) {
                selectedRowList = new ArrayList<>(selectedRows.length);
                for (int selectedRow : selectedRows) {
                    selectedRowList.add(selectedRow);
                }
            }
            // 获取数据对象
            ReportListBatchVisitor visitor = new ReportListBatchVisitor(listModel, selectedRowList);
            // fileIndex numbers the details from 0 and advances in step with the exporter's own
            // file index.
            int fileIndex = 0;
            while (visitor.hasNext()) {
                DynamicObjectCollection data = visitor.getData();
                // A null batch ends the export early, returning the files produced so far.
                if (data == null) {
                    return attach;
                }
                NumberFormatProvider numberFormatProvider = ReportColumn.initNumberFormatProvider(data, cols);
                String filePath = exporter.export(exportColumns, data, numberFormatProvider, info, columnSetting,
                        removeHiddenColumn(exportColumns, columns, columnSetting, hideColKeys), getCustomParams(format));
                // 获取AttachDetail
                PrtAttach.AttachDetail attachDetail = new PrtAttach.AttachDetail();
                // Each batch file becomes a detail with source "B", its path, the exporter's
                // current file name and its position.
                attachDetail.setFileName(exporter.getFileName());
                attachDetail.setSource("B");
                attachDetail.setFilePath(filePath);
                attachDetail.setSeq(fileIndex);
                attach.addAttachDetail(attachDetail);
                // 增加文件序号
                exporter.incrementFileIndex();
                fileIndex += 1;
            }
            return attach;
        } catch (KDException e) {
            if (e.getErrorCode().equals(BosErrorCode.reportHeadEmpty)) {
                reportList.getView().showErrorNotification(BosErrorCode.reportHeadEmpty.getMessage());
            } else {
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }
        return null;
    }

    /**
     * Builds the flat list of columns to print, in input order. Operation columns are skipped and
     * user formats are set (recursively for groups). A column is then dropped when its field is
     * unreadable for the user, set invisible in the saved column settings, or hidden in the grid
     * configuration.
     */
    private List<AbstractReportColumn> getExportColumns(ReportList reportList, Map<String, Object> columnSetting, List<ReportColumn> cols, Set<String> hideColKeys, FormatObject format) {
        List<AbstractReportColumn> exportColumns = new ArrayList<>();
        FieldControlRule fieldControlRule = getFieldControlRule(reportList);
        for (AbstractReportColumn abstractReportColumn : cols) {
            if (abstractReportColumn instanceof ReportOperationColumn) {
                continue;
            }
            // 为导出列设置用户格式
            if (abstractReportColumn instanceof ReportColumnGroup) {
                List<AbstractReportColumn> childrens = ((ReportColumnGroup) abstractReportColumn).getChildren();
                for (AbstractReportColumn child : childrens) {
                    if (child instanceof ReportOperationColumn) {
                        continue;
                    }
                    if (child instanceof ReportColumnGroup) {
                        recurGroupColumnUserFormat((ReportColumnGroup) child, format);
                    } else {
                        child.setUserFormat(format);
                    }
                }
            } else {
                abstractReportColumn.setUserFormat(format);
            }
            // Every remaining column is cast to ReportColumn to read its field key. The permission
            // check compares only the part before the first dot, so "org.name" is checked as
            // "org".
            String fieldKey = ((ReportColumn) abstractReportColumn).getFieldKey();
            // 过滤掉无权限字段
            if (null != fieldControlRule && null != fieldControlRule.getCanNotReadFields()
                && fieldControlRule.getCanNotReadFields().contains(fieldKey.split("\\.")[0])) {
                continue;
            }
            // 判断当前column是否被列表配置隐藏
            boolean isHidden = isHiddenColumn(fieldKey, columnSetting);
            // A column must pass both checks: visible in the cv map (absent keys count as visible)
            // and not among the grid configuration's hidden keys.
            if (!isHidden && !hideColKeys.contains(fieldKey)) {
                exportColumns.add(abstractReportColumn);
            }
        }
        return exportColumns;
    }

    /**
     * Returns the saved grid settings of the report. The user setting under the page's setting key
     * is a JSON map keyed by control, and the entry for this report list is returned. With no
     * setting an empty map is returned; with a setting lacking that key, null.
     */
    private Map<String, Object> getColumnSetting(ReportView reportView, ReportList reportList) {
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), reportView.getFormShowParameter().getSettingKey());
        Map<String, Object> columnSetting = new HashMap<>();
        if (StringUtils.isNotBlank(setting)) {

            Map<String, Object> settingMap = SerializationUtils.fromJsonString(setting, Map.class);
            columnSetting = (Map<String, Object>) settingMap.get(reportList.getKey());
        }
        return columnSetting;
    }

    /**
     * Prunes a group in place, removing leaves whose key is hidden and subgroups that end up
     * empty. Returns true when nothing remains: children {a hidden, b} leaves {b} and returns
     * false, while {a hidden} returns true, as does an empty group.
     */
    private boolean hideGroupChildrenCol(ReportColumnGroup group, Set<String> hideColKeys) {
        List<AbstractReportColumn> children = group.getChildren();
        // 若列表没有任何下级，则返回该列组不可见
        if (CollectionUtils.isEmpty(children)) {
            return true;
        }
        // 能走到这里，说明children中还有普通列或者列组
        boolean res = true;
        Iterator<AbstractReportColumn> iterator = children.iterator();
        while (iterator.hasNext()) {
            AbstractReportColumn next = iterator.next();
            if (next instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) next;
                String fieldKey = reportColumn.getFieldKey();
                if (hideColKeys.contains(fieldKey)) {
                    iterator.remove();
                    continue;
                }
            }

            if (next instanceof ReportColumnGroup) {
                ReportColumnGroup columnGroup = (ReportColumnGroup) next;
                boolean isHide = hideGroupChildrenCol(columnGroup, hideColKeys);
                if (isHide) {
                    iterator.remove();
                    continue;
                }
            }
            // Reached only for a child that was kept, so one kept child makes the whole group
            // visible.
            res = false;
        }
        return res;
    }

    /**
     * Adds the key of every row marked hidden anywhere in the tree. Children are visited whether
     * or not their parent is hidden, and a child's key is added only when the child itself is
     * hidden. Example: hidden group g with children x (hidden) and y adds g and x.
     */
    private void collectHideKeys(Set<String> hideColKeys, GridConfigurationRow row) {
        List<GridConfigurationRow> rowChildren = row.getChildren();
        if (row.isHide()) {
            hideColKeys.add(row.getFieldKey());
            if (!CollectionUtils.isEmpty(rowChildren)) {
                rowChildren.forEach(r -> collectHideKeys(hideColKeys, r));
            }
            return;
        }
        if (!CollectionUtils.isEmpty(rowChildren)) {
            rowChildren.forEach(r -> collectHideKeys(hideColKeys, r));
        }
    }

    /**
     * Flattens the column tree into leaf ReportColumns in display order. With isOnlyVisible set,
     * hidden leaves are left out; groups contribute only their descendants.
     */
    private List<ReportColumn> getReportColumnList(List<kd.bos.entity.report.AbstractReportColumn> reportColumns,
                                                   boolean isOnlyVisible) {
        ArrayList<ReportColumn> cols = new ArrayList<>();
        setReportColumns(reportColumns, cols, isOnlyVisible);
        return cols;
    }

    private void setReportColumns(List<kd.bos.entity.report.AbstractReportColumn> acols, List<ReportColumn> cols,
                                  boolean isOnlyVisible) {
        for (kd.bos.entity.report.AbstractReportColumn acol : acols) {
            // A hidden leaf falls to the else branch, which only descends when the element is a
            // group, so the leaf is dropped.
            if ((acol instanceof ReportColumn) && (!isOnlyVisible || !((ReportColumn) acol).isHide())) {
                cols.add((ReportColumn) acol);
            } else {
                if (acol instanceof ReportColumnGroup) {
                    setReportColumns(((ReportColumnGroup) acol).getChildren(), cols, isOnlyVisible);
                }
            }
        }
    }

    /**
     * Returns the user's number, date and time formats. When the parent page is a report and the
     * user has stored the isshowzero grid option, that value decides whether zero values are
     * shown. The returned object is changed in place.
     */
    private FormatObject getFormat() {
        FormatObject formatObject = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
        NumberFormatObject numberFormat = formatObject.getNumberFormat();
        if (numberFormat != null) {
            IFormView parentView = getParentView();
            if (parentView instanceof IReportView) {
                String formId = parentView.getFormShowParameter().getFormId();
                DynamicObject parameter = ParameterReader.getUserOptionParameter(RequestContext.get().getCurrUserId(),
                        formId, "bos_gridoptiontpl", UserParaType.GRID, "reportlistap");
                if (parameter != null && parameter.containsProperty("isshowzero")) {
                    boolean isShowZero = parameter.getBoolean("isshowzero");
                    numberFormat.setShowZero(isShowZero);
                }
            }
        }
        return formatObject;
    }

    /**
     * Applies the user's and plugins' adjustments to the report columns in this order: saved hide
     * flags (top-level columns only), saved widths, the afterCreateColumn plugin event, merging of
     * single-column groups, single-org context, and product-level hidden fields. The list from
     * getColumns is changed and returned; it is not copied here.
     */
    private List<AbstractReportColumn> getColumnList(ReportList reportList, IReportListModel reportModel) {
        String key = reportList.getView().getEntityId() + "_" + reportList.getKey() + "_reportcolumnsmap";
        String columnsSetting = reportList.getModel().getCurrUserSetting(key);
        String json = reportList.getModel().getCurrUserSetting(reportList.getView().getFormShowParameter().getSettingKey());
        List<AbstractReportColumn> columns = reportModel.getColumns();
        // The hide map is stored as Base64 serialized data keyed by field key. A key with no entry
        // leaves the column's current flag.
        if (columnsSetting != null) {
            Map<String, Boolean> map = (Map<String, Boolean>) SerializationUtils.deSerializeFromBase64(columnsSetting);
            for (AbstractReportColumn column : columns) {
                if (column instanceof ReportColumn) {
                    ReportColumn c = (ReportColumn) column;
                    if (map.get(c.getFieldKey()) != null) {
                        c.setHide(map.get(c.getFieldKey()));
                    }
                }
            }
        }
        if (json != null) {
            for (AbstractReportColumn column : columns) {
                this.resovleColumn(column, json);
            }
        }
        // The plugin event fires before mergeColumn, so groups produced by its handlers are merged
        // as well.
        FormViewPluginProxy pluginProxy = this.getView().getService(FormViewPluginProxy.class);
        if (pluginProxy instanceof ReportViewPluginProxy) {
            ((ReportViewPluginProxy) pluginProxy).fireAfterCreateColumn(reportList.getKey(), columns,
                    reportModel.getReportQueryParam(), reportModel.getOtherQueryParam());
        }
        mergeColumn(columns);
        SingleOrgContextHelper.createReportSingleOrgContext(columns);
        filterBlackList(reportList.getView().getEntityId(), columns);
        return columns;
    }

    /**
     * Hides report columns whose field keys the product setting service lists for this entity. A
     * blank entity id, null columns or an empty list change nothing.
     */
    private void filterBlackList(String entityId, List<AbstractReportColumn> columns) {
        if (StringUtils.isBlank(entityId) || columns == null) {
            return;
        }
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String> ctrls = service.getFormDisVistCtl(entityId);
        if (ctrls == null || ctrls.isEmpty()) {
            return;
        }
        setBlackListColumn(ctrls, columns);
    }

    /**
     * Walks groups recursively, so a listed key is hidden at any depth.
     */
    private void setBlackListColumn(List<String> ctrls, List<AbstractReportColumn> columns) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                if (ctrls.contains(((ReportColumn) column).getFieldKey())) {
                    ((ReportColumn) column).setHide(true);
                }
            } else {
                if (column instanceof ReportColumnGroup) {
                    List<AbstractReportColumn> children = ((ReportColumnGroup) column).getChildren();
                    setBlackListColumn(ctrls, children);
                }
            }
        }
    }

    /**
     * Replaces, depth first, each group that shows at most one column with its children at the
     * same position. Example: group "Amount" with one visible child amt, flagged to hide a
     * single-column row, and one hidden child becomes those two columns, with amt captioned
     * "Amount". A group whose single visible child lacks that flag stays.
     */
    private void mergeColumn(List<AbstractReportColumn> columns) {
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (column instanceof ReportColumnGroup) {
                List<AbstractReportColumn> cols = ((ReportColumnGroup) column).getChildren();
                mergeColumn(cols);
                if (isOnlyOneVisibleColumn(cols)) {
                    columns.remove(i);
                    for (AbstractReportColumn col : cols) {
                        if (isVisible(col)) {
                            col.setCaption(column.getCaption());
                        }
                    }
                    // Inserting at i keeps the order. The loop then moves to i + 1, the second
                    // inserted child; the first was already merged by the recursive call above.
                    columns.addAll(i, cols);
                }
            }
        }
    }

    /**
     * Returns false when two or more columns are visible. With exactly one visible, the answer
     * follows that column's isHideSingleColumnRow. With none visible it returns true, so an
     * all-hidden group is also flattened.
     */
    private boolean isOnlyOneVisibleColumn(List<AbstractReportColumn> columns) {
        List<AbstractReportColumn> cols = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (isVisible(column)) {
                cols.add(column);
                if (cols.size() > 1) {
                    return false;
                }
            }
        }
        if (cols.size() == 1 && cols.get(0) != null) {
            if (!cols.get(0).isHideSingleColumnRow()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A leaf counts when it is not hidden, and a group counts when any descendant leaf does. Other
     * column types never count.
     */
    private boolean isVisible(AbstractReportColumn column) {
        if (column instanceof ReportColumn && !((ReportColumn) column).isHide()) {
            return true;
        } else {
            if (column instanceof ReportColumnGroup) {
                List<AbstractReportColumn> columns = ((ReportColumnGroup) column).getChildren();
                for (int i = 0; i < columns.size(); i++) {
                    if (isVisible(columns.get(i))) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Reads a column's saved width from the JSON path reportlistap.cw.<fieldKey>, applying only
     * Integer values. For example, {"reportlistap":{"cw":{"qty":120}}} gives qty the width "120".
     * Groups recurse, and the JSON is parsed again on each call.
     */
    private void resovleColumn(AbstractReportColumn column, String json) {
        JSONObject settings = JSON.parseObject(json);
        if (column instanceof ReportColumn) {
            ReportColumn c = (ReportColumn) column;
            if (settings != null && settings.getJSONObject("reportlistap") != null) {
                JSONObject colObject = settings.getJSONObject("reportlistap").getJSONObject("cw");
                if (colObject != null && colObject.get(c.getFieldKey()) != null && colObject.get(c.getFieldKey()) instanceof Integer) {
                    int widthObj = (Integer) colObject.get(c.getFieldKey());
                    c.setWidth(new LocaleString(widthObj + ""));
                }
            }
        } else if (column instanceof ReportColumnGroup) {
            ReportColumnGroup g = (ReportColumnGroup) column;
            for (AbstractReportColumn r : g.getChildren()) {
                this.resovleColumn(r, json);
            }
        }
    }

    /**
     * 对列组中的数字列表格式化
     *
     * @param column 列组
     * @param format 格式化对象
     */
    protected void recurGroupColumnUserFormat(ReportColumnGroup column, FormatObject format) {
        // Calls setUserFormat on every non-group descendant at any depth; a null or empty child
        // list changes nothing.
        List<AbstractReportColumn> children = column.getChildren();
        if (children != null && !children.isEmpty()) {
            for (AbstractReportColumn col : children) {
                if (col instanceof ReportColumnGroup) {
                    recurGroupColumnUserFormat(((ReportColumnGroup) col), format);
                } else {
                    col.setUserFormat(format);
                }
            }
        }
    }

    /**
     * True only when the cv map of the settings has the key and its value is false. Missing
     * settings, a missing cv map or an absent key count as visible. Example: cv {"org_name":
     * false} hides field org.name, because dots in the key become underscores.
     */
    private boolean isHiddenColumn(String fieldKey, Map<String, Object> gridInfo) {
        boolean isHidden = false;
        if (gridInfo != null) {
            Map<String, Object> columnVisible = (Map<String, Object>) gridInfo.get("cv");
            if (columnVisible != null) {
                String replaceName = fieldKey;
                if (fieldKey.contains(".")) {
                    // columnVisible中的key以下划线代替点号
                    replaceName = fieldKey.replace('.', '_');
                }
                if (columnVisible.containsKey(replaceName)) {
                    boolean visible = (boolean) columnVisible.get(replaceName);
                    if (!visible) {
                        isHidden = true;
                    }
                }
            }
        }
        return isHidden;
    }

    /**
     * Builds the top-level header list passed to the exporter. A column stays unless
     * isHiddenOrUnlistedColumn rejects it, and a group stays only if pruning leaves it a child.
     * Groups pruned empty are also removed from rawColumns, and pruning changes the group objects
     * themselves.
     */
    private List<AbstractReportColumn> removeHiddenColumn(List<AbstractReportColumn> exportColumns,
                                                          List<AbstractReportColumn> rawColumns,
                                                          Map<String, Object> columnSetting, Set<String> hideColKeys) {
        List<AbstractReportColumn> showColumns = new ArrayList<>(10);
        Iterator<AbstractReportColumn> iterator = rawColumns.iterator();
        while (iterator.hasNext()) {
            AbstractReportColumn column = iterator.next();
            String fieldKey = "";
            if (column instanceof ReportColumn) {
                fieldKey = ((ReportColumn) column).getFieldKey();
            } else if (column instanceof ReportColumnGroup) {
                fieldKey = ((ReportColumnGroup) column).getFieldKey();
            }
            boolean isHidden = isHiddenOrUnlistedColumn(fieldKey, columnSetting);
            if (!isHidden) {
                if (column instanceof ReportColumnGroup) {
                    boolean hide = hideGroupChildrenCol((ReportColumnGroup) column, hideColKeys);
                    if (hide) {
                        iterator.remove();
                        continue;
                    }
                    showColumns.add(column);
                } else {
                    showColumns.add(column);
                }
            }
        }
        return showColumns;
    }

    /**
     * Stricter than isHiddenColumn: once a cv map exists, a key absent from it also counts as
     * hidden. Example: cv {"qty": true} keeps qty but hides price. Without settings or a cv map
     * nothing is hidden.
     */
    private boolean isHiddenOrUnlistedColumn(String fieldKey, Map<String, Object> gridInfo) {
        boolean isHidden = false;
        if (gridInfo != null) {
            Map<String, Object> columnVisible = (Map<String, Object>) gridInfo.get("cv");
            if (columnVisible != null) {
                String replaceName = fieldKey;
                if (fieldKey.contains(".")) {
                    // columnVisible中的key以下划线代替点号
                    replaceName = fieldKey.replace('.', '_');
                }
                if (columnVisible.containsKey(replaceName)) {
                    boolean visible = (boolean) columnVisible.get(replaceName);
                    if (!visible) {
                        isHidden = true;
                    }
                } else {
                    isHidden = true;
                }
            }
        }
        return isHidden;
    }

    /**
     * Appends every leaf below the group to result, depth first; empty or null children add
     * nothing.
     */
    private void initChildren(ReportColumnGroup reportColumnGroup, List<AbstractReportColumn> result) {
        if (!CollectionUtils.isEmpty(reportColumnGroup.getChildren())) {
            for (AbstractReportColumn temp : reportColumnGroup.getChildren()) {
                if (temp instanceof ReportColumnGroup) {
                    initChildren((ReportColumnGroup) temp, result);
                } else {
                    result.add(temp);
                }
            }
        }
    }

    /**
     * Merges the user's field-permission rules for this report's entity that apply to the current
     * org. The org is read from the main-org field of the report's data, or from the request
     * context when the entity has none. Returns null when no rules come back.
     */
    private FieldControlRule getFieldControlRule(ReportList reportList) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId,
                ShowFormHelper.getBizAppId(reportList.getView().getFormShowParameter()),
                reportList.getView().getEntityId());
        FieldControlRule fieldControlRule = null;
        String mainOrg = reportList.getModel().getDataEntityType().getMainOrg();
        long orgId;
        if (StringUtils.isNotBlank(mainOrg)) {
            orgId = getMainOrgId(reportList, mainOrg);
        } else {
            orgId = RequestContext.get().getOrgId();
        }
        if (fieldControlRules == null) {
            return null;
        } else {
            fieldControlRule = new FieldControlRule();
            fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
            fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
            fieldControlRule.setCanNotReadFields(new HashSet<>());
            fieldControlRule.setCanNotWriteFields(new HashSet<>());
        }
        for (FieldControlRuleDto ruleDto : fieldControlRules.getFieldControlRuleDtos()) {
            // A rule applies when its main org equals orgId, or when it includes sub-orgs and
            // orgId is among them. Example: orgId 100 matches a rule for org 1 that includes
            // sub-orgs and lists 100.
            if (!Objects.equals(ruleDto.getMainOrgId(), orgId) && (!ruleDto.getIncludeSubOrg() || !ruleDto.getSubOrgId().contains(orgId))) {
                continue;
            }
            FieldControlRule rule = ruleDto.getFieldControlRule();
            if (rule != null) {
                fieldControlRule.getCanNotReadRuleFields().addAll(rule.getCanNotReadRuleFields());
                fieldControlRule.getCanNotWriteRuleFields().addAll(rule.getCanNotWriteRuleFields());
                fieldControlRule.getCanNotReadFields().addAll(rule.getCanNotReadFields());
                fieldControlRule.getCanNotWriteFields().addAll(rule.getCanNotWriteFields());
            }

        }
        return fieldControlRule;
    }

    /**
     * Returns the main-org id from the report's data: the primary key of a referenced object, or a
     * raw Long. An empty field, or any other value type, gives -1.
     */
    private long getMainOrgId(ReportList reportList, String mainOrg) {
        DynamicObject obj = reportList.getView().getModel().getDataEntity();
        long orgId = -1L;
        Object orgObj = obj.get(mainOrg);
        if (orgObj == null) {
            return orgId;
        }
        if (orgObj instanceof DynamicObject) {
            orgId = Long.parseLong(String.valueOf(((DynamicObject) orgObj).getPkValue()));
        } else if (orgObj instanceof Long) {
            orgId = (Long) orgObj;
        }
        return orgId;
    }

    /**
     * 列表导出为pdf
     */
    private String exportPdf(AbstractListView listView, PaperSetting info) {
        // Exports a bill list. Rows come from getQueryResult; saved column settings come from the
        // user setting under the grid view's key, with visibility and group widths added into that
        // map; columns are limited to those in the grid. Returns the URL, or "" on an empty
        // header.
        BillList billList = (BillList) listView.getControl("billlistap");
        QueryResult queryReslt = getQueryResult(listView, billList);
        // 获取列表控件key
        String gridViewKey = "";
        // The first ListGridView child supplies the key for the saved settings; without one the
        // key stays "".
        Optional<Control> opt = billList.getItems().stream().filter(p -> p instanceof ListGridView).findFirst();
        if (opt.isPresent()) {
            ListGridView gridView = (ListGridView) opt.get();
            gridViewKey = gridView.getKey();
        }
        String setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), listView.getFormShowParameter().getSettingKey());
        Map<String, Object> columnSetting = new HashMap<>();
        if (StringUtils.isNotBlank(setting)) {

            Map<String, Object> settingMap = SerializationUtils.fromJsonString(setting, Map.class);
            columnSetting = (Map<String, Object>) settingMap.get(gridViewKey);
        }
        FieldControlRules fieldControlRules = billList.getFieldControlRules();

        String tempUrl = "";
        try {
            ListPdfExporter<IBaseColumn> exporter = new ListPdfExporter<>();
            // Lists use the check-right app id, whereas reports use the plain app id.
            info.setAppId(listView.getFormShowParameter().getCheckRightAppId());
            // With a null format, getCustomParams loads the user format only when the print time
            // is shown.
            Map<String, Object> customParams = getCustomParams(null);
            columnSetting.put("userConfigColumnSettings", parseUserConfigColumnSettings(billList));
            collectGroupW(billList, columnSetting);
            // 列表没有分录时gridview会取不到
            ListGridView gridView = null;
            for (Control item : billList.getItems()) {
                if (item instanceof ListGridView) {
                    gridView = (ListGridView) item;
                    break;
                }
            }
            // When no grid view exists this set stays empty, so getListColumns drops every column
            // that is a Control.
            Set<String> gridControlKeySet = new HashSet<>(16);
            if (gridView != null) {
                gridControlKeySet = gridView.getItems().stream().map(Control::getKey).collect(Collectors.toSet());
            }
            List<IListColumn> columns = getListColumns(listView, gridControlKeySet);
            tempUrl = exporter.export(fieldControlRules, listView.getBillFormId(), columns, queryReslt, columnSetting, info, customParams);
            return tempUrl;
        } catch (KDException e) {
            if (e.getErrorCode().equals(BosErrorCode.reportHeadEmpty)) {
                listView.showErrorNotification(BosErrorCode.reportHeadEmpty.getMessage());
            } else {
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }
        } catch (Exception e) {

            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }
        return tempUrl;
    }

    //列组按比例划分
    private void collectGroupW(BillList billList, Map<String, Object> columnSetting) {
        // Gives members of column groups a width taken from the group's saved width when they have
        // none of their own. It finds the child of the bill list whose key equals the list grid
        // view key (the last match if there are several) and handles each top-level
        // ListColumnGroup.
        Map<String, Object> columnWidth = (Map<String, Object>) columnSetting.get("cw");
        if (columnWidth != null) {
            Container gridView = null;
            String listGridViewKey = billList.getListGridViewKey();
            List<Control> containers = billList.getItems();
            for (Control c : containers) {
                if (c.getKey().equals(listGridViewKey)) {
                    gridView = (Container) c;
                }
            }
            if (null == gridView) {
                return;
            }
            List<kd.bos.form.control.Control> items = gridView.getItems();
            for (kd.bos.form.control.Control item : items) {
                if (item instanceof ListColumnGroup) {
                    collectGoupChildrenW(columnWidth, (ListColumnGroup) item);
                }
            }

        }
    }

    /**
     * Splits a group's saved width evenly over its direct children using integer division: 300
     * over 4 children gives 75 each, and 310 gives 77. Only children without a saved width get a
     * share, and subgroups then pass their own width on. A group without a saved width leaves its
     * children untouched.
     */
    private void collectGoupChildrenW(Map<String, Object> columnWidth, ListColumnGroup group) {
        String listFieldKey = String.valueOf(group.getListFieldKey());
        listFieldKey = getListFieldKey(listFieldKey);
        if (columnWidth.containsKey(listFieldKey)) {
            Integer width = (Integer) columnWidth.get(listFieldKey);
            List<Control> childrenItem = group.getItems();
            if (!CollectionUtils.isEmpty(childrenItem)) {
                int iW = width / childrenItem.size();
                for (Control control : childrenItem) {
                    if (control instanceof IListColumn) {
                        IListColumn listColumn = (IListColumn) control;
                        String fieldKey = String.valueOf(listColumn.getListFieldKey());
                        fieldKey = getListFieldKey(fieldKey);
                        if (!columnWidth.containsKey(fieldKey)) {
                            columnWidth.put(fieldKey, iW);
                        }
                    } else if (control instanceof ListColumnGroup) {
                        ListColumnGroup listColumnGroup = (ListColumnGroup) control;
                        String fieldKey = String.valueOf(listColumnGroup.getListFieldKey());
                        fieldKey = getListFieldKey(fieldKey);
                        if (!columnWidth.containsKey(fieldKey)) {
                            columnWidth.put(fieldKey, iW);
                        }
                        collectGoupChildrenW(columnWidth, listColumnGroup);
                    }
                }
            }
        }
    }

    /**
     * Saved column maps use underscores in place of dots, so org.name is looked up as org_name.
     */
    @NotNull
    private String getListFieldKey(String listFieldKey) {
        if (listFieldKey.contains(".")) {
            listFieldKey = listFieldKey.replace('.', '_');
        }
        return listFieldKey;
    }

    /**
     * Builds visibility per list field key, in traversal order, from the bill list's field control
     * columns and their nested items.
     */
    private Map<String, Boolean> parseUserConfigColumnSettings(BillList billList) {
        Map<String, Boolean> userConfigColumnSettings = new LinkedHashMap<>();
        for (Map<String, Object> listFieldsControlColumn : billList.getListFieldsControlColumns()) {
            parseUserConfigColumnSetting(userConfigColumnSettings, listFieldsControlColumn);
        }
        return userConfigColumnSettings;
    }

    /**
     * An entry lacking visible or listFieldKey is ignored along with its items, and a visible
     * value that is not an integer is logged and skipped. The first occurrence of a key wins; a
     * repeat is skipped together with its items. Visibility comes from
     * ViewCommonUtil.getListColumnVisible with the lookup flag of the parent list.
     */
    private void parseUserConfigColumnSetting(Map<String, Boolean> userConfigColumnSettings,
                                              Map<String, Object> listFieldsControlColumn) {
        Object visibleObj;
        Object listFieldKeyObj;
        if ((visibleObj = listFieldsControlColumn.get("visible")) != null
            && (listFieldKeyObj = listFieldsControlColumn.get("listFieldKey")) != null) {
            int visibleValue;
            try {
                visibleValue = Integer.parseInt(visibleObj.toString());
            } catch (NumberFormatException e) {
                log.error("NumberFormatException, visibleObj=%s", visibleObj);
                return;
            }
            String listFieldKey = listFieldKeyObj.toString();
            if (null != userConfigColumnSettings.get(listFieldKey)) {
                return;
            }
            userConfigColumnSettings.put(listFieldKey, ViewCommonUtil.getListColumnVisible(true, isLookup(), visibleValue));
            Object itemObj;
            if ((itemObj = listFieldsControlColumn.get("items")) instanceof List) {
                List<Map> items = (List<Map>) itemObj;
                for (Map item : items) {
                    parseUserConfigColumnSetting(userConfigColumnSettings, item);
                }
            }
        }
    }

    /**
     * Whether the parent list was opened for lookup. It requires the parent view to be an
     * IListView with a ListShowParameter, and it is evaluated again for each entry.
     */
    private boolean isLookup() {
        IListView listView = (IListView) getParentView();
        ListShowParameter listShowParameter = (ListShowParameter) listView.getFormShowParameter();
        return listShowParameter.isLookUp();
    }

    /**
     * Builds header and footer switches for the exporter, copied as strings from this dialog's
     * parameters with "false" as the default; a Boolean true becomes "true". The print time is
     * added unless hidePrintTime is "true", and the user format is loaded only when none was
     * passed.
     */
    private Map<String, Object> getCustomParams(FormatObject format) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String hidePrintUser = String.valueOf(params.getOrDefault("hidePrintUser", "false"));
        String hidePrintTime = String.valueOf(params.getOrDefault("hidePrintTime", "false"));
        String hidePrintPageNum = String.valueOf(params.getOrDefault("hidePrintPageNum", "false"));
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("hidePrintUser", hidePrintUser);
        customParams.put("hidePrintTime", hidePrintTime);
        customParams.put("hidePrintPageNum", hidePrintPageNum);
        if (!"true".equals(String.valueOf(customParams.getOrDefault("hidePrintTime", "false")))) {
            if (format == null) {
                format = getFormat();
            }
            String printDateTime = formatData(format);
            customParams.put(PRINT_DATE_TIME, printDateTime);
        }
        return customParams;
    }

    /**
     * Returns the columns shown in the list, in order. It skips Controls outside the grid, columns
     * without a field key, and repeats of a field key already taken.
     */
    private List<IListColumn> getListColumns(AbstractListView listView, Set<String> gridControlKeySet) {
        List<IListColumn> columns = new ArrayList<>();
        for (IListColumn col : listView.getShowListColumns()) {
            if (col instanceof Control && !gridControlKeySet.contains(((Control) col).getKey())) {
                continue;
            }

            if (col.getListFieldKey() == null) {
                continue;
            }
            boolean isExist = columns.stream().anyMatch(p -> p.getListFieldKey().contentEquals(col.getListFieldKey()));
            if (!isExist) {
                columns.add(col);
            }
        }
        return columns;
    }

    /**
     * Formats the current time as text for the printout. With a user format and a user time zone,
     * the pattern is the date format, a space and the time format, so "yyyy-MM-dd" and "HH:mm:ss"
     * give "yyyy-MM-dd HH:mm:ss" in the user's zone with the format's am and pm words. Otherwise
     * the fixed pattern at the end is used in the JVM's default zone.
     */
    private String formatData(FormatObject formatObject) {
        InteTimeZone userTimeZone;
        // 使用用户时区
        if (formatObject != null && (userTimeZone = InteTimeZone.getUserTimeZone(RequestContext.get().getCurrUserId())) != null) {
            DateFormatObject dateFormat = formatObject.getDateFormat();
            TimeFormatObject timeFormat = formatObject.getTimeFormat();
            String fmtString = timeFormat.getTimeFormat();
            if (dateFormat != null) {
                fmtString = dateFormat.getDateFormat() + " " + fmtString;
            }
            SimpleDateFormat sdf = null;
            Locale locale = timeFormat.getLocale();
            if (locale != null) {
                // The locale's medium time instance supplies locale-specific symbols before the
                // pattern is replaced.
                sdf = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
            } else {
                sdf = (SimpleDateFormat) SimpleDateFormat.getTimeInstance();
            }

            // Some locales default to a non-Gregorian calendar, such as the Buddhist calendar for
            // Thai, which would shift the printed year. A Gregorian calendar for the same locale
            // is put in its place.
            if (locale != null && !sdf.getCalendar().getClass().isAssignableFrom(GregorianCalendar.class)) {
                // 非公历日历时改用公历
                GregorianCalendar calendar = (GregorianCalendar) new Calendar.Builder()
                    .setLocale(locale)
                    .setTimeZone(TimeZone.getDefault())
                    .setCalendarType("gregory")
                    .setInstant(System.currentTimeMillis())
                    .build();
                sdf.setCalendar(calendar);
            }

            try {
                // If the pattern is rejected, the instance keeps its medium time pattern and still
                // formats.
                sdf.applyPattern(fmtString);
            } catch (IllegalArgumentException e) {
                // 某些语言环境下的格式表达式可能非法，抛出java.lang.IllegalArgumentException: Illegal pattern character
                log.error(e.getMessage());
            }
            if (userTimeZone.getTimeZone() != null) {
                sdf.setTimeZone(userTimeZone.getTimeZone());
            }
            // The am and pm words of the time format replace the locale's own.
            DateFormatSymbols symbols = sdf.getDateFormatSymbols();
            String[] ampms = new String[2];
            ampms[0] = timeFormat.getAm();
            ampms[1] = timeFormat.getPm();
            symbols.setAmPmStrings(ampms);// 设置时间的上下文（上下午），例如中文当中的“上午”
            sdf.setDateFormatSymbols(symbols);
            return sdf.format(new Date());
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(new Date());
        }
    }

    /**
     * Selects the rows to print from a bill list: the current page when nothing is selected,
     * otherwise exactly the selected rows in selection order.
     */
    private QueryResult getQueryResult(AbstractListView listView, BillList billList) {
        // 获取所有选中行
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // 没有选中行，查询默认数据
        if (CollectionUtils.isEmpty(selectedRows)) {
            AbstractGrid.GridState state = listView.getGridState();
            // Example: page 3 with 20 rows per page starts at 40 and fetches 20 rows.
            int startIndex = (state.getCurrentPageIndex() - 1) * state.getPageRows();
            // 需要重新排序，以便数据索引顺序与列表界面对齐
            return billList.queryBatchData(true, startIndex, state.getPageRows());
        }
        // 只查询选择行数据
        QueryResult queryReslt = billList.getSelectedRowDatas(billList.getListFields(), selectedRows);
        // 和列表交互顺序保持一致
        sortRows(queryReslt, selectedRows);
        return queryReslt;
    }

    /**
     * 和前端选中行保持顺序一致性
     *
     * @param rows            查询出来的值
     * @param subRowSelection 列表选择的数据行
     */
    private void sortRows(QueryResult rows, ListSelectedRowCollection subRowSelection) {
        // Sorts both the row objects and their formatted rows by the position of each primary key
        // in the selection. The formatted rows are paired with keys by index before sorting, which
        // relies on the two lists being aligned. Example: selection [7, 3] and query order [3, 7]
        // become [7, 3]. A count mismatch is only logged, and rows whose key is not in the
        // selection compare as equal.
        List<FormatRowData> formatRowDatas = rows.getFormatRowDatas();
        DynamicObjectCollection collection = rows.getCollection();
        Map<FormatRowData, Object> sortFormatRowDataMap = new HashMap<>(16);
        Map<Object, Integer> sortRowMap = new HashMap<>(16);
        if (collection.size() != subRowSelection.size()) {
            List<Object> pkIds = collection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            log.warn("列表查询出来的数据有误,原pkIds:" + Arrays.toString(subRowSelection.getPrimaryKeyValues()) + "-----查询出来的pkIds:" + Arrays.toString(pkIds.toArray()));
        }
        // 按照列表中选择数据的顺序记录序号
        for (int i = 0; i < subRowSelection.size(); i++) {
            ListSelectedRow selectedRow = subRowSelection.get(i);
            sortRowMap.put(selectedRow.getPrimaryKeyValue(), i);
        }
        // 将FormatRowData和DynamicObject的PK建立映射关系
        for (int i = 0; i < collection.size(); i++) {
            // This map must be filled before collection is sorted, because it depends on the
            // unsorted index pairing.
            sortFormatRowDataMap.put(formatRowDatas.get(i), collection.get(i).getPkValue());
        }
        // 基础资料不能进行排序，所以数据也要排序
        collection.sort((row1, row2) -> {
            Integer seq1 = sortRowMap.get(row1.getPkValue());
            Integer seq2 = sortRowMap.get(row2.getPkValue());
            if (checkNull(seq1, seq2)) {
                log.warn(row1.getPkValue() + ":" + seq1 + "-------" + row2.getPkValue() + ":" + seq2);
                return 0;
            }
            // Positions are selection indexes counting up from 0, so the difference orders rows
            // ascending by selection.
            return seq1 - seq2;
        });
        formatRowDatas.sort((formatRowData1, formatRowData2) -> {
            Object pkId1 = sortFormatRowDataMap.get(formatRowData1);
            Object pkId2 = sortFormatRowDataMap.get(formatRowData2);
            if (checkNull(pkId1, pkId2)) {
                return 0;
            }
            Integer seq1 = sortRowMap.get(pkId1);
            Integer seq2 = sortRowMap.get(pkId2);
            if (checkNull(seq1, seq2)) {
                return 0;
            }
            return seq1 - seq2;
        });
        List<Object> collect = collection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        log.debug("排序后:" + Arrays.toString(collect.toArray()));
    }

    /**
     * True when either argument is null; the comparators then treat the pair as equal.
     */
    private boolean checkNull(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            return true;
        }
        return false;
    }

    /**
     * Turns the model into a PaperSetting. paper, the four margins, wideproportion, printtitle,
     * printremark, listfieldfont, mergelisthead and listlineheight are read with toString and must
     * hold values; wide and listfont are optional. The line height is the fixed value for
     * fixedheight and 18 otherwise.
     */
    private PaperSetting getPaperSetting() {
        PaperSetting setting = new PaperSetting();
        setting.setPaperType(this.getModel().getValue("paper").toString());
        setting.setMarginBottom(Float.parseFloat(this.getModel().getValue("marginbottom").toString()));
        setting.setMarginLeft(Float.parseFloat(this.getModel().getValue("marginleft").toString()));
        setting.setMarginRight(Float.parseFloat(this.getModel().getValue("marginright").toString()));
        setting.setMarginTop(Float.parseFloat(this.getModel().getValue("margintop").toString()));
        setting.setOrentation((String) this.getModel().getValue("orentation"));
        setting.setWrap((Boolean) this.getModel().getValue("wrap"));
        if (this.getModel().getValue("wide") != null) {
            setting.setWideType(this.getModel().getValue("wide").toString());
        }
        setting.setWideProportion(Float.parseFloat(this.getModel().getValue("wideproportion").toString()));
        setting.setTitle(this.getModel().getValue("printtitle").toString());
        setting.setPrintRemark(Boolean.parseBoolean(this.getModel().getValue(PRINT_REMARK).toString()));
        setting.setListFieldFont(Float.parseFloat(this.getModel().getValue("listfieldfont").toString()));
        setting.setMergeListHead(Boolean.parseBoolean(this.getModel().getValue(MERGE_LIST_HEAD).toString()));
        if ("fixedheight".equals(this.getModel().getValue("listlineheight").toString())) {
            setting.setListLineHeight(Float.parseFloat(this.getModel().getValue("fixedheightvalue").toString()));
        } else {
            setting.setListLineHeight(18);
        }
        Object listFont;
        if ((listFont = this.getModel().getValue(LISTFONT)) != null) {
            setting.setListFont(listFont.toString());
        }
        return setting;
    }

    /**
     * Stores the whole model as JSON for the current user under formid plus the suffix.
     * loadSetting reads the same key, and afterCreateNewData picks fields out by their model keys.
     */
    private void saveSetting() {
        String settingData = SerializationUtils.toJsonString(this.getModel().getDataEntity());
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("formid");
        String userId = RequestContext.get().getUserId();
        String key = formId + "_listprintsetting";
        UserConfigServiceHelper.setSetting(Long.parseLong(userId), key, settingData);
    }

    /**
     * Counterpart of saveSetting: returns the saved model as a map, or an empty map when nothing
     * is stored for this user and formid.
     */
    private Map<String, Object> loadSetting() {
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("formid");
        String userId = RequestContext.get().getUserId();
        String key = formId + "_listprintsetting";
        String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
        Map<String, Object> setting = new HashMap<>(16);
        if (StringUtils.isNotBlank(settingData)) {

            setting = SerializationUtils.fromJsonString(settingData, Map.class);
        }
        return setting;
    }
}
