/*
 * Backs a dialog opened from a bill or list page. It fills a template combo from custom parameters
 * and print template records, restores the user's saved file type, template and printer, and on
 * confirm turns the choice into print jobs. doPrint is the hub: it either hands a large selection
 * to a background task with a progress form, or runs new-template jobs through the print business
 * service and old-template jobs through OldPrintOperationHelper under one generated task id, then
 * prints, previews or downloads the task's attachments. The "type" custom parameter, read through
 * checkPrintType, picks the output at each step. The job lists that click writes back into the
 * show parameter are what the build methods later read, and bill ids, template flags and the print
 * setting are kept in fields across one confirm.
 */
package kd.bos.form.plugin.print;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.printop.OpPrintUtil;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.facade.param.PrintLogParam;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * Form plugin that lets the user pick a print template and then prints, previews or exports.
 */
@SuppressWarnings("unchecked")
public class PrintSelectTemplatePlugin extends AbstractFormPlugin implements ClickListener {

	/**
	 * Key of the combo whose value is the chosen template id; its items are filled in
	 * initDefaultCombo and the value is also stored in the saved selection config.
	 */
	private static final String SELECT_TEMPLATE = "selecttemplate";
	/**
	 * Panel holding the template combo; when the print type radio is shown it starts hidden and
	 * only appears for option "2".
	 */
	private static final String SELECT_TEMPLATE_FLEX = "flexpanelap2";
	/**
	 * Label that carries the extra guidance text when the "allPrint" parameter is true.
	 */
	private static final String LABEL_CONTENT = "label_content";

	/**
	 * Model field for the output format; "excel" yields xls output and any other value pdf, but
	 * only while the type parameter is "selectTpl".
	 */
	private static final String FILE_TYPE = "filetype";
	/**
	 * Suffix of the user config key that stores the last template selection
	 */
	private static final String CONFIG_CACHE_KEY = "_printSelectTplConfig";
	/**
	 * Custom parameter naming the bill form; it prefixes both user config keys and drives the
	 * template lookup.
	 */
	private static final String FORMID = "formid";
	/**
	 * Resource project of the localized texts
	 */
	private static final String BOS_NOTEPRINT = "bos-noteprint";
	private static final Log log = LogFactory.getLog(PrintSelectTemplatePlugin.class);
	private static final String SELECT_PRINTER = "selectprinter";
	/**
	 * Page cache key of the serialized cloud printer, written in afterCreateNewData and read back
	 * by getCloudPrinter.
	 */
	private static final String CLOUD_PRINTER = "cloudPrinter";
	/**
	 * Memo of getCloudPrinter; the page cache holds the serialized copy it is rebuilt from.
	 */
	private PrintClientUtil.CloudPrinter cloudPrinter;
	/** Whether jobs with new templates were printed **/
	private boolean existNewTpl = false;
	/** Whether jobs with old templates were printed **/
	private boolean existOldTpl = false;
	/**
	 * Bill ids gathered from the new and old jobs that were run; it can hold duplicates when a
	 * bill is in several jobs, so it is deduplicated before print counts are updated.
	 */
	private List<Object> ids = new ArrayList<>(10);
	/**
	 * Cached print setting of the current user
	 **/
	private Map<String, Object> settingData;

