/*
 * Picks print templates for the bills selected in a form view and groups those bills into print
 * jobs. resolveView fills the shared param from the view: entity id, page id, primary keys, PDF
 * name, app id and view type. runTplMatcher then runs four stages: print conditions, the user's
 * print setting, the print scheme and the default template. The priority value of the print
 * conditions decides whether conditions or setting go first. Every stage writes into one shared
 * result and returns at once when an earlier stage has set a non-zero end match level. Messages go
 * through one deduplicating helper, runMatcher reshapes the jobs into per-bill and per-template
 * maps, and reset clears the state between runs.
 */
package kd.bos.print.matchtpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.printop.PrintTemplateMatcher;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.business.scheme.dao.PrintConditionDao;
import kd.bos.print.business.scheme.entity.ComplexSettingItem;
import kd.bos.print.business.scheme.util.PrintConditionHelpUtils;
import kd.bos.report.IReportView;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 打印模板匹配工具
 * 
 */
@SdkPublic
public class TplMatcherUtil {

	private static final String AUDIT = "C";
	private static final String FORMID_PRINTLOG = "bos_print_logs";
	/**
	 * Keys read from the print setting map the context returns. TEMPLATEID holds a template id.
	 * TEMPLATE and "selecttpl" hold a template number, which is turned into an id by a Form
	 * metadata lookup when no id is present.
	 */
	private static final String PRINTERID = "printerid";
	private static final String TEMPLATEID = "templateid";
	private static final String TEMPLATE = "template";
	private static final String BASESETTING = "basesetting";
	private static final String COMPLEXSETTING = "complexsetting";
	private static final String BOS_NOTEPRINT = "bos-noteprint";
	private static final Log log = LogFactory.getLog(TplMatcherUtil.class);

	/**
	 * State shared by every stage of one run. The context serves the print setting, default
	 * printer and template, template status, bill data and bill type caches for the param. The
	 * result collects the end match level, the jobs, the unmatched ids and the message text.
	 */
	private TplMatcherContext context = new TplMatcherContext();
	private TplMatcherParam param = new TplMatcherParam();
	/**
	 * Stays the same object for the whole run; each build method returns this instance, and
	 * callers of the public methods see its current state.
	 */
	private TplMatcherResult result = new TplMatcherResult();
	// 收集不可使用单据类型提示信息
	Map<String, Set<String>> billTypeErrMsgMap = new HashMap<>(10);

	/**
	 * Holds every message already passed to errorMsgAppend, so identical text is appended once per
	 * run. Only reset empties it.
	 */
	private Set<String> errorMsgSet = new HashSet<>(16);

	/**
	 * The context gets the same param instance, so values resolveView later sets on it are visible
	 * to the context as well.
	 */
	public TplMatcherUtil(TplMatcherParam param) {
		this.param = param;
		this.context.setParam(param);
	}

	/**
	 * 模板匹配方法
	 * 
	 */
	@ScriptDeprecated
	public TplMatcherResult runTplMatcher() {
		String entityId = param.getEntityId();
		Map<String, Object> printConditionMap = PrintConditionDao.getPrintConditionByBillNumber(entityId);
		// True only when a condition map exists and its "priority" entry is the string "1". A
		// missing or empty map, or any other value, leaves the flag false.
		boolean psHiPriority = !CollectionUtils.isEmpty(printConditionMap)
				&& "1".equals(printConditionMap.get("priority")) ? true : false;
		this.context.setPsHeightPrioriy(psHiPriority);
		boolean batchSelectTpl = !CollectionUtils.isEmpty(printConditionMap)
				&& "1".equals(printConditionMap.get("batchSelectTpl")) ? true : false;
		// Only stored in the context. No matching step in this class reads it back.
		this.context.setBatchSelectTpl(batchSelectTpl);
		// When print conditions exist and their priority is "1", the print setting is tried
		// before them. In every other case, including when there are no conditions, print
		// conditions go first. Both orders then try the scheme and the default template, and the
		// first stage to set a match level wins.
		if (!CollectionUtils.isEmpty(printConditionMap) && psHiPriority) {
			prtSPriorityMatcher(printConditionMap);
		} else {
			defaultMatcher(printConditionMap);
		}
		// After one full run the level is always non-zero, because the default stage sets 4 when
		// it is reached with level 0. A second call without reset therefore returns this same
		// result unchanged.
		return result;
	}

	/**
	 * Runs the same four stages as defaultMatcher, with the first two swapped. Each later stage
	 * returns immediately once an earlier one has set the end match level.
	 */
	private void prtSPriorityMatcher(Map<String, Object> printConditionMap) {
		this.buildResultByPrintSetting();
		this.buildResultByNewPrintCondition(printConditionMap);
		this.buildResultByScheme();
		this.buildResultByDefault();
	}

	private void defaultMatcher(Map<String, Object> printConditionMap) {
		this.buildResultByNewPrintCondition(printConditionMap);
		this.buildResultByPrintSetting();
		this.buildResultByScheme();
		this.buildResultByDefault();
	}

	/**
	 * 模板匹配方法
	 */
	public MatcherResult runMatcher() {
		// Runs the full staged matching and then converts the shared result into maps keyed by
		// bill and by template.
		TplMatcherResult result = runTplMatcher();
		return getMatcherResult(result);
	}

	/**
	 * 新模板匹配逻辑：打印条件制定打印结果
	 * 
	 */
	public MatcherResult buildMatcherResultByNewPrintCondition() {
		// Runs only the print condition stage. It still returns the existing result when that
		// result already carries an end match level, for example after runMatcher on the same
		// instance.
		String entityId = param.getEntityId();
		Map<String, Object> printConditionMap = PrintConditionDao.getPrintConditionByBillNumber(entityId);
		TplMatcherResult result = buildResultByNewPrintCondition(printConditionMap);

		return getMatcherResult(result);
	}

	/**
	 * 模板匹配逻辑：使用打印设置的匹配方式
	 * 
	 */
	public MatcherResult buildMatcherResultByPrintSetting() {
		TplMatcherResult result = buildResultByPrintSetting();
		return getMatcherResult(result);
	}

	/**
	 * 模板匹配逻辑：使用打印方案的匹配方式
	 * 
	 */
	public MatcherResult buildMatcherResultByScheme() {
		TplMatcherResult result = buildResultByScheme();
		return getMatcherResult(result);
	}

	/**
	 * 模板匹配逻辑：使用默认打印模板的匹配方式
	 * 
	 */
	public MatcherResult buildMatcherResultByDefault() {
		TplMatcherResult result = buildResultByDefault();
		return getMatcherResult(result);
	}

	/**
	 * Reshapes the matched jobs into two maps: bill to templates, and template to bills. It also
	 * lists the param bills that no job covers. Each template's type is loaded from
	 * bos_manageprinttpl by the PRINTTPLID column in one cached query. For example, jobs T1:[a,b]
	 * and T2:[b] with param ids [a,b,c] give a:{T1} and b:{T1,T2}, T1:{a,b} and T2:{b}, and an
	 * unmatched set of {c}.
	 */
	private MatcherResult getMatcherResult(TplMatcherResult result) {
		MatcherResult matcherResult = new MatcherResult();
		matcherResult.setEndMatchLevel(result.getEndMatchLevel());
		List<PrintJob> matchPrintJobs = result.getMatchPrintJob();
		Set<Object> unMatchPkIdSet = new HashSet<>(16);
		matcherResult.setUnMatchPkIdSet(unMatchPkIdSet);
		// With no jobs at all, every param id counts as unmatched and both maps stay unset.
		if (CollectionUtils.isEmpty(matchPrintJobs)) {
			unMatchPkIdSet.addAll(param.getPkIds());
			return matcherResult;
		}
		List<Object> tplIds = matchPrintJobs.stream().map(item -> item.getTemplateId()).collect(Collectors.toList());
		// A template with no bos_manageprinttpl row gets a null type in tplTypeMap.get below.
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_manageprinttpl",
				"id,type,printtplid_id", new QFilter[] { new QFilter("PRINTTPLID", "in", tplIds) });
		Map<String, String> tplTypeMap = new HashMap<>(16);
		for (DynamicObject obj : dynamicObjectMap.values()) {
			String type = obj.getString("type");
			String tplId = obj.getString("printtplid_id");
			tplTypeMap.put(tplId, type);
		}

		Map<Object, Set<MatcherTpl>> pkTplMap = new LinkedHashMap<>(16);
		Map<MatcherTpl, Set<Object>> tplPkMap = new LinkedHashMap<>(16);
		for (PrintJob printJob : matchPrintJobs) {
			Object templateId = printJob.getTemplateId();
			// A job without a template id is skipped, so its bills end up unmatched unless another
			// job lists them.
			if (ObjectUtils.isEmpty(templateId)) {
				continue;
			}
			List<Object> billIds = printJob.getBillIds();
			String tplId = String.valueOf(templateId);
			MatcherTpl matcherTpl = new MatcherTpl();
			matcherTpl.setTplId(tplId);
			matcherTpl.setTplType(tplTypeMap.get(tplId));
			for (Object billId : billIds) {
				// getOrDefault followed by put adds the set on first sight of a bill and adds to
				// the stored set afterwards. The LinkedHashSet keeps the order of the jobs.
				Set<MatcherTpl> matcherTpls = pkTplMap.getOrDefault(billId, new LinkedHashSet<>(1));
				matcherTpls.add(matcherTpl);
				pkTplMap.put(billId, matcherTpls);
			}
			Set<Object> pkIdSet = tplPkMap.getOrDefault(matcherTpl, new LinkedHashSet<>(16));
			pkIdSet.addAll(billIds);
			tplPkMap.put(matcherTpl, pkIdSet);
		}

