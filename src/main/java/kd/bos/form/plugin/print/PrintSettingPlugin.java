/*
 * Runs a per-user print settings dialog for one bill form, identified by the "formid" custom
 * parameter. On new data it loads the template list once into the page cache, fills the template
 * and language combos, builds one base row per bill type, then restores the JSON stored in user
 * config under formid + "_printsetting" or falls back to the manage-tool default template and the
 * request language. OK validates the advanced rows, merges the model into the previously stored
 * JSON, writes or clears that user-config key and closes. Reset restores defaults and sets a
 * page-cache flag that buildSettingData reads later.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.basedata.query.BillTypeQueryHelper;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.matchtpl.TplMatcherUtil;
import kd.bos.report.IReportView;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.template.orgctrl.model.TemplateInfo;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * Listens for button clicks and for F7 selection of the default printer; the tab-select handler is
 * registered through the interface but does nothing.
 */
public class PrintSettingPlugin extends AbstractFormPlugin implements ClickListener, TabSelectListener, BeforeF7SelectListener {
   private static final Log log = LogFactory.getLog(PrintSettingPlugin.class);
   private static final String KEY_ADVGRID = "adventryentity";
   private static final String KEY_BASEGRID = "baseentryentity";
   /**
    * Appended to the form id to build the user-config key, e.g. "demo_bill" becomes
    * "demo_bill_printsetting"; getPrintSetting and saveSetting build the same key with the
    * literal.
    */
   private static final String CONFIG_COMMON_SUFFIX = "_printsetting";
   private static final String KEY_FILTERNAME = "filtername";
   public static final String KEY_FORMID = "formid";
   private static final String KEY_DEFAULTTEMPLATE = "defaulttemplate";
   private static final String KEY_TEMPLATEID = "templateid";
   private static final String KEY_FILTERTEMPLATEID = "filtertemplateid";
   private static final String KEY_DEFAULTPRINTER = "defaultprinter";
   private static final String KEY_FILTERCONDITION = "filtercondition";
   private static final String KEY_BILLTYPEID = "billtypeid";
   private static final String KEY_ENABLE = "enable";
   private static final String KEY_FILTERTYPE = "filtertype";
   private static final String BAS_MANAGEPRINTTPL = "bos_manageprinttpl";
   private static final String RESET = "reset";
   private static final String PRINTLANG = "printlang";
   private static final String PRINTTPLID = "printtplid";
   private static final String NAME = "name";
   private static final String PRINTERID = "printerid";
   /**
    * Page-cache key holding the JSON of the template id-to-name map that getCacheTemplates stores
    * on its first call.
    */
   private static final String TEMPLATE_CACHE_KEY = "TEMPLATE_CACHE_KEY";
   /**
    * These public keys are used both as model field names and as keys in the stored setting JSON.
    */
   public static final String PRINT_PREVIEW_TYPE = "previewtype";
   public static final String HIDE_LOCAL_PREVIEW = "nlocalpreview";
   public static final String PDF_CREATE_TYPE = "filecreatetype";
   public static final String SELECT_ENTRY = "selectentry";
   public static final String SHOW_SELECTPRINT_FORM = "showselectprintform";
   public static final String TURNOFF_PAGING = "turnoffpaging";
   public static final String REMOVE_MARGIN = "removemargin";
   public static final String SHEETS = "sheets";
   public static final String TEMPLATE_FORMAT = "templateformat";

   /**
    * Runs before data is created, so hiding the two tab pages here affects the first render.
    */
   public void initialize() {
      super.initialize();
      String formType = (String)this.getView().getFormShowParameter().getCustomParam("formtype");
      boolean isDynamicForm = this.isDynamicForm();
      // Both tabs are hidden when the caller passes formtype "IReportView" or when isDynamicForm
      // finds no list, report, bill or matching mobile parent.
      if ("IReportView".equals(formType) || isDynamicForm) {
         this.getView().setVisible(false, new String[]{"tabpageap", "tabpageap1"});
      }

   }

   /**
    * The printer F7 listener lets beforeF7Select narrow the printer list; "filtername" is
    * clickable so it can open the filter editor.
    */
   public void registerListener(EventObject e) {
      super.registerListener(e);
      BasedataEdit printer = (BasedataEdit)this.getControl("defaultprinter");
      printer.addBeforeF7SelectListener(this);
      this.addClickListeners(new String[]{"btnok", "btncancel", "btnreset", "filtername"});
   }

