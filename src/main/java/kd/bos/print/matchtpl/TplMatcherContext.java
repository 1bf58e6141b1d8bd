package kd.bos.print.matchtpl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.operate.printop.PrintTemplateMatcher;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * What the template matcher reads while it runs: the user's print setting, the selected bills with
 * their bill types and statuses, template status, the preference scheme and the bill parameter.
 * Each item is loaded on first use from the entity and keys in the param, and kept for the life of
 * this context.
 */
public class TplMatcherContext {

	private static final String CFG_SUFFIX = "_printsetting";
	private static final String PRINTERID = "printerid";
	private static final String TEMPLATEID = "templateid";
	private static final String BOS_MANAGEPRINTTPL = "bos_manageprinttpl";
	private static final String FORMID_BILLTYPE = "bos_billtype";
	private static final String PRINTTPLIDID = "printtplid.id";

	private TplMatcherParam param;
	private boolean psHeightPrioriy;
	private boolean batchSelectTpl;

	private Map<String, Object> printSetting;
	private String defaultTemplateId;
	private boolean schemeLoaded;
	private DynamicObject enableScheme;
	private boolean billParameterLoaded;
	private DynamicObject billParameter;
	private final Map<String, Integer> tplStatusMap = new HashMap<>(16);
	private Map<String, String> hasPermTemplateMap;

	// Filled together by loadBills
	private Map<Object, DynamicObject> billDataMap;
	private Map<Object, String> billPkAndStatusMap;
	private Map<Long, DynamicObject> billTypeObjCache;
	private Map<Object, Long> billIdToBillTypeId;
	private Set<String> unEnableBillType;

	public void setParam(TplMatcherParam param) {
		this.param = param;
	}

	public void setPsHeightPrioriy(boolean psHeightPrioriy) {
		this.psHeightPrioriy = psHeightPrioriy;
	}

	public boolean isBatchSelectTpl() {
		return batchSelectTpl;
	}

	public void setBatchSelectTpl(boolean batchSelectTpl) {
		this.batchSelectTpl = batchSelectTpl;
	}

	/**
	 * The current user's setting "<entity>_printsetting"; empty when the user saved none.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getPrintSetting() {
		if (printSetting == null) {
			printSetting = new HashMap<>(16);
			String userId = RequestContext.get().getUserId();
			String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId),
					param.getEntityId() + CFG_SUFFIX);
			if (StringUtils.isNotBlank(settingData)) {
				printSetting = SerializationUtils.fromJsonString(settingData, Map.class);
			}
		}
		return printSetting;
	}

	/**
	 * The printer of the user's print setting, or null.
	 */
	public String getDefaultPrinter() {
		Object printer = getPrintSetting().get(PRINTERID);
		return printer == null ? null : String.valueOf(printer);
	}

	/**
	 * The user's template, else the preference scheme's default template, else the enabled default
	 * template in bos_manageprinttpl; "" when there is none.
	 */
	public String getDefaultTemplateId() {
		if (defaultTemplateId == null) {
			Object tplId = getPrintSetting().get(TEMPLATEID);
			if (ObjectUtils.isEmpty(tplId)) {
				DynamicObject scheme = getEnableScheme();
				if (scheme != null) {
					tplId = scheme.get("defaulttemplate");
				}
			}
			if (ObjectUtils.isEmpty(tplId)) {
				QFilter[] qFilters = { new QFilter("billformid", "=", param.getEntityId()),
						new QFilter("isdefault", "=", true), new QFilter("enable", "=", true) };
				DynamicObject defaultObj = QueryServiceHelper.queryOne(BOS_MANAGEPRINTTPL, PRINTTPLIDID, qFilters);
				if (defaultObj != null) {
					tplId = defaultObj.getString(PRINTTPLIDID);
				}
			}
			defaultTemplateId = ObjectUtils.isEmpty(tplId) ? "" : String.valueOf(tplId);
		}
		return defaultTemplateId;
	}

	/**
	 * The default template of the bill's bill type, blank or null when it has none.
	 */
	public String getDefaultTemplateByBillType(Object pkId) {
		PrintTemplateMatcher matcher = new PrintTemplateMatcher(getPrintSetting(), getBillTypeObjCache(),
				getBillIdToBillTypeId(), true);
		return matcher.getTemplateByDefault(pkId);
	}

	/**
	 * Template status: 0 not in bos_manageprinttpl, 1 usable, 2 disabled, 3 usable but the user has
	 * no permission on it (only when templates are isolated by organisation).
	 */
	public int getTplStatus(String tplId) {
		if (StringUtils.isBlank(tplId)) {
			return 0;
		}
		Integer cached = tplStatusMap.get(tplId);
		if (cached != null) {
			return cached;
		}
		int result = 0;
		QFilter[] qFilters = { new QFilter(PRINTTPLIDID, "=", tplId) };
		DynamicObject tplObj = QueryServiceHelper.queryOne(BOS_MANAGEPRINTTPL, "enable", qFilters);
		if (tplObj != null) {
			String enable = tplObj.getString("enable");
			// "1" or an empty value counts as usable, anything else as disabled.
			if (StringUtils.isNotBlank(enable) && !"1".equals(enable)) {
				result = 2;
			} else {
				result = 1;
				if (ParamUtils.isTemplateOrgIsolated() && !hasPermTemplate(tplId)) {
					result = 3;
				}
			}
		}
		tplStatusMap.put(tplId, result);
		return result;
	}