		// containsKey uses equals on the raw id objects. A job holding "1" does not cover a param
		// id of Long 1.
		for (Object pkId : param.getPkIds()) {
			if (!pkTplMap.containsKey(pkId)) {
				unMatchPkIdSet.add(pkId);
			}
		}
		matcherResult.setPkTplMap(pkTplMap);
		matcherResult.setTplPkMap(tplPkMap);
		matcherResult.setUnMatchPkIdSet(unMatchPkIdSet);
		return matcherResult;
	}

	/**
	 * Must run before matching, because every stage reads the entity id, pk ids and view type from
	 * the param it fills. getPKIds reads the param option, so that option has to be set before
	 * this call.
	 */
	public TplMatcherParam resolveView(IFormView view) {
		String entityId = getEntityTypeId(view);
		String pageId = view.getPageId();
		List<Object> pkIds = this.getPKIds(view);
		String pdfName = getPdfName(view);
		String appId = view.getFormShowParameter().getCheckRightAppId();

		this.param.setEntityId(entityId);
		this.param.setPageId(pageId);
		this.param.setPkIds(pkIds);
		this.param.setPdfName(pdfName);
		this.param.setAppId(appId);
		this.context.setParam(param);

		// The view type is stored last and is not passed to the context through setParam. The
		// context reaches it through the shared param instance.
		ViewType viewType = this.getViewType(view);
		this.param.setViewType(viewType);
		return this.param;
	}

	@ScriptDeprecated
	public TplMatcherContext getContext() {
		return context;
	}

	/**
	 * The checks run in this order and the first hit wins. A view that is both IMobileView and
	 * IMobileListView is reported as MOBILE, and one that is both IBillView and IListView as BILL.
	 */
	private ViewType getViewType(IFormView view) {
		ViewType viewType = ViewType.OTHER;
		if (view instanceof IMobileView) {
			return ViewType.MOBILE;
		}
		if (view instanceof IReportView) {
			return ViewType.REPORT;
		}
		if (view instanceof IMobileListView) {
			return ViewType.MOBILE_LIST;
		}
		if (view instanceof IBillView) {
			return ViewType.BILL;
		}
		if (view instanceof IListView) {
			return ViewType.LIST;
		}
		return viewType;
	}

	/**
	 * Uses the locale value of the form caption, or an empty string when the form config or its
	 * caption is missing.
	 */
	private String getPdfName(IFormView view) {
		String caption = "";
		FormShowParameter formShowParameter = view.getFormShowParameter();
		FormConfig fc = formShowParameter.getFormConfig();
		if (fc != null && fc.getCaption() != null) {
			caption = fc.getCaption().getLocaleValue();
		}
		return caption;
	}

	/**
	 * A JSON list in the option variable "printPkIds" overrides the view's own selection. If that
	 * JSON fails to parse, the error is logged and the ids come from the view instead.
	 */
	private List<Object> getPKIds(IFormView view) {
		String printPkIds;
		// 优先使用参数中指定的打印主键
		if (this.param.getOption().containsVariable("printPkIds")
				&& StringUtils.isNotBlank(printPkIds = this.param.getOption().getVariableValue("printPkIds"))) {
			// For example, "[101,102]" yields the two ids in the JSON's element types, and these
			// are returned as they are, without removing duplicates.
			try {
				return SerializationUtils.fromJsonStringToList(printPkIds, Object.class);
			} catch (Exception e) {
				log.error("printPkIds反序列化异常", e);
			}
		}
		// Keeps selection order and drops repeated primary keys, for example rows of the same bill
		// selected in a merged list.
		Set<Object> pkIdSet = new LinkedHashSet<>(16);
		if (view instanceof IMobileView) {
			if (view instanceof IMobileListView) {
				ListSelectedRowCollection listSelectedRowCollection = ((IMobileListView) view).getSelectedRows();
				for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
					Object pkv = listSelectedRow.getPrimaryKeyValue();
					pkIdSet.add(pkv);
				}
			} else {
				// A single mobile bill adds its own key only when compareValue on the key
				// property's comparator returns false for it. Unlike the PC branch below, this
				// branch does not check the value for null first.
				Object pkValue = view.getModel().getDataEntity().getPkValue();
				PKFieldProp pkProp = (PKFieldProp) view.getModel().getDataEntityType().getPrimaryKey();
				if (!pkProp.getValueComparator().compareValue(pkValue)) {
					pkIdSet.add(pkValue);
				}
			}
		} else if (view instanceof IListView) {
			ListSelectedRowCollection listSelectedRowCollection = ((IListView) view).getSelectedRows();
			if (!listSelectedRowCollection.isEmpty()) {
				for (ListSelectedRow listSelectedRowValue : listSelectedRowCollection) {
					Object pkv = listSelectedRowValue.getPrimaryKeyValue();
					pkIdSet.add(pkv);
				}
			}
		} else {
			// Report views print no bills, so they always get an empty list.
			if (view instanceof IReportView) {
				return new ArrayList<>(pkIdSet);
			}
			// Bill and other PC views add the current data entity's key only when it is non-null
			// and the comparator's compareValue returns false.
			Object pkValue = view.getModel().getDataEntity().getPkValue();
			if (pkValue != null) {
				PKFieldProp pkProp = (PKFieldProp) view.getModel().getDataEntityType().getPrimaryKey();
				if (!pkProp.getValueComparator().compareValue(pkValue)) {
					pkIdSet.add(pkValue);
				}
			}
		}
		return new ArrayList<>(pkIdSet);
	}

	/**
	 * Map<entryKey+"."+rootPk,Set<entryPk>>
	 * 
	 */
	public static Map<String, Set<String>> getEntryPKs(IFormView view) {
		Map<String, Set<String>> entryPkMap = new LinkedHashMap<>(16);
		// ListView is tested before BillView, and only these two concrete classes are handled.
		if (view instanceof ListView) {
			BillList billList;
			Map<String, Object> listUserOptions;
			if ((billList = (BillList) view.getControl("billlistap")) != null
					&& (listUserOptions = billList.getListUserOption().getListUserOptions()) != null) {
				boolean isMergeRows = "true".equals(String.valueOf(listUserOptions.get("ismergerows")));
				boolean isEntryPk = !billList.getSelectedRows().isEmpty()
						&& billList.getSelectedRows().get(0).getEntryEntityKey() != null;
				if (isMergeRows && isEntryPk) {
					ListSelectedRowCollection selectedRows = billList.getSelectedRows();
					// More than 2000 selected list rows returns an empty map instead of a partial
					// one.
					if (selectedRows.size() > 2000) {
						return entryPkMap;
					}
					for (ListSelectedRow selectedRow : selectedRows) {
						Object pkValue = selectedRow.getPrimaryKeyValue();
						// entityKey为null的数据不在取值范围之内
						String entryKey = selectedRow.getEntryEntityKey();
						// 单据体pk
						Object entryPkValue = selectedRow.getEntryPrimaryKeyValue();
						dealEntryPkMap(entryPkMap, entryKey, entryPkValue, pkValue);
						// 做单据体二级pk处理
						String subEntryKey = selectedRow.getSubEntryEntityKey();
						Object subEntryPkValue = selectedRow.getSubEntryPrimaryKeyValue();
						dealEntryPkMap(entryPkMap, subEntryKey, subEntryPkValue, pkValue);
					}
				}
			}
		} else if (view instanceof BillView) {
			IDataModel model = view.getModel();
			MainEntityType dataEntityType = model.getDataEntityType();
			// 获取所有分录
			Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
			// 分录数据的名字
			Set<String> entityKeySet = allEntities.keySet();
			// Counts selected rows over all grids together. Three grids with 800 rows each exceed
			// 2000 on the third grid.
			int selectEntryCount = 0;
			Object pkValue = view.getModel().getDataEntity().getPkValue();
			for (String entryName : entityKeySet) {
				// 遍历分录，获取分录中选中的行数
				Set<String> entryPkSet = new HashSet<>();
				EntryGrid entryGrid = (EntryGrid) view.getControl(entryName);
				if (entryGrid != null) {
					// 获取分录行
					int[] select = entryGrid.getSelectRows();
					// 获取分录实体
					DynamicObjectCollection dynamicObjects = view.getModel().getEntryEntity(entryName);
					// 选中的分录行不为空
					if (select != null && select.length > 0) {
						// 选中分录行数
						selectEntryCount += select.length;
						// Going over the limit discards the grids collected so far and returns a
						// new empty map.
						if (selectEntryCount > 2000) {
							return new LinkedHashMap<>(16);
						}
						for (int index : select) {
							// Selected indexes outside the entry collection are ignored instead of
							// failing.
							if (index >= 0 && index < dynamicObjects.size()) {
								DynamicObject dynamicObject = dynamicObjects.get(index);
								entryPkSet.add(String.valueOf(dynamicObject.getPkValue()));
							}
						}
					}
					if (!entryPkSet.isEmpty()) {
						// 按分录标识和主单据主键归集
						entryPkMap.put(entryName + "." + pkValue, entryPkSet);
					}
				}
			}
		}
		return entryPkMap;
	}

	/**
	 * Adds one entry key under "entryKey.rootPk", creating the set on first use. Rows with a null
	 * entry key or null entry key value are left out, so a row without a sub-entry adds nothing
	 * for it.
	 */
	private static void dealEntryPkMap(Map<String, Set<String>> entryPkMap, String entryKey, Object entryPkValue,
			Object pkValue) {
		if (entryKey != null && entryPkValue != null) {
			// 分录pk
			String entryPkStr = String.valueOf(entryPkValue);
			// 入口主数据回绑分录的数据
			String mapKey = entryKey + "." + pkValue;
			Set<String> entryPkSet = entryPkMap.get(mapKey);
			if (entryPkSet != null) {
				entryPkSet.add(entryPkStr);
			} else {
				entryPkSet = new HashSet<>(16);
				entryPkSet.add(entryPkStr);
				entryPkMap.put(mapKey, entryPkSet);
			}
		}
	}

	/**
	 * List views take the entity id from AbstractListView. Every other view uses the entity type
	 * id of its form config.
	 */
	public static String getEntityTypeId(IFormView view) {
		FormShowParameter formShowParameter = view.getFormShowParameter();
		String entityTypeId = formShowParameter.getFormConfig().getEntityTypeId();
		if (view instanceof AbstractListView) {
			return ((AbstractListView) view).getEntityTypeId();
		}
		if (view instanceof IMobileView) {
			entityTypeId = formShowParameter.getFormConfig().getEntityTypeId();
		}
		return entityTypeId;
	}

	/**
	 * 返回默认打印模板
	 * 
	 */
	private TplMatcherResult buildResultByDefault() {
		if (this.checkMatcherEnd()) {
			return this.result;
		}
		this.result.setEndMatchLevel(4);
		List<PrintJob> printJobs = new ArrayList<>(10);
		// Only bill and list views of an entity whose bill type key is set take the per-bill-type
		// path.
		boolean isContainBillType = isContainBillType();
		if (!isContainBillType) {
			String tplId = this.context.getDefaultTemplateId();
			String caption = "";
			PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
			jb.setBillIds(this.param.getPkIds());
			jb.setPrinterId(this.context.getDefaultPrinter());
			jb.setTemplateId(tplId);
			jb.setName(caption);
			printJobs.add(jb);
			return setResult(printJobs);
		} else {
			// When filtering leaves no printable bill, the result gets an empty job list and no
			// fallback job is built.
			List<Object> printablePKIIds = getPrintEnablePKIds();
			if (CollectionUtils.isEmpty(printablePKIIds)) {
				result.setMatchPrintJob(printJobs);
				return result;
			}
			Map<Object, List<Object>> tplBillIdMap = new HashMap<>(16);
			StringBuilder errorMsg = this.result.getErrorMsg();
			for (Object pkid : printablePKIIds) {
				// Bills whose bill type has no default template are skipped here. If no other bill
				// forms a group either, they are printed through the fallback job.
				String templateId = this.context.getDefaultTemplateByBillType(pkid);
				if (StringUtils.isBlank(templateId)) {
					continue;
				}
				// Status 1 is the only one that lets a template print. Any other status adds a
				// message for that bill and skips it.
				int tplStatus = this.context.getTplStatus(templateId);
				if (tplStatus != 1) {
					addErrMsgByTplStatus(tplStatus, errorMsg);
					continue;
				}
				if (tplBillIdMap.containsKey(templateId)) {
					tplBillIdMap.get(templateId).add(pkid);
				} else {
					List<Object> pks = new ArrayList<>(1);
					pks.add(pkid);
					tplBillIdMap.put(templateId, pks);
				}
			}
			for (Map.Entry<Object, List<Object>> entry : tplBillIdMap.entrySet()) {
				PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
				jb.setBillIds(entry.getValue());
				jb.setTemplateId(entry.getKey());
				jb.setName(this.param.getPdfName());
				jb.setPrinterId(this.context.getDefaultPrinter());
				printJobs.add(jb);
			}
			// The fallback uses all param ids, not only the printable ones, and the context
			// default template without a status check.
			if (printJobs.isEmpty()) {
				String tplId = this.context.getDefaultTemplateId();
				String caption = "";
				PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
				jb.setBillIds(this.param.getPkIds());
				jb.setPrinterId(this.context.getDefaultPrinter());
				jb.setTemplateId(tplId);
				jb.setName(caption);
				printJobs.add(jb);
			}
		}
		return setResult(printJobs);
	}

	/**
	 * Maps a template status to its message: 0 is a deleted template, 2 a disabled one and 3 one
	 * without permission. Status 1 and any other value append nothing.
	 */
	private void addErrMsgByTplStatus(int tplStatus, StringBuilder errorMsg) {
		if (0 == tplStatus) {
			errorMsgAppend(errorMsg, ResManager.loadKDString(
					"当前单据类型设置的打印模板已被删除，请到【打印设置】重新选择模板。", "AbstractPrint_22", BOS_NOTEPRINT));
			return;
		}
		if (2 == tplStatus) {
			errorMsgAppend(errorMsg, ResManager.loadKDString(
					"当前单据类型设置的打印模板为禁用状态，请到【打印设置】重新选择模板。", "AbstractPrint_23", BOS_NOTEPRINT));
			return;
		}
		if (3 == tplStatus) {
			errorMsgAppend(errorMsg, ResManager
					.loadKDString("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。", "AbstractPrint_40", BOS_NOTEPRINT));
		}
	}

	/**
	 * 追加错误提示，相同提示只追加一次
	 */
	private void errorMsgAppend(StringBuilder errorMsgBuilder, String errorMsg) {
		// The duplicate check uses errorMsgSet, which lasts until reset() clears it.
		if (errorMsgSet.contains(errorMsg)) {
			return;
		}
		errorMsgSet.add(errorMsg);
		errorMsgBuilder.append(errorMsg);
	}

	/**
	 * Second or first stage, depending on the priority. An empty print setting returns without a
	 * level, so the next stage runs. Mobile and report views take their own branch whatever the
	 * setting contains. PC views are handled only when the setting has a template id, a base
	 * setting or an enabled complex item.
	 */
	private TplMatcherResult buildResultByPrintSetting() {
		if (this.checkMatcherEnd()) {
			return this.result;
		}
		Map<String, Object> printSetting = this.context.getPrintSetting();
		if (printSetting.isEmpty()) {
			return this.result;
		}
		ViewType viewType = this.param.getViewType();
		if (viewType == ViewType.MOBILE) {
			return buildResultForMobile();
		}
		if (viewType == ViewType.REPORT) {
			return buildResultForRpt();
		}
		boolean isExistUserSetting = isExistUserSetting(printSetting);
		if (isExistUserSetting) {
			return buildResultForPC();
		}
		return this.result;
	}

	/**
	 * A level of 0 means no stage has claimed the run yet. The stages set 1 for conditions, 2 for
	 * the print setting, 3 for the scheme and 4 for the default template.
	 */
	private boolean checkMatcherEnd() {
		return this.result.getEndMatchLevel() != 0;
	}

	/**
	 * Print condition stage, with end match level 1. Enabled condition items whose template is set
	 * and passes checkTemplatePerm are kept. Each type-1 item whose filter selects any of the
	 * param bills makes a job. The first type-2 item, the "other" item, takes the bills no job
	 * covers. Without such an item, the leftover bills fall back to the print setting's default
	 * template.
	 */
	private TplMatcherResult buildResultByNewPrintCondition(Map<String, Object> printConditionMap) {
		if (checkMatcherEnd()) {
			return this.result;
		}
		String entityId = this.param.getEntityId();
		// Only this check can end the stage without a level. Once validation passes, level 1 is
		// set even when no job results, and that stops every later stage.
		Tuple<Boolean, Object> validateResult = PrintConditionHelpUtils.validateCondition(printConditionMap);
		if (!validateResult.item1) {
			return this.result;
		}
		// item2 of the validation result is cast to a list of condition items.
		List<ComplexSettingItem> objs = (List<ComplexSettingItem>) validateResult.item2;
		Tuple<StringBuilder, List<String>> checkResult = PrintConditionHelpUtils.checkCondition(objs);
		// enableTemplates keeps the template ids that pass the permission check. Both the item
		// filter below and the "other" item are limited to them.
		List<String> enableTemplates = PrintConditionHelpUtils.checkTemplatePerm(entityId, checkResult.item2);
		Set<String> set = new HashSet<>(enableTemplates);
		List<ComplexSettingItem> availableFilterSetting = objs.stream()
				.filter(p -> (p.isEnable() && StringUtils.isNotBlank(p.getFiltertemplateid())
						&& set.contains(p.getFiltertemplateid())))
				.collect(Collectors.toList());
		List<PrintJob> jobs = new ArrayList<>(10);
		MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
		List<String> unUseTemplateIds = new ArrayList<>(10);
		List<Object> pkIds = this.param.getPkIds();
		String pageId = this.param.getPageId();
		String printerId = this.context.getDefaultPrinter();
		String pdfName = this.param.getPdfName();
		Map<String, Object> printSetting = this.context.getPrintSetting();
		Object psDefTplId = printSetting.get(TEMPLATEID);
		Object psDefTpl = printSetting.get(TEMPLATE);
		Object psSeleTpl = printSetting.get("selecttpl");
		Object psDefPrinter = printSetting.get(PRINTERID);
		Map<String, Object> wfParams = this.context.getWfParams();
		// Resolves the print setting's default template. The stored id comes first, then the
		// template number, then the "selecttpl" number, and a number is converted to an id through
		// the Form metadata lookup.
		if (StringUtils.isBlank(psDefTplId)) {
			if (StringUtils.isBlank(psDefTpl)) {
				psDefTpl = psSeleTpl;
			}
			if (StringUtils.isNotBlank(psDefTpl)) {
				psDefTplId = MetadataDao.getIdByNumber(psDefTpl.toString(), MetaCategory.Form);
			}
		}
		// Only type-1 items with a non-blank condition are evaluated. Items of other types, and a
		// condition that parses to nothing or to no filter rows, are skipped.
		for (ComplexSettingItem item : availableFilterSetting) {
			Object filterConditionJson = item.getFiltercondition();
			if (!StringUtils.isBlank(filterConditionJson) && item.getFiltertype() == 1) {
				FilterCondition filterCondition = getFilterCondition(filterConditionJson);
				if (null == filterCondition || CollectionUtils.isEmpty(filterCondition.getFilterRow())) {
					continue;
				}
				FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
				filterBuilder.setTimeService(new TimeService());
				filterBuilder.setUserService(new UserService());
				filterBuilder.buildFilter(true);
				String pkName = dt.getPrimaryKey().getName();
				// Limits the query to the param ids and the condition's filter together, and the
				// -1 limit returns every match. For example, with ids [1,2,3] and a condition
				// matching bill 2, the job holds [2].
				QFilter[] filters = { new QFilter(pkName, "in", pkIds), filterBuilder.getQFilter() };
				List<Object> objects = QueryServiceHelper.queryPrimaryKeys(entityId, filters, "", -1);
				if (objects.size() > 0) {
					List<Object> billIds = new ArrayList<>(objects);
					PrintJob job = new PrintJob();
					job.setPageId(pageId);
					job.setFormId(entityId);
					job.setBillIds(billIds);
					job.setPrinterId(printerId);
					job.setTemplateId(item.getFiltertemplateid());
					job.setName(pdfName);
					job.setWorkFlowParams(wfParams);
					jobs.add(job);
				}
				// Every type-1 item that reaches the query records its template id here, whether
				// or not it produced a job.
				unUseTemplateIds.add(item.getFiltertemplateid());
			}
		}

		// Only the first available item of type 2 is used as the "other" item.
		Optional<ComplexSettingItem> other = availableFilterSetting.stream().filter(o -> o.getFiltertype() == 2)
				.findFirst();
		List<Object> unMatchBillIds = new ArrayList<>(10);
		// Ids are compared as strings and include the bills of jobs already in the result, so Long
		// 5 and "5" count as the same bill.
		Set<String> matchBillIds = this.getMatchBillIdSet(jobs);
		// With an "other" item, leftover bills never fall back to the default template. If that
		// item's template is not in enableTemplates, they stay unprinted and unMatchBillIds stays
		// empty.
		if (other.isPresent()) {
			ComplexSettingItem otherSetting = other.get();
			if (enableTemplates.contains(otherSetting.getFiltertemplateid())) {
				List<Object> otherMatchIds = new ArrayList<>();
				for (Object id : pkIds) {
					String idStr = String.valueOf(id);
					boolean isMatch = matchBillIds.contains(idStr);
					if (!isMatch) {
						otherMatchIds.add(id);
					}
				}
				if (!otherMatchIds.isEmpty()) {
					PrintJob job = new PrintJob();
					job.setPageId(pageId);
					job.setFormId(entityId);
					job.setBillIds(otherMatchIds);
					job.setPrinterId(printerId);
					job.setTemplateId(otherSetting.getFiltertemplateid());
					job.setName(pdfName);
					job.setWorkFlowParams(wfParams);
					jobs.add(job);
				}
			}
		} else {
			// For example, ids [1,2,3] with only bill 1 matched leave [2,3] for the default
			// template.
			for (Object id : pkIds) {
				String idStr = String.valueOf(id);
				boolean isMatch = matchBillIds.contains(idStr);
				if (!isMatch) {
					unMatchBillIds.add(id);
				}
			}
		}
		// Leftover bills join a default-template job only when that template's status is 1.
		// Otherwise they are reported through setUnMatchBillIds.
		if (!CollectionUtils.isEmpty(unMatchBillIds)) {
			int tplStatus = this.context.getTplStatus((String) psDefTplId);
			if (tplStatus == 1) {
				PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
				jb.setBillIds(unMatchBillIds);
				jb.setPrinterId(psDefPrinter);
				jb.setTemplateId(psDefTplId);
				jb.setName(this.param.getPdfName());
				jobs.add(jb);
				unMatchBillIds = new ArrayList<>(10);
			}
		}
		// setResult appends these jobs, and the unmatched and unused lists replace whatever the
		// result held before.
		this.result.setEndMatchLevel(1);
		setResult(jobs);
		this.result.setUnMatchBillIds(unMatchBillIds);
		this.result.setUnUseTempIds(unUseTemplateIds);
		return this.result;
	}

	/**
	 * A string is parsed as JSON directly. Any other object, such as a map, is first serialized to
	 * JSON and then parsed into a FilterCondition.
	 */
	private FilterCondition getFilterCondition(Object filterConditionJson) {
		FilterCondition filterCondition;
		if (filterConditionJson instanceof String) {
			filterCondition = SerializationUtils.fromJsonString(filterConditionJson.toString(),
					FilterCondition.class);
		} else {
			filterCondition = SerializationUtils
					.fromJsonString(SerializationUtils.toJsonString(filterConditionJson), FilterCondition.class);
		}
		return filterCondition;
	}

	/**
	 * Mobile branch of the print setting stage. One job covers all param ids, using the context
	 * default template and the printer from the setting. A status other than 1 adds a message and
	 * produces no job.
	 */
	private TplMatcherResult buildResultForMobile() {
		// The level is set before the status check, so a deleted, disabled or unpermitted template
		// still stops the scheme and default stages.
		this.result.setEndMatchLevel(2);
		Map<String, Object> printSetting = this.context.getPrintSetting();
		List<PrintJob> mjobs = new ArrayList<>(10);
		List<Object> pkIds = this.param.getPkIds();
		Object defaultPrinter = printSetting.get(PRINTERID);
		String defaultTemplateId = this.context.getDefaultTemplateId();
		StringBuilder errorMsg = this.result.getErrorMsg();
		int tplStatus = this.context.getTplStatus(defaultTemplateId);
		if (tplStatus == 1) {
			PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
			jb.setBillIds(pkIds);
			jb.setPrinterId(defaultPrinter);
			jb.setTemplateId(defaultTemplateId);
			jb.setName(this.param.getPdfName());
			mjobs.add(jb);
			setResult(mjobs);
		} else if (0 == tplStatus) {
			errorMsgAppend(errorMsg,
					ResManager.loadKDString("当前模板已被删除，请到【打印设置】重新选择模板。", "AbstractPrint_10", BOS_NOTEPRINT));
		} else if (2 == tplStatus) {
			errorMsgAppend(errorMsg,
					ResManager.loadKDString("当前模板已为禁用状态，请到【打印设置】重新选择模板。", "AbstractPrint_11", BOS_NOTEPRINT));
		} else if (3 == tplStatus) {
			errorMsgAppend(errorMsg, ResManager
					.loadKDString("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。", "AbstractPrint_40", BOS_NOTEPRINT));
		}
		return this.result;
	}

	/**
	 * Report branch. Its single job carries no bill ids, because report views resolve to an empty
	 * pk list.
	 */
	private TplMatcherResult buildResultForRpt() {
		this.result.setEndMatchLevel(2);
		List<PrintJob> printJobs = new ArrayList<>(10);
		Map<String, Object> printSetting = this.context.getPrintSetting();
		Object defaultPrinter = printSetting.get(PRINTERID);
		String defaultTemplateId = this.context.getDefaultTemplateId();
		// A blank default template ends the stage at level 2 with no job and no message.
		if (StringUtils.isBlank(defaultTemplateId)) {
			return this.result;
		}
		int tplStatus = this.context.getTplStatus(defaultTemplateId);
		if (tplStatus == 1) {
			PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
			jb.setPrinterId(defaultPrinter);
			jb.setTemplateId(defaultTemplateId);
			jb.setName(this.param.getPdfName());
			printJobs.add(jb);
			setResult(printJobs);
			return this.result;
		}
		StringBuilder errorMsg = this.result.getErrorMsg();
		if (0 == tplStatus) {
			errorMsgAppend(errorMsg,
					ResManager.loadKDString("当前模板已被删除，请到【打印设置】重新选择模板。", "AbstractPrint_10", BOS_NOTEPRINT));
		} else if (2 == tplStatus) {
			errorMsgAppend(errorMsg,
					ResManager.loadKDString("当前模板已为禁用状态，请到【打印设置】重新选择模板。", "AbstractPrint_11", BOS_NOTEPRINT));
		} else if (3 == tplStatus) {
			errorMsgAppend(errorMsg, ResManager
					.loadKDString("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。", "AbstractPrint_40", BOS_NOTEPRINT));
		}
		return this.result;
	}

	/**
	 * PC branch with three tiers tried in order. First come enabled complex items, matched by
	 * their filters. Then base settings, matched through bill types. Last is the default template
	 * from the setting. A tier that claims the run sets level 2. When no tier applies, for example
	 * with no template id, number or selection, the level stays 0 and the scheme stage runs next.
	 */
	private TplMatcherResult buildResultForPC() {
		Map<String, Object> printSetting = this.context.getPrintSetting();
		List<PrintJob> pcJobs = new ArrayList<>(10);
		Object defaultPrinter = printSetting.get(PRINTERID);
		Object defaultTemplateId = printSetting.get(TEMPLATEID);
		Object defaultTemplate = printSetting.get(TEMPLATE);
		Object selectTpl = printSetting.get("selecttpl");
		Object complexSettingJson = printSetting.get(COMPLEXSETTING);
		Object baseSetting = printSetting.get(BASESETTING);
		boolean hasEnableComplexSetting = false;
		List<kd.bos.form.plugin.print.ComplexSettingItem> objs = new ArrayList<>(10);
		StringBuilder errorMsg = this.result.getErrorMsg();
		// The complex setting may be a JSON string or a structured value, and
		// getComplexSettingItems handles both.
		if (!ObjectUtils.isEmpty(complexSettingJson)) {
			objs = getComplexSettingItems(complexSettingJson);

			hasEnableComplexSetting = objs.stream().anyMatch(p -> p.isEnable());
		}
		// Any enabled item claims the run, even one without a template. In that case only the
		// "missing template" message is given.
		if (hasEnableComplexSetting) {
			this.result.setEndMatchLevel(2);
			List<kd.bos.form.plugin.print.ComplexSettingItem> availableFilterSetting = objs.stream()
					.filter(p -> (p.isEnable() && StringUtils.isNotBlank(p.getFiltertemplateid())))
					.collect(Collectors.toList());
			if (CollectionUtils.isEmpty(availableFilterSetting)) {
				errorMsgAppend(errorMsg, ResManager.loadKDString(
						"已启用打印的高级设置，但未设置打印模板，请到【打印设置】-【高级】中重新设置。", "AbstractPrint_14",
						BOS_NOTEPRINT));
				return errorResult();
			}
			// No workflow parameters are passed here; the printer is the setting's printer.
			pcJobs = getPrintJobByFilter(availableFilterSetting, null, defaultPrinter);
			// Explanations are added only when filtering produced no job and no earlier message
			// exists, so a status message from getPrintJobByFilter is not followed by a second
			// one.
			if (CollectionUtils.isEmpty(pcJobs) && errorMsg.length() == 0) {
				Optional<kd.bos.form.plugin.print.ComplexSettingItem> other = objs.stream()
						.filter(o -> o.getFiltertype() == 2).findFirst();
				if (other.isPresent()) {
					kd.bos.form.plugin.print.ComplexSettingItem item = other.get();
					if (StringUtils.isBlank(item.getFiltertemplateid())) {
						errorMsgAppend(errorMsg, ResManager.loadKDString(
								"所选单据不符合过滤条件，并且类型为【其它】的条件没有设置打印模板，请检查单据或重新设置【打印设置】。",
								"AbstractPrint_12", BOS_NOTEPRINT));
					} else {
						errorMsgAppend(errorMsg, ResManager
								.loadKDString("所选单据不符合过滤条件，已被过滤，请检查单据或打印设置。", "AbstractPrint_13", BOS_NOTEPRINT));
					}
				} else {
					errorMsgAppend(errorMsg, ResManager
							.loadKDString("所选单据不符合过滤条件，已被过滤，请检查单据或打印设置。", "AbstractPrint_13", BOS_NOTEPRINT));
				}
				return setResult(pcJobs);
			}
			return setResult(pcJobs);
		}
		// The base setting tier applies only when the entity has a bill type. Otherwise the code
		// drops to the default template tier below.
		if (!ObjectUtils.isEmpty(baseSetting)) {
			boolean isContainBillType = isContainBillType();
			if (isContainBillType) {
				List<Object> printenablePKIds = getPrintEnablePKIds();
				// Printable-id filtering may append audit, print-count or disabled-type messages.
				// Any text in the message builder at this point stops the stage with level 2 and
				// no jobs.
				if (errorMsg.length() != 0) {
					this.result.setEndMatchLevel(2);
					return this.result;
				}
				if (!printenablePKIds.isEmpty()) {
					pcJobs = getPrintJobByBillType(printenablePKIds);
				}
				// Template status messages from getPrintJobByBillType also stop the stage here,
				// discarding jobs built for other bills.
				if (errorMsg.length() != 0) {
					this.result.setEndMatchLevel(2);
					return this.result;
				}
				if (!pcJobs.isEmpty()) {
					this.result.setEndMatchLevel(2);
					setResult(pcJobs);
					return this.result;
				}
			}
		}
		// Same lookup order as in the condition stage: the template id first, then the template
		// number, then the "selecttpl" number converted to an id.
		if (StringUtils.isBlank(defaultTemplateId)) {
			if (StringUtils.isBlank(defaultTemplate)) {
				defaultTemplate = selectTpl;
			}
			if (StringUtils.isNotBlank(defaultTemplate)) {
				defaultTemplateId = MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
			}
		}
		// A resolved template claims the run at level 2, whatever its status.
		if (StringUtils.isNotBlank(defaultTemplateId)) {
			this.result.setEndMatchLevel(2);
			int tplStatus = this.context.getTplStatus((String) defaultTemplateId);
			if (tplStatus == 1) {
				// The job takes only the printable ids, so bills rejected by audit or print count
				// rules are left out of it.
				List<Object> printenablePKIds = getPrintEnablePKIds();
				PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
				jb.setBillIds(printenablePKIds);
				jb.setPrinterId(defaultPrinter);
				jb.setTemplateId(defaultTemplateId);
				jb.setName(this.param.getPdfName());
				pcJobs.add(jb);
			} else if (tplStatus == 0) {
				// The deleted and disabled messages are added only when no message exists yet. The
				// no-permission message is always offered to errorMsgAppend.
				if (errorMsg.length() == 0) {
					errorMsgAppend(errorMsg, ResManager
							.loadKDString("当前模板已被删除，请到【打印设置】重新选择模板。", "AbstractPrint_15", BOS_NOTEPRINT));
				}
			} else if (3 == tplStatus) {
				errorMsgAppend(errorMsg, ResManager
						.loadKDString("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。", "AbstractPrint_40", BOS_NOTEPRINT));
			} else if (errorMsg.length() == 0) {
				errorMsgAppend(errorMsg, ResManager.loadKDString("当前模板已为禁用状态，请到【打印设置】重新选择模板。",
						"AbstractPrint_16", BOS_NOTEPRINT));
			}
		}
		return setResult(pcJobs);
	}

	/**
	 * Adds every id that is not in matchBillIds to unMatchBillIds as a string, and removes ids
	 * that are now matched. Matching is by string value.
	 */
	private void refreshUnMatchBillIds(List<Object> pkIds, Set<String> matchBillIds, List<String> unMatchBillIds) {
		for (Object id : pkIds) {
			String idStr = String.valueOf(id);
			boolean isMatch = matchBillIds.contains(idStr);
			if (!isMatch) {
				unMatchBillIds.add(idStr);
			} else if (!CollectionUtils.isEmpty(unMatchBillIds)) {
				if (unMatchBillIds.contains(idStr)) {
					unMatchBillIds.remove(idStr);
				}
			}
		}
	}

	/**
	 * Chooses a template for each bill in turn: the bill-type template from the setting, then the
	 * bill type's default, then the context's default. Bills with a status-1 template are grouped
	 * into one job per template, and any other status adds a message. For example, bills 1 and 2
	 * on T1 and bill 3 on T2 give two jobs.
	 */
	private List<PrintJob> getPrintJobByBillType(List<Object> pkids) {
		List<PrintJob> bJobs = new ArrayList<>(10);
		Map<String, Object> printSetting = this.context.getPrintSetting();
		Map<Long, DynamicObject> billTypeObjCache = this.context.getBillTypeObjCache();
		Map<Object, Long> billidToBillTypeId = this.context.getBillIdToBillTypeId();
		// PrintTemplateMatcher is built from the print setting together with the context's bill
		// type cache and the map from bill id to bill type id.
		PrintTemplateMatcher printTemplateMatcher = new PrintTemplateMatcher(printSetting, billTypeObjCache,
				billidToBillTypeId, true);
		// 记录有有效模板的每个模板对应的单据主键集合
		Map<Object, List<Object>> tplBillIdMap = new HashMap<>(16);
		// A bill whose three lookups all come back blank gets no job and no message.
		for (Object pkid : pkids) {
			Object templateId = printTemplateMatcher.getTemplateBySetting(pkid);
			if (StringUtils.isBlank(templateId)) {
				templateId = printTemplateMatcher.getTemplateByDefault(pkid);
			}
			if (StringUtils.isBlank(templateId)) {
				templateId = this.context.getDefaultTemplateId();
			}
			if (StringUtils.isNotBlank(templateId)) {
				int tplStatus = this.context.getTplStatus(String.valueOf(templateId));
				StringBuilder errorMsg = result.getErrorMsg();
				if (tplStatus == 1) {
					if (tplBillIdMap.containsKey(templateId)) {
						tplBillIdMap.get(templateId).add(pkid);
					} else {
						List<Object> pks = new ArrayList<>(1);
						pks.add(pkid);
						tplBillIdMap.put(templateId, pks);
					}
				} else {
					addErrMsgByTplStatus(tplStatus, errorMsg);
				}
			}
		}
		// These jobs use the context default printer, not the printer stored in the print setting.
		for (Map.Entry<Object, List<Object>> entry : tplBillIdMap.entrySet()) {
			PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
			jb.setBillIds(entry.getValue());
			jb.setTemplateId(entry.getKey());
			jb.setName(this.param.getPdfName());
			jb.setPrinterId(this.context.getDefaultPrinter());
			bJobs.add(jb);
		}
		return bJobs;
	}

	/**
	 * True only for bill and list views whose entity type names a bill type field. The entity type
	 * is cast to BillEntityType.
	 */
	protected boolean isContainBillType() {
		ViewType viewType = this.param.getViewType();
		if (viewType == ViewType.BILL || viewType == ViewType.LIST) {
			BillEntityType billDT = (BillEntityType) EntityMetadataCache.getDataEntityType(this.param.getEntityId());
			return StringUtils.isNotBlank(billDT.getBillType());
		}
		return false;
	}

	/**
	 * Narrows param pk ids to the bills that match a JSON filter condition, keeping their original
	 * order. The param itself is changed, so every later stage of the run sees the shorter list. A
	 * blank condition, or a filter that builds to null, leaves the ids as they are.
	 */
	@ScriptDeprecated
	public List<Object> filterByBillParameterCondition(String printCondition) {
		// A blank condition returns the current list without querying.
		if (StringUtils.isBlank(printCondition)) {
			return this.param.getPkIds();
		}
		String entityId = this.param.getEntityId();
		FilterCondition filterCondition = SerializationUtils.fromJsonString(printCondition,
				FilterCondition.class);
		MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
		// No time or user service is set on this builder, unlike the builders of the condition and
		// complex-setting filters.
		FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
		filterBuilder.buildFilter(true);
		QFilter qfFormBillParameter = filterBuilder.getQFilter();
		if (qfFormBillParameter != null) {
			QFilter[] filters = { qfFormBillParameter };
			List<Object> pkIds = this.param.getPkIds();
			filters = new QFilter[] { filters[0],
					new QFilter(dt.getPrimaryKey().getName(), "in", pkIds) };
			// contains below uses equals, so the query must return ids of the same Java type as
			// the param holds.
			List<Object> objects = QueryServiceHelper.queryPrimaryKeys(entityId, filters, "", -1);
			List<Object> filterPkList = new ArrayList<>(10);
			for (Object pkId : pkIds) {
				if (objects.contains(pkId)) {
					filterPkList.add(pkId);
				}
			}
			// For example, ids [1,2,3] with a query result of [3,1] become [1,3].
			this.param.setPkIds(filterPkList);
		}
		return this.param.getPkIds();
	}

	/**
	 * 获取过滤条件
	 * 
	 */
	@ScriptDeprecated
	public String getBillParameterCondition() {
		DynamicObject obj = this.context.getBillParameter();
		if (obj == null) {
			return null;
		}
		return obj.getString("printconditionvalue");
	}

	/**
	 * Decides which bills may print, first match wins. A bill parameter print condition applies
	 * unless the option "bos_print_skip_pcfilter" is "true", and it returns without any bill type
	 * check. An entity missing its bill status or bill type key keeps all ids. Bill and list views
	 * are then filtered by bill type rules.
	 */
	private List<Object> getPrintEnablePKIds() {
		ViewType viewType = this.param.getViewType();
		String entityTypeId = this.param.getEntityId();
		BillEntityType billDT = (BillEntityType) EntityMetadataCache.getDataEntityType(entityTypeId);
		String billTypeFieldKey = billDT.getBillType();
		String billStatusFieldKey = billDT.getBillStatus();
		String printCondition;
		// 可通过参数跳过平台打印过滤条件
		boolean skipPcFilter = (this.param.getOption().containsVariable("bos_print_skip_pcfilter")
				&& "true".equals(this.param.getOption().getVariableValue("bos_print_skip_pcfilter")));
		// This path only applies the condition filter, so audit and print-count rules do not apply
		// when a condition exists.
		if (!skipPcFilter && StringUtils.isNotBlank(printCondition = getBillParameterCondition())) {
			return filterByBillParameterCondition(printCondition);
		}
		if (StringUtils.isBlank(billStatusFieldKey) || StringUtils.isBlank(billTypeFieldKey)) {
			return this.param.getPkIds();
		}
		// Any other view type keeps all ids unchanged.
		if (viewType == ViewType.LIST || viewType == ViewType.BILL) {
			return filterPkIdByBillType(billDT, billTypeFieldKey);
		}
		return this.param.getPkIds();
	}

	private List<Object> filterPkIdByBillType(BillEntityType billDT, String billTypeFieldKey) {
		// 新版本租户不按单据类型过滤
		if (ConfigConstUtil.isNewTenantOfVersion(7)) {
			// Tenants matching version 7 skip bill type rules and keep every param id.
			return this.param.getPkIds();
		}
		// Walks the context's bill data map, not the param ids, so the result follows the map's
		// order and holds only bills the map contains.
		List<Object> printEnableIds = new ArrayList<>(10);
		Map<Object, String> pkStatusMap = this.context.getBillPkAndStatusMap();
		Map<Object, DynamicObject> billDataMap = this.context.getBillDataMap();
		Set<Object> pks = new HashSet<>(10);
		for (Map.Entry<Object, DynamicObject> entry : billDataMap.entrySet()) {
			Object pkValue = entry.getKey();
			DynamicObject dynamicObject = entry.getValue();
			DynamicObject billTypeDy = dynamicObject.getDynamicObject(billTypeFieldKey);
			String billStatus = pkStatusMap.get(pkValue);
			String billNo = dynamicObject.getString(billDT.getBillNo());
			// The pks set makes each bill get checked once. A bill with no bill type or a blank
			// status skips the rule check and is allowed.
			if(pks.contains(pkValue)){
				continue;
			}
			pks.add(pkValue);
			if (billTypeDy != null && !StringUtils.isBlank(billStatus)) {
				if (!isBillPrintEnable((Long) billTypeDy.getPkValue(), billStatus, pkValue, billNo)) {
					continue;
				}
			}
			if (printEnableIds.contains(pkValue)) {
				continue;
			}
			printEnableIds.add(pkValue);
		}

		// Both message builders run even when every bill was allowed. Each one adds text only when
		// it has something to report.
		addUnEnableBillTypeTips();

		buildBillTypeErrorMsg();

		return printEnableIds;
	}

	/**
	 * Turns the collected bill type names and bill numbers into one "print after audit" message.
	 * The first placeholder receives the bill type part and the second the bill number part, and a
	 * part is empty when its set is empty.
	 */
	private void buildBillTypeErrorMsg() {
		if (!CollectionUtils.isEmpty(billTypeErrMsgMap)) {
			Set<String> billType = billTypeErrMsgMap.get("billType");
			Set<String> billNo = billTypeErrMsgMap.get("billNo");
			String billTypeS = "";
			String billNoS = "";
			if (!CollectionUtils.isEmpty(billType)) {
				String msg = ResManager.loadKDString("单据类型", "AbstractPrint_46", BOS_NOTEPRINT);
				// Names are joined with "、" in HashSet iteration order, so the order of names in
				// the message is not fixed.
				billTypeS = msg + "“" + String.join("、", billType) + "“";
			}
			if (!CollectionUtils.isEmpty(billNo)) {
				String msg = ResManager.loadKDString("单据", "AbstractPrint_47", BOS_NOTEPRINT);
				billNoS = msg + "“" + String.join("、", billNo) + "“";
			}
			StringBuilder errorMsg = this.result.getErrorMsg();
			// Identical text already in the builder is not appended again. errorMsgAppend performs
			// a second check against errorMsgSet.
			String str = String.format(ResManager
					.loadKDString("%1$s设置了“审核后打印”，而%2$s未审核。", "AbstractPrint_18", BOS_NOTEPRINT), billTypeS, billNoS);
			if (errorMsg.toString().contains(str)) {
				return;
			}
			errorMsgAppend(errorMsg, str);
		}
	}

	// 按单据类型设置判断单据是否可打印
	private boolean isBillPrintEnable(Long billTypeId, String billStatus, Object pkId, String billNo) {
		// Decides one bill's printability from its bill type. An empty cache, an unknown bill type
		// id or a blank status all allow printing, and an unknown type is also logged. The audit
		// rule comes first, then the print-count rule.
		Map<Long, DynamicObject> billTypeObjCache = this.context.getBillTypeObjCache();
		if (CollectionUtils.isEmpty(billTypeObjCache)) {
			return true;
		}
		DynamicObject billTypeObj = billTypeObjCache.get(billTypeId);
		if (billTypeObj == null) {
			log.error("单据类型不存在！ 主键：" + billTypeId + " 对应的单据类型对象不存在");
			return true;
		}
		if (StringUtils.isBlank(billStatus)) {
			return true;
		}
		// Read from the bill type object: whether printing requires audit, whether print count is
		// limited, and the maximum count.
		boolean printAfterAudit = billTypeObj.getBoolean("printafteraudit");
		boolean controlPrintCount = billTypeObj.getBoolean("controlprintcount");
		int maxPrintCount = billTypeObj.getInt("maxprintcount");
		OperateOption option = this.param.getOption();
		// The audit rule applies only when this option is "0", which is also its default when the
		// option is absent.
		String bosAuditOpencustomCheckAudit = option.getVariableValue("BOS_AUDIT_OPENCUSTOMCHECKAUDIT", "0");
		StringBuilder errorMsg = result.getErrorMsg();
		String name = "";
		ILocaleString localeString = billTypeObj.getLocaleString("name");
		if (localeString != null && localeString.getLocaleValue() != null) {
			name = localeString.getLocaleValue();
		}
		// A rejected bill adds its type name and bill number to billTypeErrMsgMap and returns
		// false. No message is appended here; buildBillTypeErrorMsg writes it later.
		if ("0".equals(bosAuditOpencustomCheckAudit) && printAfterAudit) {
			String customAuditValue = option.getVariableValue("BOS_AUDIT_CUSTOMAUDITVALUE", "C");
			boolean match;
			// An audit value of "C" in any case is compared against the status ignoring case. Any
			// other value is read as a comma list, e.g. "B,C" accepts status B or C.
			if ("C".equalsIgnoreCase(customAuditValue)) {
				match = customAuditValue.equalsIgnoreCase(billStatus);
			} else {
				// Entries are compared as they are, so "B, C" yields " C" with a leading space,
				// which does not match status "C".
				String[] customAuditArr = customAuditValue.split(",");
				match = isContainInCustomAuditArr(customAuditArr, billStatus);
			}
			// Rejected names and numbers go into sets, so several bills of one type list that type
			// once.
			if (!match) {
				Set<String> typeSet = billTypeErrMsgMap.get("billType");
				if (CollectionUtils.isEmpty(typeSet)) {
					typeSet = new HashSet<>(10);
					typeSet.add(name);
					billTypeErrMsgMap.put("billType", typeSet);
				} else {
					typeSet.add(name);
				}
				Set<String> billNoSet = billTypeErrMsgMap.get("billNo");
				if (CollectionUtils.isEmpty(billNoSet)) {
					billNoSet = new HashSet<>(10);
					billNoSet.add(billNo);
					billTypeErrMsgMap.put("billNo", billNoSet);
				} else {
					billNoSet.add(billNo);
				}
				return false;
			}
		}
		// Without a print-count limit, a bill that passed the audit rule is allowed.
		if (!controlPrintCount) {
			return true;
		}
		// The limit counts as reached when the log count is at least the maximum. With a maximum
		// of 3, three logged prints block the bill and two allow it. A maximum of 0 blocks every
		// bill of that type.
		if (maxPrintCount <= currentPrintCount(pkId)) {
			String msg = String
					.format(ResManager.loadKDString(
							"单据类型“%1$s”中设置了“最大打印次数”%2$s次，当前单据“%3$s”已到达最大打印次数。", "AbstractPrint_45",
							BOS_NOTEPRINT), name, maxPrintCount, billNo);
			errorMsgAppend(errorMsg, msg);
			return false;
		}
		return true;
	}

	/**
	 * Lists the bill types the context reports as disabled, joined with "，". The text is appended
	 * directly, not through errorMsgAppend, so the once-per-run check does not apply to it.
	 */
	private void addUnEnableBillTypeTips() {
		Set<String> unEnableBillType = this.context.getUnEnableBillType();
		if (!unEnableBillType.isEmpty()) {
			this.result.getErrorMsg()
					.append(String.format(ResManager.loadKDString("单据类型%s已经被禁用。", "AbstractPrint_42", BOS_NOTEPRINT),
							StringUtils.join(unEnableBillType.toArray(), "，")));
		}
	}

	/**
	 * 判断 arr中是否包含billStatus
	 */
	private static boolean isContainInCustomAuditArr(String[] arr, String billStatus) {
		// Comparison is exact and case-sensitive, unlike the single "C" branch. Status "c" against
		// ["B","C"] gives false, and a null status matches no entry.
		if (arr == null || arr.length == 0) {
			return false;
		}
		for (String s : arr) {
			if (billStatus != null && billStatus.equals(s)) {
				return true;
			}
			if (s == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 统计当前单据的打印次数
	 */
	private int currentPrintCount(Object pkid) {
		// Each bos_print_logs row whose bizobjid equals the id's string counts as one print. A
		// null query result counts as zero.
		QFilter[] qFilters = { new QFilter("bizobjid", "=", pkid.toString()) };
		DynamicObjectCollection printLogs = QueryServiceHelper.query("bos_print_logs", "id", qFilters);
		return (printLogs != null) ? printLogs.size() : 0;
	}

	/**
	 * Uses the same string-or-object handling as getFilterCondition, parsing the JSON into the
	 * form plugin's condition item type.
	 */
	private List<kd.bos.form.plugin.print.ComplexSettingItem> getComplexSettingItems(Object complexSettingJson) {
		List<kd.bos.form.plugin.print.ComplexSettingItem> objs;
		if (complexSettingJson instanceof String) {
			objs = SerializationUtils.fromJsonStringToList(complexSettingJson.toString(),
					kd.bos.form.plugin.print.ComplexSettingItem.class);
		} else {
			objs = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(complexSettingJson),
					kd.bos.form.plugin.print.ComplexSettingItem.class);
		}
		return objs;
	}

	/**
	 * Builds jobs from condition items in list order. Each type-1 item with a condition and an
	 * accepted template becomes a job holding the matching param bills. The first type-2 item
	 * collects the bills no job covers. Without such an item, the result's unmatched list is
	 * brought up to date. Used by both the print setting and the scheme stage.
	 */
	private List<PrintJob> getPrintJobByFilter(List<kd.bos.form.plugin.print.ComplexSettingItem> objs,
			Map<String, Object> wfParams, Object defaultPrinter) {
		List<PrintJob> fJobs = new ArrayList<>();
		String entityTypeId = this.param.getEntityId();
		MainEntityType dt = EntityMetadataCache.getDataEntityType(entityTypeId);
		Iterator<kd.bos.form.plugin.print.ComplexSettingItem> iterator = objs.iterator();
		List<Object> pkIds = this.param.getPkIds();
		StringBuilder errorMsg = this.result.getErrorMsg();
		while (iterator.hasNext()) {
			kd.bos.form.plugin.print.ComplexSettingItem item = iterator.next();
			Object filterConditionJson = item.getFiltercondition();
			// Items of other types, or without a condition, are skipped here. The type-2 item is
			// handled after the loop.
			if (StringUtils.isNotBlank(filterConditionJson) && item.getFiltertype() == 1) {
				String tplId = item.getFiltertemplateid();
				int tplStatus = this.context.getTplStatus(tplId);
				// Statuses 0, 2 and 3 add a message and skip the item. Status 1 and any other
				// value go on to filter the bills.
				if (0 == tplStatus) {
					errorMsgAppend(errorMsg, ResManager.loadKDString(
							"当前条件设置的打印模板已被删除，请到【打印设置】重新选择模板。", "AbstractPrint_19", BOS_NOTEPRINT));
				} else if (2 == tplStatus) {
					errorMsgAppend(errorMsg, ResManager.loadKDString(
							"当前条件设置的打印模板为禁用状态，请到【打印设置】重新选择模板。", "AbstractPrint_21", BOS_NOTEPRINT));
				} else if (3 == tplStatus) {
					errorMsgAppend(errorMsg, ResManager.loadKDString(
							"当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。", "AbstractPrint_40", BOS_NOTEPRINT));
				} else {
					// Bills are loaded through the cache, limited to the param ids, and the loaded
					// keys become the job's bills.
					FilterCondition filterCondition = getFilterCondition(filterConditionJson);
					FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
					filterBuilder.setTimeService(new TimeService());
					filterBuilder.setUserService(new UserService());
					filterBuilder.buildFilter(true);
					String pkName = dt.getPrimaryKey().getName();
					QFilter[] filters = { filterBuilder.getQFilter(), new QFilter(pkName, "in", pkIds) };
					Map<Object, DynamicObject> filterObjs = BusinessDataServiceHelper.loadFromCache(entityTypeId,
							filters);
					if (filterObjs.size() > 0) {
						PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
						List<Object> billIds = new ArrayList<>(filterObjs.keySet());
						jb.setBillIds(billIds);
						jb.setPrinterId(defaultPrinter);
						jb.setTemplateId(tplId);
						jb.setName(this.param.getPdfName());
						jb.setWorkFlowParams(wfParams);
						fJobs.add(jb);
					}
					// A filter that catches fewer bills than were selected marks its template as
					// invisible, even when it produced a job. For example, two of three bills
					// matched still records the template.
					if (filterObjs.size() < pkIds.size()) {
						this.result.getInvisibleFilterTemplateId().add(item.getFiltertemplateid());
					}
				}
			}
		}
		// Only the first type-2 item counts, and a blank template on it means leftover bills get
		// no job.
		Optional<kd.bos.form.plugin.print.ComplexSettingItem> other = objs.stream()
				.filter(o -> o.getFiltertype() == 2).findFirst();
		if (other.isPresent()) {
			kd.bos.form.plugin.print.ComplexSettingItem item = other.get();
			String tplId = item.getFiltertemplateid();
			if (StringUtils.isNotBlank(tplId)) {
				int tplStatus = this.context.getTplStatus(tplId);
				if (0 == tplStatus) {
					errorMsgAppend(errorMsg, ResManager.loadKDString(
							"当前条件设置的打印模板已被删除，请到【打印设置】重新选择模板。", "AbstractPrint_19", BOS_NOTEPRINT));
				} else if (2 == tplStatus) {
					errorMsgAppend(errorMsg, ResManager.loadKDString(
							"当前条件设置的打印模板为禁用状态，请到【打印设置】重新选择模板。", "AbstractPrint_21", BOS_NOTEPRINT));
				} else if (3 == tplStatus) {
					errorMsgAppend(errorMsg, ResManager.loadKDString(
							"当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。", "AbstractPrint_40", BOS_NOTEPRINT));
				} else {
					// Bills of jobs already in the shared result count as matched too, with
					// comparison by string value.
					Set<String> matchBillIds = getMatchBillIdSet(fJobs);
					List<Object> otherMatchIds = new ArrayList<>();
					for (Object id : pkIds) {
						String idStr = String.valueOf(id);
						boolean isMatch = matchBillIds.contains(idStr);
						if (!isMatch) {
							otherMatchIds.add(id);
						}
					}
					if (!otherMatchIds.isEmpty()) {
						PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
						jb.setBillIds(otherMatchIds);
						jb.setPrinterId(defaultPrinter);
						jb.setTemplateId(tplId);
						jb.setName(this.param.getPdfName());
						fJobs.add(jb);
					}
				}
			}
		} else {
			// Without an "other" item, leftover ids are added as strings to the result's own list,
			// and ids matched now are removed from it.
			Set<String> matchBillIds = getMatchBillIdSet(fJobs);
			List<Object> unMatchBillIds = this.result.getUnMatchBillIds();
			for (Object id : pkIds) {
				String idStr = String.valueOf(id);
				boolean isMatch = matchBillIds.contains(idStr);
				if (!isMatch) {
					unMatchBillIds.add(idStr);
				} else if (!CollectionUtils.isEmpty(unMatchBillIds)) {
					if (unMatchBillIds.contains(idStr)) {
						unMatchBillIds.remove(idStr);
					}
				}
			}
		}
		// Every produced job's template id is recorded as matched, and every invisible template is
		// then added to the unused list.
		for (PrintJob fJob : fJobs) {
			String tplId = String.valueOf(fJob.getTemplateId());
			this.result.getMatchFilterTemplateId().add(tplId);
		}
		this.result.getUnUseTempIds().addAll(this.result.getInvisibleFilterTemplateId());
		return fJobs;
	}

	/**
	 * Union of the bill ids of the given jobs and of the jobs already in the result. Raw objects
	 * are kept, so Long 1 and "1" stay separate entries.
	 */
	@ScriptDeprecated
	public Set<Object> getMatchBillIds(List<PrintJob> fJobs) {
		Set<Object> matchBillIds = new HashSet<>(16);
		fJobs.forEach(job -> {
			matchBillIds.addAll(job.getBillIds());
		});
		List<PrintJob> matchPrintJob = this.result.getMatchPrintJob();
		matchPrintJob.forEach(j -> {
			matchBillIds.addAll(j.getBillIds());
		});
		return matchBillIds;
	}

	/**
	 * Same union as getMatchBillIds, but with every id turned into a string. Long 1 and "1"
	 * therefore collapse into one entry, which the string lookups in the matching stages rely on.
	 */
	private Set<String> getMatchBillIdSet(List<PrintJob> fJobs) {
		Set<String> matchBillIds = new HashSet<>(16);
		fJobs.forEach(job -> {
			matchBillIds.addAll(job.getBillIds().stream().map(String::valueOf).collect(Collectors.toSet()));
		});
		List<PrintJob> matchPrintJob = this.result.getMatchPrintJob();
		matchPrintJob.forEach(j -> {
			matchBillIds.addAll(j.getBillIds().stream().map(String::valueOf).collect(Collectors.toSet()));
		});
		return matchBillIds;
	}

	/**
	 * Scheme stage, with end match level 3 once an enabled scheme exists. Without condition rows,
	 * the scheme's default template, with status 1, prints all bills in one job. With enabled rows
	 * that name a template, the jobs come from getPrintJobByFilter. The scheme's printer and
	 * workflow settings go into these jobs.
	 */
	private TplMatcherResult buildResultByScheme() {
		if (this.checkMatcherEnd()) {
			return this.result;
		}
		// 新版本租户不使用打印方案
		if (ConfigConstUtil.isNewTenantOfVersion(7)) {
			// No level is set here, so the default stage still runs for tenants matching version
			// 7.
			return this.result;
		}
		DynamicObject preferenceScheme = this.context.getEnableScheme();
		if (preferenceScheme == null) {
			// Only the job list is cleared and the level stays 0, so a missing scheme hands over
			// to the default stage.
			return errorResult();
		}
		this.result.setEndMatchLevel(3);
		List<PrintJob> jobs = new ArrayList<>(10);
		Object printer = preferenceScheme.get("defaulcloudprinter_id");
		Object template = preferenceScheme.get("defaulttemplate");
		// Workflow options copied from the scheme into the jobs: approval line, order type, and
		// whether submission and images are included.
		Map<String, Object> wfParams = new HashMap<>();
		wfParams.put("approveline", preferenceScheme.get("approveline"));
		wfParams.put("ordertype", preferenceScheme.get("ordertype"));
		wfParams.put("includesubmit", preferenceScheme.get("includesubmit"));
		wfParams.put("includeimage", preferenceScheme.get("includeimage"));
		StringBuilder errorMsg = this.result.getErrorMsg();
		DynamicObjectCollection complexSetting = preferenceScheme.getDynamicObjectCollection("complexsetting");
		// With no rows at all, the scheme must name a status-1 template. Otherwise the stage ends
		// at level 3 with a message and no jobs.
		if (complexSetting.isEmpty()) {
			if (ObjectUtils.isEmpty(template)) {
				errorMsgAppend(errorMsg,
						ResManager.loadKDString("已配置打印方案，但未设置打印模板，请重新设置。", "AbstractPrint_24", BOS_NOTEPRINT));
				return errorResult();
			}
			int tplStatus = this.context.getTplStatus(template.toString());
			if (tplStatus != 1) {
				addErrMsgByTplStatus(tplStatus, errorMsg);
				return errorResult();
			}
			PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
			jb.setBillIds(this.param.getPkIds());
			jb.setPrinterId(printer);
			jb.setTemplateId(template);
			jb.setName(this.param.getPdfName());
			jb.setWorkFlowParams(wfParams);
			jobs.add(jb);
			return setResult(jobs);
		}
		// Remembers whether any row was enabled, so enabled rows without a template can be
		// reported after the loop.
		boolean isExistEnableFilter = false;
		List<kd.bos.form.plugin.print.ComplexSettingItem> filters = new ArrayList<>(10);
		for (Iterator<DynamicObject> iterator = complexSetting.iterator(); iterator.hasNext();) {
			DynamicObject settingRow = iterator.next();
			String filterTemplateId = settingRow.getString("filtertemplateid");
			boolean isEnable = settingRow.getBoolean("ischecked");
			if (isEnable) {
				isExistEnableFilter = true;
			}
			if (isEnable && StringUtils.isNotBlank(filterTemplateId)) {
				kd.bos.form.plugin.print.ComplexSettingItem item = new kd.bos.form.plugin.print.ComplexSettingItem();
				item.setEnable(true);
				item.setFiltercondition(settingRow.getString("filtercondition"));
				item.setFiltername(settingRow.getString("filtername"));
				item.setFiltertemplateid(settingRow.getString("filtertemplateid"));
				item.setFiltertype(settingRow.getInt("filtertype"));
				filters.add(item);
			}
		}
		// Filter jobs win when any item exists. Finding no matching bill and having no earlier
		// message gives the "filtered out" message and an empty job list.
		if (!filters.isEmpty()) {
			jobs = getPrintJobByFilter(filters, wfParams, printer);
			if (jobs.isEmpty() && errorMsg.length() == 0) {
				errorMsgAppend(errorMsg,
						ResManager.loadKDString("所选单据不符合过滤条件，已被过滤，请检查单据或打印方案。", "AbstractPrint_32", BOS_NOTEPRINT));
				return errorResult();
			}
			return setResult(jobs);
		}
		// Enabled rows all lacking a template give a message and no jobs.
		if (isExistEnableFilter) {
			errorMsgAppend(errorMsg, ResManager.loadKDString("打印方案中存在已启用但未设置模板的过滤条件，请检查并进行设置。",
					"AbstractPrint_25", BOS_NOTEPRINT));
			return errorResult();
		}
		// Reached when no row is enabled. One job for all bills uses the scheme's default template
		// and printer.
		PrintJob jb = new PrintJob(this.param.getPageId(), this.param.getEntityId());
		jb.setBillIds(this.param.getPkIds());
		jb.setPrinterId(printer);
		jb.setTemplateId(template);
		jb.setName(this.param.getPdfName());
		jb.setWorkFlowParams(wfParams);
		jobs.add(jb);
		setResult(jobs);
		return this.result;
	}

	/**
	 * Appends to a non-empty job list already in the result. Otherwise the passed list itself
	 * becomes the result's list, so later appends through setResult also change that list.
	 */
	private TplMatcherResult setResult(List<PrintJob> jobs) {
		List<PrintJob> printJob = this.result.getMatchPrintJob();
		if (!CollectionUtils.isEmpty(printJob)) {
			printJob.addAll(jobs);
		} else {
			printJob = jobs;
		}
		this.result.setMatchPrintJob(printJob);
		return this.result;
	}

	/**
	 * 匹配结果异常
	 * 
	 * @return result
	 */
	private TplMatcherResult errorResult() {
		// Replaces the job list with a new empty one, dropping jobs earlier stages added. The
		// level is left untouched.
		this.result.setMatchPrintJob(new ArrayList<>(0));
		return this.result;
	}

	// 是否存在用户打印设置
	private boolean isExistUserSetting(Map<String, Object> printSetting) {
		// A print setting counts as a user setting when, checked in this order, it holds a
		// non-blank template id, a non-empty base setting, or at least one enabled complex item. A
		// template number alone does not count.
		boolean isExistUserSetting = (printSetting.containsKey(TEMPLATEID)
				&& StringUtils.isNotBlank(printSetting.get(TEMPLATEID)));
		if (isExistUserSetting) {
			return true;
		}
		if (printSetting.containsKey(BASESETTING) && !ObjectUtils.isEmpty(printSetting.get(BASESETTING))) {
			return true;
		}
		if (!printSetting.containsKey(COMPLEXSETTING)) {
			return false;
		}
		Object complexSetting = printSetting.get(COMPLEXSETTING);
		if (ObjectUtils.isEmpty(complexSetting)) {
			return false;
		}
		List<kd.bos.form.plugin.print.ComplexSettingItem> objs;
		if (complexSetting instanceof String) {
			objs = SerializationUtils.fromJsonStringToList(complexSetting.toString(),
					kd.bos.form.plugin.print.ComplexSettingItem.class);
		} else {
			objs = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(complexSetting),
					kd.bos.form.plugin.print.ComplexSettingItem.class);
		}
		isExistUserSetting = objs.stream().anyMatch(kd.bos.form.plugin.print.ComplexSettingItem::isEnable);
		return isExistUserSetting;
	}

	/**
	 * True only for a non-blank template id in the setting. Template numbers in TEMPLATE or
	 * "selecttpl" are ignored.
	 */
	private boolean isExistDefTpl(Map<String, Object> printSetting) {
		return (printSetting.containsKey(TEMPLATEID) && StringUtils.isNotBlank(printSetting.get(TEMPLATEID)));
	}

	// ---getter and setter------------------------------------
	public TplMatcherParam getParam() {
		// The shared param that resolveView fills. The matching stages read it and may narrow its
		// pk ids.
		return param;
	}

	/**
	 * Replaces only this object's reference. The context keeps the instance it already holds until
	 * resolveView or reset passes the new one.
	 */
	public void setParam(TplMatcherParam param) {
		this.param = param;
	}

	/**
	 * Replaces the result and context and clears the collected messages, but keeps the param.
	 */
	@ScriptDeprecated
	public void reset() {
		// Needed before matching again on the same instance. A kept result with a non-zero level
		// would make every stage return at once, and kept messages would suppress repeats through
		// errorMsgSet.
		this.result = new TplMatcherResult();
		this.context = new TplMatcherContext();
		this.context.setParam(param);
		this.billTypeErrMsgMap.clear();
		this.errorMsgSet.clear();
	}
}