   public void afterCreateNewData(EventObject e) {
      super.afterCreateNewData(e);
      // This hides the first tab page again for tenants that ConfigConstUtil reports as new for
      // that version, independent of the check in initialize.
      if (ConfigConstUtil.isNewTenantOfVersion(7)) {
         this.getView().setVisible(false, new String[]{"tabpageap"});
      }

      String formId = (String)this.getView().getFormShowParameter().getCustomParam("formid");
      // Without a form id only the message is shown; no combo, grid or setting is initialized.
      if (StringUtils.isBlank(formId)) {
         this.getView().showMessage(ResManager.loadKDString("单据标识为空。", "PrintingSchemePlugin_0", "bos-noteprint", new Object[0]));
      } else {
         // The app id comes from the parent's check-right app id when a parent view is found,
         // otherwise from this form's own show parameter.
         IFormView parentView = this.getParentView();
         String appId;
         if (parentView == null) {
            appId = this.getView().getFormShowParameter().getAppId();
         } else {
            appId = parentView.getFormShowParameter().getCheckRightAppId();
         }

         // This call fills the page cache, so later isExistEnableTpl calls under org isolation
         // reuse the same map instead of querying again.
         Map<String, String> templates = this.getCacheTemplates(formId, appId);
         // With an empty template list none of the three template combos is filled, including the
         // per-bill-type one that draws on a different source.
         if (!templates.isEmpty()) {
            this.initDefaultCombo("defaulttemplate", templates, false);
            // Per-bill-type choices use the user's old-template map under org isolation, otherwise
            // getNewTemplates with includeNew false.
            Map<String, String> templateForBill = ParamUtils.isTemplateOrgIsolated() ? PrintTemplateServiceFactory.getService().getUserPermOldPrintTemplateMap(formId, appId) : getNewTemplates(formId, false);
            this.initDefaultCombo("templateid", templateForBill, false);
            this.initDefaultCombo("filtertemplateid", templates, true);
         }

         // The language combo is filled regardless of templates, before any stored language is
         // written to it.
         this.initPrintLangCombo();
         if (StringUtils.isNotBlank(formId)) {
            // The base grid must exist before initSetting, which matches stored bill type ids
            // against these rows.
            this.initBaseGrid(formId);
            String settingData = this.getPrintSetting(formId);
            if (StringUtils.isNotBlank(settingData)) {
               this.initSetting(settingData);
            } else {
               // No stored setting: only the manage-tool default template and the request language
               // are preset.
               String defaultTemplateId = getManageDefaultTemplateId(formId);
               if (StringUtils.isNotBlank(defaultTemplateId)) {
                  this.getModel().setValue("defaulttemplate", defaultTemplateId);
               }

               Lang lang = RequestContext.get().getLang();
               this.getModel().setValue("printlang", lang == null ? "" : lang.toString());
               // An empty map makes every export flag and showselectprintform fall back to the
               // defaults read from the entity's operations.
               this.initPrintSettingEntityOperateConfigItem(new HashMap(0));
            }

         }
      }
   }