	private boolean hasPermTemplate(String tplId) {
		if (hasPermTemplateMap == null) {
			hasPermTemplateMap = PrintTemplateServiceFactory.getService()
					.getUserPermPrintTemplateMap(param.getEntityId(), param.getAppId());
		}
		return hasPermTemplateMap != null && hasPermTemplateMap.containsKey(tplId);
	}

	/**
	 * The enabled preference scheme of the entity (bos_printingscheme), or null.
	 */
	public DynamicObject getEnableScheme() {
		if (!schemeLoaded) {
			schemeLoaded = true;
			QFilter[] filters = { new QFilter("billformid", "=", param.getEntityId()),
					new QFilter("ispreference", "=", Boolean.TRUE), new QFilter("enable", "=", "1") };
			Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("bos_printingscheme", filters);
			Optional<DynamicObject> firstScheme = schemes.values().stream().findFirst();
			enableScheme = firstScheme.orElse(null);
		}
		return enableScheme;
	}

	/**
	 * Workflow print options of the preference scheme; empty without a scheme.
	 */
	public Map<String, Object> getWfParams() {
		Map<String, Object> wfParams = new HashMap<>(4);
		DynamicObject scheme = getEnableScheme();
		if (scheme != null) {
			wfParams.put("approveline", scheme.get("approveline"));
			wfParams.put("ordertype", scheme.get("ordertype"));
			wfParams.put("includesubmit", scheme.get("includesubmit"));
			wfParams.put("includeimage", scheme.get("includeimage"));
		}
		return wfParams;
	}

	/**
	 * The bill parameter of the entity, which holds the print condition "printconditionvalue".
	 */
	public DynamicObject getBillParameter() {
		if (!billParameterLoaded) {
			billParameterLoaded = true;
			billParameter = ParameterReader.getBillParameter(param.getEntityId());
		}
		return billParameter;
	}

	/**
	 * The selected bills by key.
	 */
	public Map<Object, DynamicObject> getBillDataMap() {
		loadBills();
		return billDataMap;
	}

	/**
	 * Bill status by bill key; bills with a blank status are left out.
	 */
	public Map<Object, String> getBillPkAndStatusMap() {
		loadBills();
		return billPkAndStatusMap;
	}

	/**
	 * The bill types of the selected bills, loaded from bos_billtype, by bill type id.
	 */
	public Map<Long, DynamicObject> getBillTypeObjCache() {
		loadBills();
		return billTypeObjCache;
	}

	public Map<Object, Long> getBillIdToBillTypeId() {
		loadBills();
		return billIdToBillTypeId;
	}

	/**
	 * Names of the disabled bill types among the selected bills.
	 */
	public Set<String> getUnEnableBillType() {
		loadBills();
		return unEnableBillType;
	}

	private void loadBills() {
		if (billDataMap != null) {
			return;
		}
		billDataMap = new LinkedHashMap<>(16);
		billPkAndStatusMap = new HashMap<>(16);
		billTypeObjCache = new HashMap<>(16);
		billIdToBillTypeId = new HashMap<>(16);
		unEnableBillType = new LinkedHashSet<>(4);
		List<Object> pkIds = param.getPkIds();
		MainEntityType dt = EntityMetadataCache.getDataEntityType(param.getEntityId());
		if (pkIds == null || pkIds.isEmpty() || !(dt instanceof BillEntityType)) {
			return;
		}
		BillEntityType billDT = (BillEntityType) dt;
		String billStatusKey = billDT.getBillStatus();
		String billTypeKey = billDT.getBillType();
		QFilter[] filters = { new QFilter(dt.getPrimaryKey().getName(), "in", pkIds) };
		billDataMap.putAll(BusinessDataServiceHelper.loadFromCache(param.getEntityId(), filters));
		Set<Long> billTypeIds = new LinkedHashSet<>(4);
		for (Map.Entry<Object, DynamicObject> entry : billDataMap.entrySet()) {
			DynamicObject bill = entry.getValue();
			if (StringUtils.isNotBlank(billStatusKey)) {
				Object status = bill.get(billStatusKey);
				if (StringUtils.isNotBlank(status)) {
					billPkAndStatusMap.put(entry.getKey(), status.toString());
				}
			}
			if (StringUtils.isNotBlank(billTypeKey)) {
				DynamicObject billType = bill.getDynamicObject(billTypeKey);
				if (billType != null) {
					Long billTypeId = Long.parseLong(billType.getPkValue().toString());
					billIdToBillTypeId.put(entry.getKey(), billTypeId);
					billTypeIds.add(billTypeId);
				}
			}
		}
		if (billTypeIds.isEmpty()) {
			return;
		}
		MainEntityType billTypeDT = EntityMetadataCache.getDataEntityType(FORMID_BILLTYPE);
		Map<Object, DynamicObject> billTypes = BusinessDataReader.loadFromCache(billTypeIds.toArray(new Long[0]),
				billTypeDT);
		for (DynamicObject billType : billTypes.values()) {
			billTypeObjCache.put(Long.parseLong(billType.getPkValue().toString()), billType);
			if ("0".equals(billType.getString("enable"))) {
				ILocaleString name = billType.getLocaleString("name");
				unEnableBillType.add(name != null && name.getLocaleValue() != null ? name.getLocaleValue()
						: String.valueOf(billType.get("name")));
			}
		}
	}
}