	/**
	 * Only the confirm and cancel buttons are routed to click.
	 */
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("btnconfilm", "btncancel");
	}

	/**
	 * Sets up the dialog from the custom parameters: the file type row, info labels, print type
	 * panel, template combo, and the saved printer and language.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String formId = (String) this.getView().getFormShowParameter().getCustomParam(FORMID);

		// The file type row only applies to the selectTpl type, where the user picks between pdf
		// and excel output.
		if (!checkPrintType("selectTpl")) {
			this.getView().setVisible(Boolean.FALSE, "filetypeflexap");
		} else {
			// restore the file type chosen last time
			String printSelectTplConfigJson = UserConfigServiceHelper
					.getSetting(RequestContext.get().getCurrUserId(), this.getCacheKey());
			// The saved config is a JSON map written by click; only its file type is used here,
			// and the template part is restored in initDefaultCombo.
			if (StringUtils.isNotBlank(printSelectTplConfigJson)) {
				Map<String, String> selectTplConfigMap = SerializationUtils.fromJsonString(printSelectTplConfigJson,
						Map.class);
				String fileType = selectTplConfigMap.get(FILE_TYPE);
				if (StringUtils.isNotBlank(fileType)) {
					this.getModel().setValue(FILE_TYPE, fileType);
				}
			}
		}

		String text = (String) this.getView().getFormShowParameter().getCustomParam("text");
		// Without a form id no template lookup is possible, so only a message is shown and the
		// rest of the setup is skipped.
		if (StringUtils.isBlank(formId)) {
			this.getView().showMessage(
					ResManager.loadKDString("\u5355\u636e\u6807\u8bc6\u4e3a\u7a7a\u3002", "PrintingSchemePlugin_0", BOS_NOTEPRINT));
			return;
		}
		Label l = this.getControl("labelap");
		l.setText(text);
		// The image and label are only shown when the caller passed a text.
		if (text != null) {
			this.getView().setVisible(true, new String[] { "imageap" });
		} else {
			this.getView().setVisible(false, new String[] { "imageap" });
			this.getView().setVisible(false, new String[] { "labelap" });
		}
		boolean isShowPrintType = isShowPrintType();
		// With the print type radio shown, the template panel starts hidden and propertyChanged
		// reveals it; without the radio, the radio panel is hidden and the template panel stays.
		if (!isShowPrintType) {
			this.getView().setVisible(false, new String[] { "printtypepanelap" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { SELECT_TEMPLATE_FLEX });
		}

		Boolean allPrint = (Boolean) this.getView().getFormShowParameter().getCustomParam("allPrint");
		// With allPrint set, radiofield2 is hidden and both labels get localized explanatory
		// texts.
		if (allPrint != null && allPrint) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "radiofield2" });
			l.setText(ResManager.loadKDString("\u52fe\u9009\u5355\u636e\u6ca1\u6709\u5339\u914d\u5230\u76f8\u540c\u7684\u6253\u5370\u6a21\u677f\uff0c\u4e0d\u652f\u6301\u540c\u65f6\u9009\u62e9\u6a21\u677f\u6253\u5370\u3002",
					"PrintSelectTemplatePlugin_4", BOS_NOTEPRINT));
			Label label = this.getControl(LABEL_CONTENT);
			label.setText(ResManager.loadKDString(
					"\u53ef\u91c7\u53d6\u4ee5\u4e0b\u4efb\u4e00\u65b9\u6cd5\u89e3\u51b3\uff1a\n1\u3001\u8bf7\u68c0\u67e5\u52fe\u9009\u5355\u636e\u4e0e\u6a21\u677f\u6253\u5370\u6761\u4ef6\u7684\u5339\u914d\u60c5\u51b5\u3002\n2\u3001\u4f7f\u7528\u5168\u90e8\u6a21\u677f\u6253\u5370\u3002\n3\u3001\u9010\u6761\u5355\u636e\u9009\u62e9\u6a21\u677f\u6253\u5370\u3002",
					"PrintSelectTemplatePlugin_5", BOS_NOTEPRINT));
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { LABEL_CONTENT });
		}
		// Fills the template combo and, for selectTpl, preselects the saved or managed default
		// template.
		initDefaultCombo();

		String userId = RequestContext.get().getUserId();
		// Same key as getPrintSetting, e.g. form "demo_bill" gives "demo_bill_printsetting"; the
		// local settingData shadows the field, so the field cache is not filled here.
		String key = formId + "_printsetting";
		String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
		if (StringUtils.isNotBlank(settingData)) {
			Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);

			String curLang = (String) jsonData.get("printlang");
			if (curLang == null) {
				curLang = RequestContext.get().getLang().toString();
			}
			// CACHE_LANG keeps the setting's print language, falling back to the request language
			// when none was saved.
			this.getPageCache().put("CACHE_LANG", curLang);

			Object printerId = jsonData.get("printerid");
			// printerid may be absent, in which case the field receives null.
			this.getModel().setValue(SELECT_PRINTER, printerId);
			if (printerId != null) {
				// The cloud printer details are serialized into the page cache so getCloudPrinter
				// can rebuild them on later requests.
				PrintClientUtil.CloudPrinter cloudPrinter = PrintClientUtil.getCloudPrinter(Long.parseLong(printerId.toString()));
				if (cloudPrinter != null) {
					this.getPageCache().put(CLOUD_PRINTER, SerializationUtils.toJsonString(cloudPrinter));
				}
			}
		}
	}

	/**
	 * Never returns null; it tries the field, then the page cache copy, and finally an empty
	 * CloudPrinter from its no-argument constructor, so service type "B" is only seen when such a
	 * printer was cached.
	 */
	public PrintClientUtil.CloudPrinter getCloudPrinter() {
		if (cloudPrinter != null) {
			return cloudPrinter;
		}
		String str = this.getPageCache().get(CLOUD_PRINTER);
		if (StringUtils.isNotBlank(str)) {
			cloudPrinter = SerializationUtils.fromJsonString(str, PrintClientUtil.CloudPrinter.class);
		}
		if (cloudPrinter == null) {
			cloudPrinter = new PrintClientUtil.CloudPrinter();
		}
		return cloudPrinter;
	}

	/**
	 * Goes through String.valueOf and Boolean.parseBoolean, so a Boolean true or the string "TRUE"
	 * both give true, and a missing or null value gives false.
	 */
	private boolean isShowPrintType() {
		final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		boolean isShowPrintType = false;
		if (customParams.containsKey("isShowPrintType")) {
			isShowPrintType = Boolean.parseBoolean(String.valueOf(customParams.get("isShowPrintType")));
		}
		return isShowPrintType;
	}

	/**
	 * Confirm has two paths. With the print type radio, option "1" prints every job passed in, and
	 * any other option first narrows the passed new and old job lists to the chosen template; both
	 * call doPrint with null, so no extra job is built from pkids. Without the radio, the chosen
	 * template id goes to doPrint, which builds a job for pkids with it.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button btn = (Button) evt.getSource();
		if ("btnconfilm".equals(btn.getKey())) {

			boolean isShowPrintType = isShowPrintType();
			if (isShowPrintType) {
				Object printType = this.getView().getModel().getValue("radiogroupfield");
				// String.valueOf turns a null radio value into "null", which falls to the template
				// branch.
				if (StringUtils.equals(String.valueOf(printType), "1")) {
					doPrint(null);
				} else {
					String templateId = (String) getModel().getValue(SELECT_TEMPLATE);
					if (StringUtils.isBlank(templateId)) {
						this.getView()
								.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6a21\u677f\u3002", "PrintSelectTemplatePlugin_3",
										BOS_NOTEPRINT));
						return;
					}
					// Both lists are rewritten in the show parameter before doPrint, since
					// buildNewPrintJobs, buildOldPrintJobs and getTaskParam read them from there.
					setParamJob(templateId, "newPrintJobs");
					setParamJob(templateId, "oldPrintJobs");
					doPrint(null);
				}
			} else {
				String templateId = (String) getModel().getValue(SELECT_TEMPLATE);
				if (StringUtils.isBlank(templateId)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("\u8bf7\u9009\u62e9\u6a21\u677f\u3002", "PrintSelectTemplatePlugin_3", BOS_NOTEPRINT));
					return;
				}
				// Only the selectTpl type remembers the choice; afterCreateNewData reads back the
				// file type and initDefaultCombo the template.
				if (checkPrintType("selectTpl")) {
					Map<String, String> config = new HashMap<>(1);
					config.put(FILE_TYPE, String.valueOf(getModel().getValue(FILE_TYPE)));
					config.put(SELECT_TEMPLATE, String.valueOf(getModel().getValue(SELECT_TEMPLATE)));
					UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(),
							this.getCacheKey(), SerializationUtils.toJsonString(config));
				}
				doPrint(templateId);
			}

		} else {
			// The only other registered button is btncancel, which just closes the dialog.
			this.getView().close();
		}
	}

	/**
	 * Writes the operation log from two JSON custom params; either may be absent, and getBean then
	 * passes null to PrintOpLogUtils.
	 */
	private void log() {
		AppLogInfo appLogInfo = getBean("appLogInfo", OpLogAppInfo.class);
		PrintLogParam logParam = getBean("printLogParam", PrintLogParam.class);
		PrintOpLogUtils.addOpLog(logParam, appLogInfo);
	}

	/**
	 * Deserializes a JSON custom parameter of the form into the given type.
	 */
	private <T> T getBean(String key, Class<T> t) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object json = parameter.getCustomParam(key);
		// isBlank on the Object covers both a missing param and an empty value; a non-blank value
		// is expected to be a JSON string.
		if (StringUtils.isBlank(json)) {
			return null;
		}
		return SerializationUtils.fromJsonString((String) json, t);
	}

	/**
	 * Prefers the live parent view; when none is attached, or the lookup throws, it falls back to
	 * a plugin-less view looked up by the parent page id.
	 */
	private IFormView getParentView() {
		try {
			IFormView parentView = this.getView().getParentView();
			if (parentView == null) {
				parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
			}
			return parentView;
		} catch (Throwable e) {
			// The error is logged and swallowed so the fallback lookup still runs.
			log.error(e);
			return this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		}
	}

	/**
	 * Keeps only the jobs of the given template in the custom parameter.
	 */
	private void setParamJob(String templateId, String jobKey) {
		// E.g. jobs with template ids 10, 20 and 10 and templateId "10" keep both jobs of 10;
		// String.valueOf makes the match textual, so a numeric id matches its string form.
		List<PrintJob> jobs = getPrintJobs(jobKey);
		List<PrintJob> newJobs = new ArrayList<>(1);
		for (PrintJob job : jobs) {
			if (StringUtils.equals(String.valueOf(job.getTemplateId()), templateId)) {
				newJobs.add(job);
			}
		}
		// Writes the list even when it is empty, so a kind with no job for this template prints
		// nothing.
		this.getView().getFormShowParameter().setCustomParam(jobKey, SerializationUtils.toJsonString(newJobs));
	}

	/**
	 * Returns an empty list when the param is missing or blank; otherwise it deserializes new
	 * PrintJob objects from the JSON array on each call.
	 */
	private List<PrintJob> getPrintJobs(String jobKey) {
		Object printJobs = this.getView().getFormShowParameter().getCustomParam(jobKey);
		List<PrintJob> jobs = new ArrayList<>(0);
		if (StringUtils.isNotBlank(printJobs)) {
			jobs = SerializationUtils.fromJsonStringToList((String) printJobs, PrintJob.class);
		}
		return jobs;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty property = e.getProperty();
		// Only the print type radio matters here: option "1" hides the combo and the content
		// label, and option "2" shows the combo.
		if (StringUtils.equals(property.getName(), "radiogroupfield")) {
			ChangeData[] changeSet = e.getChangeSet();
			// Only the first change entry is used for this single header field.
			if (changeSet == null || changeSet[0] == null) {
				return;
			}
			String newValue = String.valueOf(changeSet[0].getNewValue());
			if (StringUtils.equals(newValue, "1")) {
				this.getView().setVisible(Boolean.FALSE, new String[] { SELECT_TEMPLATE_FLEX, LABEL_CONTENT });
			}
			if (StringUtils.equals(newValue, "2")) {
				this.getView().setVisible(Boolean.TRUE, new String[] { SELECT_TEMPLATE_FLEX });

				// With allPrint set, the content label gets a different localized text from the
				// one afterCreateNewData set, and is made visible.
				Boolean allPrint = (Boolean) this.getView().getFormShowParameter().getCustomParam("allPrint");
				if (allPrint != null && allPrint) {
					Label label = this.getControl(LABEL_CONTENT);
					label.setText(ResManager.loadKDString("\u5f00\u542f\u53c2\u6570\u201c\u9009\u62e9\u5339\u914d\u6a21\u677f\u6279\u91cf\u6253\u5370\u5355\u636e\u201d\u65f6\uff0c\u4ec5\u652f\u6301\u9009\u62e9\u4e00\u4e2a\u76f8\u540c\u7684\u5339\u914d\u6a21\u677f\u6279\u91cf\u6253\u5370\u5355\u636e\u3002",
							"PrintSelectTemplatePlugin_6", BOS_NOTEPRINT));
					this.getView().setVisible(Boolean.TRUE, new String[] { LABEL_CONTENT });
				}
			}
		}
	}

	/**
	 * Fills the template combo and preselects a value. Both JSON params are optional:
	 * matchFilterTemplateId is an ordered set of template ids and invisibleFilterTemplateId a list
	 * of ids to hide.
	 */
	private void initDefaultCombo() {
		String formId = (String) this.getView().getFormShowParameter().getCustomParam(FORMID);
		String invisibleFilterTemplateId = (String) this.getView().getFormShowParameter()
				.getCustomParam("invisibleFilterTemplateId");
		String matchFilterTemplateIdJson = (String) this.getView().getFormShowParameter()
				.getCustomParam("matchFilterTemplateId");
		Set<String> matchFilterTemplateId = new LinkedHashSet<>();
		if (StringUtils.isNotBlank(matchFilterTemplateIdJson)) {
			matchFilterTemplateId = SerializationUtils.fromJsonString(matchFilterTemplateIdJson, LinkedHashSet.class);
		}
		List<String> invisibleFilterTemplateIdList = new ArrayList<>();
		if (StringUtils.isNotBlank(invisibleFilterTemplateId)) {
			invisibleFilterTemplateIdList = SerializationUtils.fromJsonStringToList(invisibleFilterTemplateId,
					String.class);
		}

		// The app for the permission check is the parent's check-right app id, or this form's app
		// id when no parent view is found.
		IFormView parentView = getParentView();
		String appId;
		if (parentView == null) {
			appId = this.getView().getFormShowParameter().getAppId();
		} else {
			appId = parentView.getFormShowParameter().getCheckRightAppId();
		}

		// With template org isolation, the service returns the templates the user may use in that
		// app; otherwise getTemplates loads the enabled templates of the form. Both maps go from
		// template id to caption.
		Map<String, String> templates = ParamUtils.isTemplateOrgIsolated()
				? PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(formId, appId)
				: this.getTemplates(formId);
		// An empty map leaves the combo without items and skips preselection.
		if (!templates.isEmpty()) {
			boolean isShowPrintType = isShowPrintType();
			ComboEdit defaultCombo = (ComboEdit) this.getView().getControl(SELECT_TEMPLATE);
			List<ComboItem> comboItems = new ArrayList<>(10);
			// with print type shown only matched templates are offered, otherwise all visible ones
			if (isShowPrintType) {
				// Items follow the order of the matched set, and ids missing from templates are
				// dropped; e.g. matched {7, 9} with templates {9, 11} lists only 9.
				for (String matchId : matchFilterTemplateId) {
					if (templates.containsKey(matchId)) {
						String value = templates.get(matchId);
						ComboItem item = new ComboItem();
						item.setValue(matchId);
						item.setCaption(new LocaleString(value));
						comboItems.add(item);
					}
				}
			} else {
				// Every template except the hidden ids is offered, in map order.
				for (Map.Entry<String, String> entry : templates.entrySet()) {
					if (!invisibleFilterTemplateIdList.contains(entry.getKey())) {
						ComboItem item = new ComboItem();
						item.setValue(entry.getKey());
						item.setCaption(new LocaleString(entry.getValue()));
						comboItems.add(item);
					}
				}
			}
			defaultCombo.setComboItems(comboItems);

			// Preselection happens only for the selectTpl type.
			if (checkPrintType("selectTpl")) {
				String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
						this.getCacheKey());
				if (StringUtils.isNotBlank(setting)) {
					Map<String, String> configMap = SerializationUtils.fromJsonString(setting, Map.class);
					String tpl = configMap.get(SELECT_TEMPLATE);
					// A saved config without a template falls back to the form's managed default
					// template.
					if (StringUtils.isBlank(tpl)) {
						tpl = PrintSettingPlugin.getManageDefaultTemplateId(formId);
					}
					// The saved or default id is set only while it is still among the available
					// templates; otherwise the combo stays empty.
					if (templates.containsKey(tpl)) {
						getModel().setValue(SELECT_TEMPLATE, tpl);
					}
				} else {
					// Without any saved config, the managed default is set without checking it
					// against the combo items.
					String defaultTemplateId = PrintSettingPlugin.getManageDefaultTemplateId(formId);
					getModel().setValue(SELECT_TEMPLATE, defaultTemplateId);
				}
			}

		}
	}

	/**
	 * E.g. form id "demo_bill" gives "demo_bill_printSelectTplConfig"; a null form id concatenates
	 * as "null".
	 */
	private String getCacheKey() {
		final String formId = (String) this.getView().getFormShowParameter().getCustomParam(FORMID);
		return formId + CONFIG_CACHE_KEY;
	}

	/**
	 * Loads the enabled templates of the form from bos_manageprinttpl.
	 */
	private Map<String, String> getTemplates(String formId) {
		// Templates are queried by the number of the form's entity, taken from the form metadata,
		// rather than by the form number itself.
		String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
		FormMetadata fm = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
		String oriFormId = MetadataDao.getNumberById(fm.getEntityId());

		Map<String, String> templateMap = new LinkedHashMap<String, String>(16);

		// When ConfigConstUtil.isNewTenantOfVersion(7) holds, records of type "A" are excluded;
		// otherwise all records of the entity are read.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
				"bos_manageprinttpl", "number, name, enable,type,printtplid",
				ConfigConstUtil.isNewTenantOfVersion(7)
						? new QFilter[] { new QFilter("billformid", "=", oriFormId),
								new QFilter("type", "!=", "A") }
						: new QFilter[] { new QFilter("billformid", "=", oriFormId) });
		for (DynamicObject obj : dynamicObjects) {
			DynamicObject printtpObj = obj.getDynamicObject("printtplid");
			// printtplid_id becomes the map key and combo value, and the same id is used for
			// lookups below.
			final Object tplId = obj.get("printtplid_id");
			final String enable = obj.getString("enable");
			// "0" means disabled
			if ("0".equals(enable)) {
				continue;
			}
			// When the referenced template is of type "B" its name is the caption; other records
			// are looked up through OldPrintTemplateUtil and skipped when not found.
			if (printtpObj != null && "B".equals(printtpObj.get("type"))) {
				templateMap.put(tplId.toString(), printtpObj.getLocaleString("name").getLocaleValue());
			} else {
				QFilter qFilter = new QFilter("id", "=", tplId);
				DynamicObject formMeta = OldPrintTemplateUtil.loadSingleFromCache(
						"id,number,bizappid,basedatafield,modifierid", new QFilter[] { qFilter });
				if (formMeta != null) {
					templateMap.put(tplId.toString(), formMeta.getLocaleString("name").getLocaleValue());
				}
			}
		}
		// LinkedHashMap keeps the load order for the combo items.
		return templateMap;
	}

	/**
	 * Prints with the selected template.
	 *
	 * @param tplId template id, null to use the jobs passed in the custom parameters
	 */
	private void doPrint(String tplId) {

		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String formId = (String) showParameter.getCustomParam(FORMID);
		// selectNum is the larger of the pkids and sortPkids sizes; e.g. 3 pkids and 5 sortPkids
		// give 5, and neither present gives 0.
		int selectNum = 0;
		final Object pkids = showParameter.getCustomParam("pkids");
		if (pkids != null) {
			selectNum = ((List) pkids).size();
		}
		final Object sortPkids = showParameter.getCustomParam("sortPkids");
		if (sortPkids instanceof List && !CollectionUtils.isEmpty((List<?>) sortPkids)) {
			int size = ((List<?>) sortPkids).size();
			if (size > selectNum) {
				selectNum = size;
			}
		}

		Map<String, Object> printSetting = getPrintSetting();
		int maxZipFileNum = PrintParamUtils.getMaxBillNoCreateFileNum();
		// The file count guard applies only to pdf with fileCreateType "2"; e.g. a limit of 200
		// rejects 201 bills, showing the limit in the tip and printing nothing.
		if ("pdf".equals(this.getModel().getValue(FILE_TYPE)) && printSetting != null
				&& "2".equals(printSetting.get("fileCreateType")) && selectNum > maxZipFileNum) {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u6309\u4e0d\u540c\u5355\u636e\u751f\u6210\u591a\u4e2a\u6587\u4ef6\uff0c\u6279\u91cf\u6253\u5370\u6700\u5927\u652f\u6301%s\u5f20\u5355\u636e\u3002", "AbstractPrint_48",
							BOS_NOTEPRINT, maxZipFileNum));
			return;
		}

		// Decides whether tplId goes to the new-template path or the old one; with a null tplId,
		// both paths only run the jobs already in the custom params.
		boolean isNewTpl = isNewTpl(tplId);
		// Direct printing and client preview never take the background progress path.
		if (!checkPrintType("print") && !checkPrintType(PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode())) {
			OperateOptionPrivate option = new OperateOptionPrivate();
			if (showParameter.getCustomParams().containsKey("showprogressrowcount")) {
				option.setVariableValue("showprogressrowcount",
						String.valueOf(showParameter.getCustomParams().get("showprogressrowcount")));
			}
			// large selections are printed in a background task with a progress form
			if (OpPrintUtil.checkToShowProgress(option, formId, selectNum)) {
				// The task carries the same new and old job lists the inline path would build,
				// plus the output type; the parent view receives the progress form action.
				OpPrintUtil.TaskParam taskParam = getTaskParam(this.getView().getFormShowParameter(), tplId, selectNum);
				OpPrintUtil.showProgressForm(taskParam);
				this.getView().sendFormAction(taskParam.getView());
				log();
				List<Object> distinctIds = ids.stream().distinct().collect(Collectors.toList());
				PrintOperationHelper.updatePrintCountField((String) showParameter.getCustomParam(FORMID), distinctIds);
				// The dialog closes at once and printing continues in the background task.
				this.getView().close();
				return;
			}
		}

		// One task id from the t_svc_printresult sequence is shared by the new and old paths, and
		// the attachments are then read back under it.
		String taskId = String.valueOf(DB.genLongId("t_svc_printresult"));
		try {
			// A new template goes only to the new path and any other tplId only to the old path;
			// jobs from the custom params run on both.
			doNewPreview(taskId, isNewTpl ? tplId : null);

			// Logged after the new path, so a KDBizException raised there skips the log.
			log();

			// false means an old-template tip was shown and oldTemplateUpgradeTips has already
			// closed this form.
			if (!doOldPreview(taskId, isNewTpl ? null : tplId)) {
				return;
			}

			// Client preview was opened inside buildNewPrintJobs, so no result is fetched and no
			// print count is updated.
			if (!checkPrintType(PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode())) {
				PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
				List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
				IFormView parentView = this.getParentView();
				// Excel export downloads every attachment and closes without updating print
				// counts.
				if (checkPrintType("printexportexcel")) {
					xlsPrint(taskId, attachList);
					this.getView().close();
					return;
				} else if (checkPrintType("print")) {
					this.print(taskId, attachList, parentView);
				} else {
					// For selectTpl the file type chooses between download and preview; other
					// types preview.
					if (checkPrintType("selectTpl")) {
						Object filetype = this.getModel().getValue(FILE_TYPE);
						if ("excel".equals(filetype)) {
							xlsPrint(taskId, attachList);
							this.getView().close();
							return;
						}
						this.printPreview(taskResult, parentView);
					} else {
						this.printPreview(taskResult, parentView);
					}
				}
				// Print counts are raised once per distinct bill id gathered by the two paths.
				List<Object> distinctIds = ids.stream().distinct().collect(Collectors.toList());
				PrintOperationHelper.updatePrintCountField((String) showParameter.getCustomParam(FORMID), distinctIds);
			}
			this.getView().close();
		} catch (Exception e) {
			// Only business exceptions, such as the template check in buildOldPrintJobs, become a
			// tip on the parent; others propagate unchanged.
			if (!(e instanceof KDBizException)) {
				throw e;
			}
			IFormView parentView = this.getView()
					.getViewNoPlugin(showParameter.getParentPageId());
			parentView.showTipNotification(e.getMessage());
			this.getView().sendFormAction(parentView);
			this.getView().close();
		}

	}

	/**
	 * Mirrors the inline path for the background task. New jobs are the pkids job (for a new
	 * template only) plus the passed jobs, merged by sortPkids, and old jobs come from
	 * buildOldPrintJobs.
	 */
	private OpPrintUtil.TaskParam getTaskParam(FormShowParameter parameter, String tplId, int selectNum) {
		String formId = (String) parameter.getCustomParam(FORMID);
		final Object pkids = parameter.getCustomParam("pkids");

		boolean isNewTpl = isNewTpl(tplId);
		Object sortPkids = parameter.getCustomParam("sortPkids");
		Object printJobs = parameter.getCustomParam("newPrintJobs");
		List<PrintJob> newPrintJobs = new ArrayList<>(10);
		String parentPageId = parameter.getParentPageId();
		// The direct job needs bill ids and a selected template that isNewTpl accepts.
		if (isNewTpl && pkids != null && tplId != null) {
			PrintJob job = new PrintJob();
			job.setBillIds((List) pkids);
			job.setFormId(formId);
			job.setPageId(parentPageId);
			job.setTemplateId(tplId);
			newPrintJobs.add(job);
		}
		if (!ObjectUtils.isEmpty(printJobs)) {
			List<PrintJob> selectJobs = SerializationUtils.fromJsonStringToList((String) printJobs, PrintJob.class);
			newPrintJobs.addAll(selectJobs);
		}

		if (sortPkids instanceof List && !CollectionUtils.isEmpty((List<?>) sortPkids)) {
			newPrintJobs = PrintOperationHelper.sortAndMergeJobs((List) sortPkids, newPrintJobs);
		}

		List<PrintJob> oldPrintJobs = this.buildOldPrintJobs(isNewTpl ? null : tplId);

		// Unlike getParentView, this looks the parent page up in the current session.
		IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);

		Map<String, List<PrintJob>> classifyPrintJob = new HashMap<>(2);
		classifyPrintJob.put("newPrintJobs", newPrintJobs);
		classifyPrintJob.put("oldPrintJobs", oldPrintJobs);
		Map<String, Object> printSetting = getPrintSetting();

		OpPrintUtil.TaskParam taskParam = new OpPrintUtil.TaskParam();
		taskParam.setClassifyPrintJob(classifyPrintJob);
		taskParam.setView(parentView);
		taskParam.setEntityTypeId(PrintServiceHelper.getRealBillFormId(formId));
		taskParam.setExtParamMap(getExtParam());
		taskParam.setFormId(formId);
		taskParam.setOpKey("selectPrint");
		taskParam.setPrintSetting(printSetting);
		// Absent or blank pkids gives an empty string rather than "null".
		taskParam.setPkIdsJson(StringUtils.isNotBlank(pkids) ? SerializationUtils.toJsonString(pkids) : "");
		taskParam.setSelectRows(selectNum);

		// Excel output is used for export or for selectTpl with excel; otherwise SCPT is set only
		// when previewtype is "1", and the TaskParam default type is kept in all other cases.
		if (checkPrintType("printexportexcel")
				|| (checkPrintType("selectTpl") && "excel".equals(this.getModel().getValue(FILE_TYPE)))) {
			taskParam.setExpType(PrintWork.EXP_TYPE.EXP_XLS);
		} else {
			if ("1".equals(printSetting.get("previewtype"))) {
				taskParam.setExpType(PrintWork.EXP_TYPE.EXP_SCPT);
			}
		}
		return taskParam;

	}

	private void printPreview(PrtTaskResult taskResult, IFormView parentView) {
		String taskId = taskResult.getTaskId();
		List<PrtTaskResult.Attach> attachList = taskResult.getAttach();

		// SCPT results go to the local client; nlocalpreview is inverted into the show-preview
		// flag, so "true" prints without preview and a missing value previews.
		if (PrintWork.EXP_TYPE.EXP_SCPT.getCode().equals(taskResult.getExtType())) {
			// local client print
			final Object hideLocalPreview = getPrintSetting().get("nlocalpreview");
			PrintOperationHelper.clientLocalPrint(this.getView(), this.getView(), taskResult,
					!Boolean.parseBoolean(String.valueOf(hideLocalPreview)));
		} else {
			// Other results open the normal preview of the generated attachments.
			PrintOperationHelper.preview(this.getView(), parentView, taskId, attachList);
		}
	}

	/**
	 * Sends the generated files to the selected printer.
	 */
	private void print(String taskId, List<PrtTaskResult.Attach> attachList, IFormView parentView) {
		NotePrintService printSvr = new NotePrintService();
		boolean printResult = true;
		Object printer = this.getModel().getValue(SELECT_PRINTER);
		// Anything that is not a DynamicObject, including null, gives the no-printer tip on the
		// parent and stops.
		if (!(printer instanceof DynamicObject)) {
			String msg = ResManager.loadKDString("\u6ca1\u6709\u8bbe\u7f6e\u6253\u5370\u673a\uff0c\u8bf7\u5728\u201c\u6253\u5370\u201d->\u201c\u6253\u5370\u8bbe\u7f6e\u201d\u4e2d\u8fdb\u884c\u8bbe\u7f6e\u3002", "AbstractPrint_6",
					BOS_NOTEPRINT, new Object[0]);
			parentView.showTipNotification(msg);
			this.getView().sendFormAction(parentView);
			return;
		}
		DynamicObject printerObj = (DynamicObject) printer;
		Object printerId = printerObj.getPkValue();

		// service type "B" prints through the client, others through the cloud print service
		if (!"B".equals(getCloudPrinter().getServiceType())) {
			// Each attachment becomes one print job, with its attach id as both job id and job
			// number; the loop stops at the first failure, leaving printResult false so no success
			// notice is shown.
			for (PrtTaskResult.Attach attach : attachList) {
				printResult = printSvr.createPrintJob(attach.getAttachId(), /* jobId */
						attach.getAttachId(), /* jobNo */
						attach.getFilePath(), /* fileUrl */
						new LocaleString(attach.getFileName()), /* fileName */
						printerId);
				if (!printResult) {
					break;
				}
			}
		} else {
			// For the client service type, files were requested with the client export type in
			// buildNewPrintJobs; when only old templates ran, a tip replaces the success notice.
			if (existOldTpl && !existNewTpl) {
				String message = ResManager.loadKDString("\u65e7\u6a21\u677f\u4e0d\u652f\u6301\u5ba2\u6237\u7aef\u6253\u5370\uff0c\u8bf7\u5347\u7ea7\u4e3a\u65b0\u6a21\u677f\u540e\u4f7f\u7528\u3002", "Print_6", BOS_NOTEPRINT,
						new Object[0]);
				parentView.showTipNotification(message);
				this.getView().sendFormAction(parentView);
				return;
			}
		}
		// Reached with true for client printing after new templates, or when every cloud print job
		// was created.
		if (printResult) {
			String message = ResManager.loadKDString("\u6253\u5370\u8bf7\u6c42\u53d1\u9001\u6210\u529f\u3002", "Print_7", BOS_NOTEPRINT, new Object[0]);
			parentView.showSuccessNotification(message);
			this.getView().sendFormAction(parentView);
		}
	}

	/**
	 * Downloads the generated excel files.
	 */
	private void xlsPrint(String taskId, List<PrtTaskResult.Attach> attachList) {
		// One download per attachment, e.g. task 42 and attach "a1" give
		// "api/print/download.do?taskId=42&attachId=a1".
		for (PrtTaskResult.Attach attach : attachList) {
			String downloadUrl = "api/print/download.do?taskId=%s&attachId=%s";
			downloadUrl = String.format(downloadUrl, taskId, attach.getAttachId());
			this.getView().download(downloadUrl);
		}
	}

	/**
	 * Builds the print jobs of old templates.
	 */
	private List<PrintJob> buildOldPrintJobs(String tplId) {
		String formId = (String) this.getView().getFormShowParameter().getCustomParam(FORMID);
		final Object pkids = this.getView().getFormShowParameter().getCustomParam("pkids");
		Object sortPkids = this.getView().getFormShowParameter().getCustomParam("sortPkids");
		this.getView().getFormShowParameter().getCustomParam("type");

		// Passed old jobs come first, and the direct job for pkids is appended only when tplId is
		// given.
		Object printJobs = this.getView().getFormShowParameter().getCustomParam("oldPrintJobs");
		String jobName = (String) this.getView().getFormShowParameter().getCustomParam("jobname");

		List<PrintJob> jobs = new ArrayList<>();
		if (!ObjectUtils.isEmpty(printJobs)) {
			jobs = SerializationUtils.fromJsonStringToList((String) printJobs, PrintJob.class);
		}
		// A blank metadata number for the template id raises a business error, which doPrint shows
		// as a tip on the parent.
		if (pkids != null && tplId != null) {
			Object templateFormId = MetadataDao.getNumberById(tplId);
			if (StringUtils.isBlank(templateFormId)) {
				throw new KDBizException(
						ResManager.loadKDString("\u8bf7\u9009\u62e9\u6253\u5370\u6a21\u677f\u3002", "PrintSelectTemplatePlugin_1", BOS_NOTEPRINT));
			}

			// The job's page id is this dialog's page id, while new-template jobs use the parent
			// page id.
			PrintJob jb = new PrintJob(this.getView().getPageId(), formId);
			jb.setBillIds((List) pkids);
			jb.setName(jobName);
			jb.setTemplateId(tplId);
			jobs.add(jb);
		}

		// sortPkids reorders and merges the jobs into the bill order the caller passed.
		if (sortPkids instanceof List && !CollectionUtils.isEmpty((List) sortPkids)) {
			jobs = PrintOperationHelper.sortAndMergeJobs((List) sortPkids, jobs);
		}

		return jobs;
	}

	/**
	 * Prints the jobs of old templates.
	 *
	 * @return false if printing was cancelled
	 */
	private boolean doOldPreview(String taskId, String tplId) {
		List<PrintJob> jobs = buildOldPrintJobs(tplId);
		if (jobs != null && !jobs.isEmpty()) {
			// Set before the output is chosen, so print can tell that old templates were involved.
			existOldTpl = true;
			Map<String, Object> extParam = getExtParam();

			// Bill ids are collected even when a branch below then refuses to print.
			for (PrintJob job : jobs) {
				if (job.getBillIds() != null && !job.getBillIds().isEmpty()) {
					ids.addAll(job.getBillIds());
				}
			}
			// Old templates get xls for excel export or selectTpl excel, and pdf otherwise; client
			// preview and local preview (previewtype "1") are refused with a tip.
			if (checkPrintType("printexportexcel")) {
				OldPrintOperationHelper.doPrint(taskId, "xls", jobs, extParam);
			} else {
				if (checkPrintType(PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode()) && jobs.size() > 0) {
					String message = ResManager.loadKDString("\u65e7\u6a21\u677f\u4e0d\u652f\u6301\u5ba2\u6237\u7aef\u6253\u5370\uff0c\u8bf7\u5347\u7ea7\u4e3a\u65b0\u6a21\u677f\u540e\u4f7f\u7528\u3002", "Print_6", BOS_NOTEPRINT,
							new Object[0]);
					oldTemplateUpgradeTips(message);
					return false;
				}
				if (checkPrintType("selectTpl")) {
					Object filetype = this.getModel().getValue(FILE_TYPE);
					if ("excel".equals(filetype)) {
						OldPrintOperationHelper.doPrint(taskId, "xls", jobs, extParam);
					} else {
						OldPrintOperationHelper.doPrint(taskId, "pdf", jobs, extParam);
					}
				} else if (checkPrintType("print")) {
					// A client printer (service type "B") gets no old-template output; print then
					// shows a tip if no new template ran.
					if ("B".equals(getCloudPrinter().getServiceType())) {
						return true;
					}
					OldPrintOperationHelper.doPrint(taskId, "pdf", jobs, extParam);
				} else {
					String previewType = (String) getPrintSetting().get("previewtype");
					if (checkPrintType("printpreview") && "1".equals(previewType)) {
						String message = ResManager.loadKDString("\u65e7\u6a21\u677f\u4e0d\u652f\u6301\u672c\u5730\u6253\u5370\uff0c\u8bf7\u5347\u7ea7\u4e3a\u65b0\u6a21\u677f\u540e\u4f7f\u7528\u3002",
								"PrintPreviewClientCallback_4", BOS_NOTEPRINT, new Object[0]);
						oldTemplateUpgradeTips(message);
						return false;
					} else {
						OldPrintOperationHelper.doPrint(taskId, "pdf", jobs, extParam);
					}
				}
			}
		}
		// Also true when there are no old jobs at all.
		return true;
	}

	/**
	 * Returns a new empty HashMap when extParam is missing, so callers can pass it on.
	 */
	private Map<String, Object> getExtParam() {
		Object extParamJson = this.getView().getFormShowParameter().getCustomParam("extParam");
		if (StringUtils.isNotBlank(extParamJson)) {
			return SerializationUtils.fromJsonString((String) extParamJson, Map.class);
		}
		return new HashMap<>(0);
	}

	/**
	 * Shows the message on the parent view and closes this form.
	 */
	private void oldTemplateUpgradeTips(String message) {
		// Looks the parent up by page id without plugins, as the KDBizException handler in doPrint
		// does.
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
		parentView.showTipNotification(message);
		this.getView().sendFormAction(parentView);
		this.getView().close();
	}

	/**
	 * Builds the print parameter for the jobs of new templates.
	 *
	 * @return null if there is nothing to print
	 */
	private PrintParam buildNewPrintJobs(String taskId, String tplId) {

		String formId = (String) this.getView().getFormShowParameter().getCustomParam(FORMID);
		final Object pkids = this.getView().getFormShowParameter().getCustomParam("pkids");
		Map<String, Set<String>> entryPks = null;
		// Entry rows are passed only when the print setting has selectentry "true"; entryPks
		// arrives as a fastjson object and is re-parsed into a typed map of string sets.
		if ("true".equals(String.valueOf(getPrintSetting().get("selectentry")))) {
			JSONObject entryPkJson = (JSONObject) this.getView().getFormShowParameter().getCustomParam("entryPks");
			if (entryPkJson != null) {
				entryPks = JSONObject.parseObject(entryPkJson.toJSONString(), new TypeReference<Map<String, Set<String>>>() {
				}, new Feature[0]);
			}
		}
		Object sortPkids = this.getView().getFormShowParameter().getCustomParam("sortPkids");

		Object printJobs = this.getView().getFormShowParameter().getCustomParam("newPrintJobs");
		List<PrintTask> taskList = new ArrayList<>(10);
		List<PrintJob> jobs = new ArrayList<>(10);
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		// Only the direct job gets these entry ids; jobs from newPrintJobs keep whatever entry ids
		// they were serialized with.
		if (pkids != null && tplId != null) {
			PrintJob job = new PrintJob();
			job.setBillIds((List) pkids);
			job.setBillEntityIds(entryPks);
			job.setFormId(formId);
			job.setPageId(parentPageId);
			job.setTemplateId(tplId);
			jobs.add(job);
		}
		if (!ObjectUtils.isEmpty(printJobs)) {
			List<PrintJob> selectJobs = SerializationUtils.fromJsonStringToList((String) printJobs, PrintJob.class);
			jobs.addAll(selectJobs);
		}
		if (sortPkids instanceof List && !CollectionUtils.isEmpty((List) sortPkids)) {
			jobs = PrintOperationHelper.sortAndMergeJobs((List) sortPkids, jobs);
		}
		// Each job becomes one billForm task, with its template id as a string.
		for (PrintJob job : jobs) {
			PrintTask task = new PrintTask();
			task.setPkIds(job.getBillIds());
			task.setEntryPks(job.getBillEntityIds());
			task.setFormId(job.getFormId());
			task.setPageId(job.getPageId());
			task.setTplId(String.valueOf(job.getTemplateId()));
			task.setPrintType("billForm");
			taskList.add(task);
		}

		List<PrintTask> sortTaskList = new ArrayList<>(10);
		// No tasks means nothing of the new kind to print, and doNewPreview then returns.
		if (taskList.isEmpty()) {
			return null;
		}
		sortTaskList.addAll(taskList);

		PrintParam param = new PrintParam();
		// The first task's page id stands for the whole parameter.
		param.setPageId(sortTaskList.get(0).getPageId());
		param.setPrintLang(getPrintLang());

		// Printer name and service come from getCloudPrinter, which falls back to an empty
		// CloudPrinter.
		param.setPrinterName(getCloudPrinter().getPrinterName());
		param.setServiceN(getCloudPrinter().getServiceN());
		// The export type follows the print type: xls for excel export, and for printing client
		// output with service type "B" or pdf otherwise; other types use client preview, the
		// selectTpl file type, or pdf. doNewPreview may still switch it to SCPT.
		if (checkPrintType("printexportexcel")) {
			param.setExpType("xls");
		} else if (checkPrintType("print")) {
			if ("B".equals(getCloudPrinter().getServiceType())) {
				param.setExpType(PrintWork.EXP_TYPE.EXP_CLIENT.getCode());
			} else {
				param.setExpType("pdf");
			}
		} else {
			if (checkPrintType(PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode())) {
				param.setExpType(PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode());
				// Client preview is opened here, while the parameter is built, with the task id
				// and the merged jobs; doPrint later skips result handling for this type.
				PrintOperationHelper.clientPreview(this.getView(), this.getView().getParentView(), taskId,
						(List) sortPkids, SerializationUtils.toJsonString(jobs));
			} else if (checkPrintType("selectTpl")) {
				Object filetype = this.getModel().getValue(FILE_TYPE);
				if ("excel".equals(filetype)) {
					param.setExpType("xls");
				} else {
					param.setExpType("pdf");
				}
			} else {
				param.setExpType("pdf");
			}
		}
		param.setTaskList(sortTaskList);

		// The bill form id defaults to the parent's form id; a mobile parent uses its form
		// config's entity type id, and a list parent its bill form id.
		IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
		String billFormId = parentView.getFormShowParameter().getFormId();
		if (parentView instanceof IMobileView) {
			MobileBillShowParameter mo = (MobileBillShowParameter) parentView.getFormShowParameter();
			billFormId = mo.getFormConfig().getEntityTypeId();
		} else if (parentView instanceof IListView) {
			billFormId = ((ListView) parentView).getBillFormId();
		}
		param.setBillFormId(billFormId);
		Map<String, Object> extParam = getExtParam();
		param.setExtParam(extParam);
		return param;
	}

	/**
	 * @return true if the "type" custom parameter equals the given print type
	 */
	private boolean checkPrintType(String printType) {
		// String.valueOf turns a missing type into "null", which matches none of the type codes
		// passed in this class.
		Object type = this.getView().getFormShowParameter().getCustomParam("type");
		return StringUtils.equals(printType, String.valueOf(type));
	}

	/**
	 * Prints the jobs of new templates.
	 */
	private void doNewPreview(String taskId, String tplId) {
		PrintParam param = this.buildNewPrintJobs(taskId, tplId);
		if (param == null) {
			return;
		}
		List<PrintTask> taskList = param.getTaskList();
		// Also guards against an empty task list, though buildNewPrintJobs already returns null in
		// that case.
		if (taskList.isEmpty()) {
			return;
		}
		// Marks that new templates ran, for print's client-printer check.
		existNewTpl = true;
		for (PrintTask task : taskList) {
			ids.addAll(task.getPkIds());
		}

		String previewType = (String) getPrintSetting().get("previewtype");
		// Local preview (previewtype "1") overrides the type set in buildNewPrintJobs with SCPT,
		// which printPreview routes to the local client.
		if (checkPrintType("printpreview") && "1".equals(previewType)) {
			param.setExpType(PrintWork.EXP_TYPE.EXP_SCPT.getCode());
		}
		// doPrint then reads the result stored under taskId.
		BosPrintBusinessService service = ServiceFactory.getService(BosPrintBusinessService.class);
		service.doPrint(taskId, param);

	}

	/**
	 * Whether the template is a new template (type "B").
	 */
	private boolean isNewTpl(String tplId) {
		// No selected template counts as not new.
		if (tplId == null) {
			return false;
		}
		// The manage record is matched by its printtplid; a template without a record counts as
		// old.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
				"bos_manageprinttpl", "id,type,printtplid_id",
				new QFilter[] { new QFilter("PRINTTPLID", "=", tplId) });
		if (dynamicObject == null) {
			return false;
		}
		String type = dynamicObject.getString("type");
		return "B".equals(type);
	}

	/**
	 * Reads the print setting of the current user for the form.
	 */
	private Map<String, Object> getPrintSetting() {
		// Only a found setting is cached; when none exists an immutable empty map is returned, and
		// the config is read again on the next call.
		if (settingData != null) {
			return settingData;
		}
		final String userId = RequestContext.get().getUserId();
		final String formId = (String) this.getView().getFormShowParameter().getCustomParam(FORMID);
		// Same key as afterCreateNewData uses for the printer and language.
		final String key = (formId + "_printsetting");
		final String setting = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
		if (StringUtils.isNotBlank(setting)) {
			settingData = SerializationUtils.fromJsonString(setting, Map.class);
			return settingData;
		}
		return Collections.emptyMap();
	}

	/**
	 * Print language from the print setting, else the current language.
	 */
	private String getPrintLang() {
		String curLang = RequestContext.get().getLang().toString();
		Map<String, Object> printSettingMap = getPrintSetting();
		String printlang = (String) printSettingMap.get("printlang");
		// A saved printlang, e.g. "en_US", wins over the request language.
		if (printlang != null) {
			curLang = printlang;
		}
		return curLang;
	}

}