   /**
    * Tries the framework parent view, then looks the parent up by parent page id; any throwable is
    * logged and the lookup by page id is used, which can still return null.
    */
   private IFormView getParentView() {
      try {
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
    * Reads the raw JSON for the current user; Long.parseLong throws if the request's user id is
    * not numeric.
    */
   private String getPrintSetting(String formId) {
      String userId = RequestContext.get().getUserId();
      String key = formId + "_printsetting";
      return UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
   }

   /**
    * Returns the id of an enabled default template registered for the form in bos_manageprinttpl,
    * or "" when there is none.
    */
   static String getManageDefaultTemplateId(String formId) {
      // Starts as "" so callers always get a non-null value they can pass to setValue or
      // isNotBlank.
      String tplId = "";
      QFilter[] qFilters = new QFilter[]{new QFilter("billformid", "=", formId), new QFilter("isdefault", "=", Boolean.TRUE), new QFilter("enable", "=", Boolean.TRUE)};
      // The three filters select rows for this form that are flagged both default and enabled;
      // queryOne returns null when none match.
      DynamicObject defaultObj = QueryServiceHelper.queryOne("bos_manageprinttpl", "printtplid.id", qFilters);
      if (defaultObj != null) {
         tplId = (String)defaultObj.get("printtplid.id");
      }

      return tplId;
   }

   /**
    * Dispatches by control key; unknown keys are ignored.
    */
   public void click(EventObject evt) {
      Control control = (Control)evt.getSource();
      String controlKey = control.getKey();
      switch(controlKey) {
      case "btnok":
         // Validation runs first, and any non-empty message blocks saving and is shown as an error
         // notification.
         String message = this.validAdvSetting();
         if (StringUtils.isEmpty(message)) {
            this.saveSetting();
         } else {
            this.getView().showErrorNotification(message);
         }
         break;
      case "filtername":
         this.showFilterEditer();
         break;
      case "btnreset":
         // Reset restores the manage-tool default template, clears the printer, sets the request
         // language and rebuilds the base grid so per-bill-type templates return to each bill
         // type's own default.
         String formId = (String)this.getView().getFormShowParameter().getCustomParam("formid");
         this.getModel().setValue("defaulttemplate", getManageDefaultTemplateId(formId));
         this.getModel().setValue("defaultprinter", "");
         Lang lang = RequestContext.get().getLang();
         this.getModel().setValue("printlang", lang == null ? "" : lang.toString());
         // Rows are deleted before initBaseGrid, which appends one row per bill type; without the
         // delete rows would be duplicated.
         this.getModel().deleteEntryData("baseentryentity");
         this.initBaseGrid(formId);
         this.getModel().deleteEntryData("adventryentity");
         this.getModel().setValue("hsavepage", "");
         this.getModel().setValue("vsavepage", "");
         this.getModel().setValue("economizebybill", "");
         this.getModel().setValue("pagenumtype", "");
         this.getModel().setValue("pageseparation", "");
         this.getModel().setValue("filecreatetype", "");
         this.getModel().setValue("selectentry", "");
         this.getModel().setValue("excelminh", 0.0D);
         // The flags are reset only when non-null, because a null value means several matching
         // operations exist and the field was hidden, and that null must stay.
         if (this.getModel().getValue("showselectprintform") != null) {
            this.getModel().setValue("showselectprintform", false);
         }

         if (this.getModel().getValue("turnoffpaging") != null) {
            this.getModel().setValue("turnoffpaging", false);
         }

         if (this.getModel().getValue("removemargin") != null) {
            this.getModel().setValue("removemargin", false);
         }

         if (this.getModel().getValue("sheets") != null) {
            this.getModel().setValue("sheets", false);
         }

         if (this.getModel().getValue("templateformat") != null) {
            this.getModel().setValue("templateformat", false);
         }

         // Excel creation type is reset to "1"; initSetting maps the legacy sheets flag to "2".
         this.getModel().setValue("excelcreatetype", "1");
         // This flag makes buildSettingData save empty per-bill-type template ids; nothing in this
         // class clears it, so it stays set for the rest of the page's life.
         this.getPageCache().put("reset", "true");
         break;
      case "btncancel":
         // Cancel closes without touching the stored setting.
         this.getView().close();
         break;
      default:
         break;
      }

   }

   /**
    * Handles the filter editor opened by showFilterEditer with action id "filtername".
    */
   public void closedCallBack(ClosedCallBackEvent evt) {
      super.closedCallBack(evt);
      if ("filtername".equals(evt.getActionId())) {
         Map<String, Object> retData = (Map)evt.getReturnData();
         // A null return leaves the row unchanged; otherwise "name" and "condition" go into the
         // advanced row that is current when the editor closes.
         if (retData != null) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("adventryentity");
            this.getModel().setValue("filtername", retData.get("name"), currentRowIndex);
            this.getModel().setValue("filtercondition", retData.get("condition"), currentRowIndex);
         }
      }

   }

   /**
    * Adds one base row per bill type, in query order, with its localized name and id; the template
    * cell is set only when an enabled template matches.
    */
   private void initBaseGrid(String formId) {
      DynamicObjectCollection billtypeObjs = BillTypeQueryHelper.queryAllBillType(formId, "id,name,defprinttemplate");
      if (billtypeObjs != null && !billtypeObjs.isEmpty()) {
         this.getModel().batchCreateNewEntryRow("baseentryentity", billtypeObjs.size());

         for(int i = 0; i < billtypeObjs.size(); ++i) {
            DynamicObject billtypeObj = billtypeObjs.get(i);
            Long id = (Long)billtypeObj.getPkValue();
            ILocaleString localeName = billtypeObj.getLocaleString("name");
            String name = localeName.getLocaleValue();
            String defprinttemplate = billtypeObj.getString("defprinttemplate");
            this.getModel().setValue("billtypename", name, i);
            this.getModel().setValue("billtypeid", id, i);
            // The stored value is first tested as a template id; a non-blank value that fails this
            // test is then looked up as a form number and the resulting id is tested.
            if (StringUtils.isNotBlank(defprinttemplate) && this.isExistEnableTpl(defprinttemplate)) {
               this.getModel().setValue("templateid", defprinttemplate, i);
            } else if (StringUtils.isNotBlank(defprinttemplate)) {
               // the bill type may store the template number instead of its id
               Object templateId = MetadataDao.getIdByNumber(defprinttemplate, MetaCategory.Form);
               if (this.isExistEnableTpl(templateId)) {
                  this.getModel().setValue("templateid", templateId, i);
               }
            }
         }
      }

   }

   /**
    * Restores the model from stored JSON, whose keys partly differ from field names (e.g.
    * "hSavePage" fills "hsavepage", "fileCreateType" fills "filecreatetype").
    */
   private void initSetting(String settingData) {
      Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
      // "template" is an older key holding a form number; it is converted to an id only when
      // "templateid" is blank.
      Object defaultTemplate = jsonData.get("template");
      Object defaultTemplateId = jsonData.get("templateid");
      Object printerId = jsonData.get("printerid");
      Object printLang = jsonData.get("printlang");
      // A blank stored language falls back to the request language.
      if (StringUtils.isNotBlank(printLang)) {
         this.getModel().setValue("printlang", printLang);
      } else {
         Lang lang = RequestContext.get().getLang();
         this.getModel().setValue("printlang", lang.toString());
      }

      if (StringUtils.isBlank(defaultTemplateId) && StringUtils.isNotBlank(defaultTemplate)) {
         defaultTemplateId = MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
      }

      // A stored template that is no longer enabled, or outside the user's cached list under
      // isolation, leaves the default template unset.
      if (this.isExistEnableTpl(defaultTemplateId)) {
         this.getModel().setValue("defaulttemplate", defaultTemplateId);
      }

      this.getModel().setValue("defaultprinter", printerId);
      // Each stored pair is applied to every base row whose bill type id equals it; pairs with a
      // null id or template are skipped, and disabled templates are not applied.
      List<Map<String, Object>> baseEntity = (List)jsonData.get("basesetting");
      if (baseEntity != null && !baseEntity.isEmpty()) {
         Iterator iterator = baseEntity.iterator();

         while(iterator.hasNext()) {
            Map<String, Object> map = (Map)iterator.next();
            String billtypeid = (String)map.get("billtypeid");
            String templateid = (String)map.get("templateid");
            if (billtypeid != null && templateid != null) {
               int entryRowCount = this.getModel().getEntryRowCount("baseentryentity");

               for(int i = 0; i < entryRowCount; ++i) {
                  if (billtypeid.equals(this.getModel().getValue("billtypeid", i)) && this.isExistEnableTpl(templateid)) {
                     this.getModel().setValue("templateid", templateid, i);
                  }
               }
            }
         }
      }

      // complexsetting may arrive as a JSON string or as an already parsed structure; the latter
      // is re-serialized so both paths parse into ComplexSettingItem.
      Object complexSetting = jsonData.get("complexsetting");
      if (StringUtils.isNotBlank(complexSetting)) {
         List<ComplexSettingItem> objs = new ArrayList();
         if (complexSetting instanceof String) {
            objs = SerializationUtils.fromJsonStringToList(complexSetting.toString(), ComplexSettingItem.class);
         } else {
            objs = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(complexSetting), ComplexSettingItem.class);
         }

         if (objs != null && objs.size() > 0) {
            // Rows are created in one batch and filled by index 0 to n-1 in stored order.
            this.getModel().batchCreateNewEntryRow("adventryentity", objs.size());

            for(int i = 0; i < objs.size(); ++i) {
               ComplexSettingItem filterItem = objs.get(i);
               this.getModel().setValue("enable", filterItem.isEnable(), i);
               this.getModel().setValue("filtertype", filterItem.getFiltertype(), i);
               this.getModel().setValue("filtername", filterItem.getFiltername(), i);
               this.getModel().setValue("filtercondition", filterItem.getFiltercondition(), i);
               // Enable, type, name and condition are restored as stored, but the filter template
               // only when it is still enabled.
               if (this.isExistEnableTpl(filterItem.getFiltertemplateid())) {
                  this.getModel().setValue("filtertemplateid", filterItem.getFiltertemplateid(), i);
               }
            }
         }
      }

      // Boolean flags are taken only as Boolean values; any other stored type is ignored.
      Object hSavePage = jsonData.get("hSavePage");
      if (hSavePage instanceof Boolean) {
         this.getModel().setValue("hsavepage", hSavePage);
      }

      Object vSavePage = jsonData.get("vSavePage");
      if (vSavePage instanceof Boolean) {
         this.getModel().setValue("vsavepage", vSavePage);
      }

      Object economizeByBill = jsonData.get("economizeByBill");
      if (economizeByBill instanceof Boolean) {
         this.getModel().setValue("economizebybill", economizeByBill);
      }

      Object pageNumType = jsonData.get("pageNumType");
      if (StringUtils.isNotBlank(pageNumType)) {
         this.getModel().setValue("pagenumtype", pageNumType);
      }

      Object pageSeparation = jsonData.get("pageSeparation");
      if (StringUtils.isNotBlank(pageSeparation)) {
         this.getModel().setValue("pageseparation", pageSeparation);
      }

      // Any non-null copy count is restored, including zero.
      Object copyNum = jsonData.get("copyNum");
      if (copyNum != null) {
         this.getModel().setValue("copynum", copyNum);
      }

      Object printPreviewType = jsonData.get("previewtype");
      if (StringUtils.isNotBlank(printPreviewType)) {
         this.getModel().setValue("previewtype", printPreviewType);
      }

      Object hideLocalPreview = jsonData.get("nlocalpreview");
      if (hideLocalPreview instanceof Boolean) {
         this.getModel().setValue("nlocalpreview", hideLocalPreview);
      }

      Object fileCreateType = jsonData.get("fileCreateType");
      if (StringUtils.isNotBlank(fileCreateType)) {
         this.getModel().setValue("filecreatetype", fileCreateType);
      }

      Object excelMinH = jsonData.get("excelminh");
      if (StringUtils.isNotBlank(excelMinH)) {
         this.getModel().setValue("excelminh", excelMinH);
      }

      // A stored excelcreatetype takes precedence over the legacy sheets flag.
      Object excelcreatetype = jsonData.get("excelcreatetype");
      if (StringUtils.isNotBlank(excelcreatetype)) {
         this.getModel().setValue("excelcreatetype", excelcreatetype);
      } else {
         // older settings only stored the "sheets" flag
         Object sheets = jsonData.get("sheets");
         // Only a legacy sheets value of true maps to "2"; false or missing leaves the field
         // unchanged.
         if (sheets instanceof Boolean && (Boolean)sheets) {
            this.getModel().setValue("excelcreatetype", "2");
         }
      }

      Object selectEntry = jsonData.get("selectentry");
      if (selectEntry != null) {
         this.getModel().setValue("selectentry", selectEntry);
      }

      // Passing the whole map lets stored flags override the defaults taken from the entity's
      // operations.
      this.initPrintSettingEntityOperateConfigItem(jsonData);
   }

   /**
    * Counts "print" and "printexportexcel" operations on the parent's entity type; when several
    * exist, each default comes from the last one whose parameter is a map, because later ones
    * overwrite earlier ones.
    */
   private void initPrintSettingEntityOperateConfigItem(Map<String, Object> jsonData) {
      Object defaultShowSelectPrintForm = null;
      Object defaultTurnOffPaging = null;
      Object defaultRemoveMargin = null;
      Object defaultSheets = null;
      Object defaultTemplateFormat = null;
      int printOpNum = 0;
      int printExportExcelOpNum = 0;
      List entityOperateList;
      Object parameter;
      Map parameterMap;
      // Any failure, such as no parent view, is logged as a warning and treated as no operations,
      // so the flags fall back to false.
      try {
         String entityTypeId = TplMatcherUtil.getEntityTypeId(this.getView().getParentViewNoPlugin());
         entityOperateList = EntityMetadataCache.getDataEntityOperate(entityTypeId);
      } catch (Throwable e) {
         log.warn(e.getMessage());
         entityOperateList = null;
      }

      if (entityOperateList != null && entityOperateList.size() > 0) {
         Iterator iterator = entityOperateList.iterator();

         while(iterator.hasNext()) {
            Map<String, Object> entityOperate = (Map)iterator.next();
            Object type = entityOperate.get("type");
            if ("print".equals(type)) {
               if ((parameter = entityOperate.get("parameter")) instanceof Map) {
                  parameterMap = (Map)parameter;
                  defaultShowSelectPrintForm = parameterMap.get("showSelectPrintForm");
               }

               ++printOpNum;
            } else if ("printexportexcel".equals(type)) {
               if ((parameter = entityOperate.get("parameter")) instanceof Map) {
                  parameterMap = (Map)parameter;
                  defaultTurnOffPaging = parameterMap.get("turnoffpaging");
                  defaultRemoveMargin = parameterMap.get("removemargin");
                  defaultSheets = parameterMap.get("sheets");
                  defaultTemplateFormat = parameterMap.get("templateformat");
               }

               ++printExportExcelOpNum;
            }
         }
      }

      Object showSelectPrintForm = jsonData.get("showselectprintform");
      Object turnOffPaging = jsonData.get("turnoffpaging");
      Object removeMargin = jsonData.get("removemargin");
      Object sheets = jsonData.get("sheets");
      Object templateFormat = jsonData.get("templateformat");
      // Priority: stored value, then exactly one print operation's parameter, then null and hidden
      // for several, then false for none; e.g. two print operations and no stored value hide the
      // field.
      if (showSelectPrintForm != null) {
         this.getModel().setValue("showselectprintform", showSelectPrintForm);
      } else if (printOpNum == 1) {
         this.getModel().setValue("showselectprintform", defaultShowSelectPrintForm);
      } else if (printOpNum > 1) {
         this.getModel().setValue("showselectprintform", (Object)null);
         this.getView().setVisible(false, new String[]{"showselectprintform"});
      } else {
         this.getModel().setValue("showselectprintform", false);
      }

      // The four Excel flags are treated as a group: if any one is stored, only the stored ones
      // are set and the others keep their current model values.
      if (turnOffPaging == null && removeMargin == null && sheets == null && templateFormat == null) {
         if (printExportExcelOpNum == 1) {
            this.getModel().setValue("turnoffpaging", defaultTurnOffPaging);
            this.getModel().setValue("removemargin", defaultRemoveMargin);
            this.getModel().setValue("sheets", defaultSheets);
            this.getModel().setValue("templateformat", defaultTemplateFormat);
         } else if (printExportExcelOpNum > 1) {
            this.getModel().setValue("turnoffpaging", (Object)null);
            this.getModel().setValue("removemargin", (Object)null);
            this.getModel().setValue("sheets", (Object)null);
            this.getModel().setValue("templateformat", (Object)null);
            this.getView().setVisible(false, new String[]{"flexpanelap12"});
         } else {
            this.getModel().setValue("turnoffpaging", false);
            this.getModel().setValue("removemargin", false);
            this.getModel().setValue("sheets", false);
            this.getModel().setValue("templateformat", false);
         }
      } else {
         if (turnOffPaging != null) {
            this.getModel().setValue("turnoffpaging", turnOffPaging);
         }

         if (removeMargin != null) {
            this.getModel().setValue("removemargin", removeMargin);
         }

         if (sheets != null) {
            this.getModel().setValue("sheets", sheets);
         }

         if (templateFormat != null) {
            this.getModel().setValue("templateformat", templateFormat);
         }
      }

   }

   /**
    * Public entry for other callers: the user-permitted template map under org isolation,
    * otherwise every template including new ones.
    */
   public static Map<String, String> getTemplates(String formId, String appId) {
      return ParamUtils.isTemplateOrgIsolated() ? PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(formId, appId) : getNewTemplates(formId, true);
   }

   /**
    * Returns the pair (other templates, biz-type templates); outside isolation both elements are
    * null when no template exists.
    */
   public static Tuple<Map<String, String>, Map<String, String>> getTemplates(String formId, String appId, boolean includeBizType) {
      return ParamUtils.isTemplateOrgIsolated() ? PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(formId, appId, includeBizType) : getNewTemplates(formId, true, includeBizType);
   }

   /**
    * After the first call the cached JSON is returned, so later formId and appId arguments no
    * longer change the result.
    */
   private Map<String, String> getCacheTemplates(String formId, String appId) {
      String cacheJson = this.getPageCache().get("TEMPLATE_CACHE_KEY");
      if (StringUtils.isNotBlank(cacheJson)) {
         return SerializationUtils.fromJsonString(cacheJson, Map.class);
      } else {
         // The map is serialized into the page cache so later requests on this page skip the
         // template query.
         Map<String, String> templates = ParamUtils.isTemplateOrgIsolated() ? PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(formId, appId) : getNewTemplates(formId, true);
         this.getPageCache().put("TEMPLATE_CACHE_KEY", SerializationUtils.toJsonString(templates));
         return templates;
      }
   }

   /**
    * Maps template id to name in service order; a repeated id keeps its first position but takes
    * the later name, as LinkedHashMap does on re-insertion.
    */
   private static Map<String, String> getNewTemplates(String formId, boolean includeNew) {
      List<TemplateInfo> templates = PrintTemplateServiceFactory.getService().getTemplates(formId, includeNew);
      Map<String, String> templateMap = new LinkedHashMap(3);
      if (CollectionUtils.isEmpty(templates)) {
         return templateMap;
      } else {
         Iterator iterator = templates.iterator();

         while(iterator.hasNext()) {
            TemplateInfo info = (TemplateInfo)iterator.next();
            templateMap.put(info.getId(), info.getName());
         }

         return templateMap;
      }
   }

   /**
    * Templates whose bizType is "1" go to the second map and all others to the first; null entries
    * are skipped, and an empty list gives nulls, not empty maps.
    */
   private static Tuple<Map<String, String>, Map<String, String>> getNewTemplates(String formId, boolean includeNew, boolean includeBizType) {
      List<TemplateInfo> templates = PrintTemplateServiceFactory.getService().getTemplates(formId, includeNew, includeBizType);
      if (CollectionUtils.isEmpty(templates)) {
         return Tuple.create(null, null);
      } else {
         Map<String, String> templateMapOther = new LinkedHashMap(3);
         Map<String, String> templateMapBizType = new LinkedHashMap(3);
         Iterator iterator = templates.iterator();

         while(iterator.hasNext()) {
            TemplateInfo info = (TemplateInfo)iterator.next();
            if (info != null) {
               if ("1".equals(info.getBizType())) {
                  templateMapBizType.put(info.getId(), info.getName());
               } else {
                  templateMapOther.put(info.getId(), info.getName());
               }
            }
         }

         return Tuple.create(templateMapOther, templateMapBizType);
      }
   }

   /**
    * Builds the language combo from the enabled print languages, storing each language number as
    * the value and its name as the caption.
    */
   private void initPrintLangCombo() {
      List<ComboItem> comboItems = new ArrayList(10);
      ComboEdit printLangCombo = (ComboEdit)this.getView().getControl("printlang");
      IInteService inteService = ServiceFactory.getService(IInteService.class);
      List<EnabledLang> enableLangs = inteService.getLocalLangForPrint("1");
      Iterator iterator = enableLangs.iterator();

      while(iterator.hasNext()) {
         EnabledLang lang = (EnabledLang)iterator.next();
         ComboItem item = new ComboItem();
         item.setValue(lang.getNumber());
         item.setCaption(new LocaleString(lang.getName()));
         comboItems.add(item);
      }

      printLangCombo.setComboItems(comboItems);
   }

   /**
    * Replaces the combo's items with one item per map entry in the map's iteration order, the id
    * as value and the name as caption.
    */
   private void initDefaultCombo(String controlKey, Map<String, String> templatesMap, boolean notEmpty) {
      ComboEdit defaultCombo = (ComboEdit)this.getView().getControl(controlKey);
      List<ComboItem> comboItems = new ArrayList(10);
      Iterator iterator = templatesMap.entrySet().iterator();

      while(iterator.hasNext()) {
         Entry<String, String> entry = (Entry)iterator.next();
         ComboItem item = new ComboItem();
         item.setValue(entry.getKey());
         item.setCaption(new LocaleString(entry.getValue()));
         comboItems.add(item);
      }

      defaultCombo.setComboItems(comboItems);
   }

   /**
    * Whatever the reset flag, a blank result clears the stored key and any other result is written
    * in full.
    */
   private void saveSetting() {
      String settingData = this.buildSettingData();
      String formId = (String)this.getView().getFormShowParameter().getCustomParam("formid");
      String userId = RequestContext.get().getUserId();
      String key = formId + "_printsetting";
      String reset = this.getPageCache().get("reset");
      if (StringUtils.isBlank(settingData) || StringUtils.isNotBlank(reset) && Boolean.parseBoolean(reset)) {
         if (StringUtils.isBlank(settingData)) {
            UserConfigServiceHelper.clearSetting(Long.parseLong(userId), key);
         } else {
            UserConfigServiceHelper.setSetting(Long.parseLong(userId), key, settingData);
         }
      } else {
         UserConfigServiceHelper.setSetting(Long.parseLong(userId), key, settingData);
      }

      // The dialog closes only after the write; a failure in the user-config call leaves it open.
      this.getView().close();
   }

   /**
    * Starts from the stored JSON so keys this dialog does not manage, such as the legacy
    * "template", survive; model values then overwrite matching keys.
    */
   private String buildSettingData() {
      String settingData;
      Map data;
      if (StringUtils.isNotBlank(settingData = this.getPrintSetting((String)this.getView().getFormShowParameter().getCustomParam("formid")))) {
         data = SerializationUtils.fromJsonString(settingData, Map.class);
      } else {
         data = new LinkedHashMap(4);
      }

      String printLang = (String)this.getModel().getValue("printlang");
      if (printLang != null) {
         data.put("printlang", printLang);
      }

      String defaulttemplate = (String)this.getModel().getValue("defaulttemplate");
      // The template id is always written, even as null, so clearing the combo overwrites an older
      // stored id.
      data.put("templateid", defaulttemplate);
      Object printerObj = this.getModel().getValue("defaultprinter");
      if (printerObj != null) {
         // Only the printer's primary key is stored; initSetting later passes it straight to
         // setValue.
         data.put("printerid", ((DynamicObject)printerObj).getPkValue());
      } else {
         data.put("printerid", null);
      }

      Object previewtype = this.getModel().getValue("previewtype");
      data.put("previewtype", previewtype);
      Object nlocalpreview = this.getModel().getValue("nlocalpreview");
      if (nlocalpreview instanceof Boolean) {
         data.put("nlocalpreview", nlocalpreview);
      }

      List<Map<String, Object>> baseEntity = new ArrayList();
      int entryRowCount = this.getModel().getEntryRowCount("baseentryentity");
      String reset = this.getPageCache().get("reset");

      // After a reset every row is saved with "" as its template; otherwise rows whose template is
      // null are left out.
      for(int i = 0; i < entryRowCount; ++i) {
         String billtypeid = (String)this.getModel().getValue("billtypeid", i);
         String templateid = "";
         if (!"true".equals(reset)) {
            templateid = (String)this.getModel().getValue("templateid", i);
         }

         Map<String, Object> billtypeprint = new HashMap();
         billtypeprint.put("billtypeid", billtypeid);
         billtypeprint.put("templateid", templateid);
         if (templateid != null) {
            baseEntity.add(billtypeprint);
         }
      }

      if (!baseEntity.isEmpty()) {
         data.put("basesetting", baseEntity);
      }

      // The advanced rows are stored as entity objects and serialized with the map; initSetting
      // reads them back through re-serialization into ComplexSettingItem.
      List<DynamicObject> objs = this.getModel().getEntryEntity("adventryentity");
      int advSettingCount = this.getModel().getEntryRowCount("adventryentity");
      if (advSettingCount >= 0) {
         data.put("complexsetting", objs);
      }

      Object hSavePage = this.getModel().getValue("hsavepage");
      if (StringUtils.isNotBlank(hSavePage)) {
         data.put("hSavePage", hSavePage);
      }

      Object vSavePage = this.getModel().getValue("vsavepage");
      if (StringUtils.isNotBlank(vSavePage)) {
         data.put("vSavePage", vSavePage);
      }

      Object economizeByBill = this.getModel().getValue("economizebybill");
      if (StringUtils.isNotBlank(economizeByBill)) {
         data.put("economizeByBill", economizeByBill);
      }

      Object pageNumType = this.getModel().getValue("pagenumtype");
      if (StringUtils.isNotBlank(pageNumType)) {
         data.put("pageNumType", pageNumType);
      }

      Object pageSeparation = this.getModel().getValue("pageseparation");
      if (StringUtils.isNotBlank(pageSeparation)) {
         data.put("pageSeparation", pageSeparation);
      }

      Object copyNum = this.getModel().getValue("copynum");
      if (copyNum != null) {
         data.put("copyNum", copyNum);
      }

      Object value = this.getModel().getValue("filecreatetype");
      if (value != null) {
         data.put("fileCreateType", value);
      }

      value = this.getModel().getValue("excelminh");
      if (value != null) {
         data.put("excelminh", value);
      }

      value = this.getModel().getValue("selectentry");
      if (value != null) {
         data.put("selectentry", value);
      }

      value = this.getModel().getValue("showselectprintform");
      if (value != null) {
         data.put("showselectprintform", value);
      }

      // read the stored values directly so that unset options stay unset
      DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
      // A key is removed when its local value is null, so an option unset in the dialog falls back
      // to the operation defaults the next time it opens.
      value = this.getModel().getDataEntity().getDataStorage().getLocalValue(properties.get("turnoffpaging"));
      if (value != null) {
         data.put("turnoffpaging", value);
      } else {
         data.remove("turnoffpaging");
      }

      value = this.getModel().getDataEntity().getDataStorage().getLocalValue(properties.get("removemargin"));
      if (value != null) {
         data.put("removemargin", value);
      } else {
         data.remove("removemargin");
      }

      value = this.getModel().getDataEntity().getDataStorage().getLocalValue(properties.get("sheets"));
      if (value != null) {
         data.put("sheets", value);
      } else {
         data.remove("sheets");
      }

      value = this.getModel().getDataEntity().getDataStorage().getLocalValue(properties.get("excelcreatetype"));
      if (value != null) {
         data.put("excelcreatetype", value);
      } else {
         data.remove("excelcreatetype");
      }

      value = this.getModel().getDataEntity().getDataStorage().getLocalValue(properties.get("templateformat"));
      if (value != null) {
         data.put("templateformat", value);
      } else {
         data.remove("templateformat");
      }

      // An empty map yields "", which saveSetting treats as a request to clear the stored key.
      if (data.isEmpty()) {
         return "";
      } else {
         return SerializationUtils.toJsonString(data);
      }
   }

   /**
    * Opens the filter editor for the current advanced row, passing the row's name and condition,
    * once the row has a filter type.
    */
   private void showFilterEditer() {
      int currentRowIndex = this.getModel().getEntryCurrentRowIndex("adventryentity");
      Object name = this.getModel().getValue("filtername", currentRowIndex);
      Object condition = this.getModel().getValue("filtercondition", currentRowIndex);
      Object type = this.getModel().getValue("filtertype", currentRowIndex);
      if (null != type && !StringUtils.isEmpty(type.toString())) {
         // Type 2 rows open no editor; a non-numeric type makes parseInt throw.
         if (Integer.parseInt(type.toString()) == 2) {
            return;
         }

         String formId = (String)this.getView().getFormShowParameter().getCustomParam("formid");
         // The form number is resolved to its metadata; when the form's entity id differs, the
         // entity's number is passed so the editor filters on the entity's fields.
         String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
         FormMetadata formMeta = (FormMetadata)MetadataDao.readMeta(id, MetaCategory.Form);
         String entityId = formMeta.getEntityId();
         if (!id.equals(entityId)) {
            formId = MetadataDao.getNumberById(entityId);
         }

         FormShowParameter showParameter = new FormShowParameter();
         showParameter.setFormId("bos_printfilterediter");
         showParameter.setCustomParam("formid", formId);
         showParameter.setCustomParam("name", name);
         showParameter.setCustomParam("condition", condition);
         // Modal, with the "filtername" callback that closedCallBack uses to write the result
         // back.
         showParameter.getOpenStyle().setShowType(ShowType.Modal);
         CloseCallBack closeCallBack = new CloseCallBack(this, "filtername");
         showParameter.setCloseCallBack(closeCallBack);
         this.getView().showForm(showParameter);
      } else {
         this.getView().showTipNotification(ResManager.loadKDString("条件设置类型为空，请选择类型。", "PrintingSchemePlugin_3", "bos-noteprint", new Object[0]));
      }
   }

   /**
    * Returns "" when every advanced row is valid; a row without a filter type returns its message
    * at once, before later rows are checked.
    */
   private String validAdvSetting() {
      String message = "";
      DynamicObjectCollection objs = this.getModel().getEntryEntity("adventryentity");
      int filtertypecount = 0;
      boolean existTemplateid = true;
      Iterator iterator = objs.iterator();

      while(iterator.hasNext()) {
         DynamicObject obj = (DynamicObject)iterator.next();
         // A row without a filter type is reported at once; every other type is a numeric string.
         if (StringUtils.isEmpty(obj.getString("filtertype"))) {
            return ResManager.loadKDString("条件设置类型为空，请选择类型。", "PrintingSchemePlugin_3", "bos-noteprint", new Object[0]);
         }
         if (Integer.parseInt(obj.getString("filtertype")) == 2) {
            ++filtertypecount;
         }

         if (obj.getBoolean("enable") && StringUtils.isEmpty(obj.getString("filtertemplateid"))) {
            existTemplateid = false;
         }
      }

      // The type-count check wins over the template check, e.g. rows of types 2, 2, 1 with the
      // third enabled but no template report only the first message.
      if (filtertypecount > 1) {
         // replace swaps a full-width exclamation mark for a full-width full stop in the loaded
         // text.
         message = ResManager.loadKDString("只能添加一条类型为“其它”的条件。", "PrintSettingPlugin_1", "bos-noteprint", new Object[0]).replace("！", "。");
      } else if (!existTemplateid) {
         message = ResManager.loadKDString("启用条件时，打印模板不能为空。", "PrintSettingPlugin_2", "bos-noteprint", new Object[0]).replace("！", "。");
      }

      return message;
   }

   /**
    * Protected wrapper so subclasses can reach the static manage-tool lookup.
    */
   protected String getDefaulttplInManangeTool(String formId) {
      return getManageDefaultTemplateId(formId);
   }

   /**
    * Required by TabSelectListener; selecting a tab has no effect here.
    */
   public void tabSelected(TabSelectEvent tabselectevent) {
   }

   /**
    * A template counts only if it has an enabled row in bos_manageprinttpl. Under template org
    * isolation its id must also be in the cached per-user template map. That cache is normally
    * filled in afterCreateNewData, so the appId given here is used only when the cache is still
    * empty.
    */
   private boolean isExistEnableTpl(Object tplId) {
      boolean isExist = false;
      // enable is compared with the string "1" here, unlike the Boolean in
      // getManageDefaultTemplateId.
      QFilter[] qFilters = new QFilter[]{new QFilter("printtplid", "=", tplId), new QFilter("enable", "=", "1")};
      isExist = QueryServiceHelper.exists("bos_manageprinttpl", qFilters);
      if (isExist && ParamUtils.isTemplateOrgIsolated()) {
         Map<String, String> cacheTemplates = this.getCacheTemplates((String)this.getView().getFormShowParameter().getCustomParam("formid"), this.getView().getFormShowParameter().getAppId());
         // Under isolation an enabled template still fails unless its id is a key of the cached
         // per-user map.
         return cacheTemplates.containsKey(tplId) ? true : false;
      } else {
         return isExist;
      }
   }

   /**
    * True when the parent view is not a list, report, bill or mobile view (a null parent
    * included), or when the parent is mobile and this view is a MobileFormView.
    */
   private boolean isDynamicForm() {
      String parentPageId = this.getView().getFormShowParameter().getParentPageId();
      IFormView view = this.getView().getViewNoPlugin(parentPageId);
      boolean isDynamicForm = false;
      if (view instanceof IListView) {
         isDynamicForm = false;
      } else if (view instanceof IReportView) {
         isDynamicForm = false;
      } else if (view instanceof IMobileView) {
         if (this.getView() instanceof MobileFormView) {
            isDynamicForm = true;
         } else {
            isDynamicForm = false;
         }
      } else if (view instanceof IBillView) {
         isDynamicForm = false;
      } else {
         isDynamicForm = true;
      }

      return isDynamicForm;
   }

   /**
    * For the default printer picker only, adds the current org's base-data filter for
    * bos_cloudprintmanage to the list's filter list in place.
    */
   public void beforeF7Select(BeforeF7SelectEvent evt) {
      IDataEntityProperty property = evt.getProperty();
      if ("defaultprinter".equals(property.getName())) {
         ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
         ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
         QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bos_cloudprintmanage", RequestContext.get().getOrgId());
         List<QFilter> qFilters = listFilterParameter.getQFilters();
         qFilters.add(orgFilter);
      }

   }
}
