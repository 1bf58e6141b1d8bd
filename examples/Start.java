/*
 * Runs a scripted session against form views from a JSON document. main reads the file, load fills
 * the metadata cache, data store, user settings and form defaults from it, and then each step acts
 * on the views and returns the lines that FormView.LOG gathered during that step. Two pieces of
 * state link the steps. The field main holds the view opened by the last "open", and select, op,
 * form, match, clientPreview and taskclick use it. The session's view list supplies the newest
 * view, which the per-form steps use through top(). load must run before any step, because open
 * reads data and the registered entity types.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.mvc.export.GridPdfExporter;
import kd.bos.mvc.export.ListPdfExporter;
import kd.bos.orm.DataStore;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.condition.PrintConditionUtils;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.print.matchtpl.MatcherResult;
import kd.bos.print.matchtpl.TplMatcherParam;
import kd.bos.print.matchtpl.TplMatcherUtil;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * The host's part: loads entities, rows and user settings from a JSON file, opens the view a user
 * would be on and performs the user's steps, printing after each step what the views did.
 * Usage: Start data.json [steps as a JSON array; default: the file's "steps"]
 */
public class Start {

    /**
     * Set only by an "open" step; steps that use it before any open fail on null.
     */
    private IFormView main;
    /**
     * The whole parsed document; open later reads its "listColumns" and "reports" sections from
     * here.
     */
    private JSONObject data;

    public static void main(String[] args) throws Exception {
        Start start = new Start();
        // The file is decoded as UTF-8 and args[0] is required, so a run without arguments fails
        // on the array index.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"));
        start.load(data);
        // A second argument replaces the file's steps; each element must itself be a JSON array
        // such as ["open","list","bill"], or the cast below fails.
        JSONArray steps = args.length > 1 ? JSON.parseArray(args[1]) : data.getJSONArray("steps");
        for (Object step : steps) {
            System.out.println("> " + step);
            start.step((JSONArray) step).forEach(line -> System.out.println("  " + line));
        }
    }

    /** Loads entity types, rows, user settings and form defaults; the first step opens a view. */
    public void load(JSONObject data) {
        this.data = data;
        // The log is cleared first and again at the end, so nothing logged while loading shows up
        // as output of the first step.
        FormView.LOG.clear();
        // Store, settings and session are emptied so that a second load starts from nothing
        // instead of mixing with the previous document.
        DataStore.clear();
        UserConfigServiceHelper.clear();
        SessionManager.getCurrent().clear();
        JSONObject entities = data.getJSONObject("entities");
        JSONObject rows = data.getJSONObject("rows");
        // Names with rows come first, then names that only have a field spec; the LinkedHashSet
        // keeps first-seen order and registers a name that appears in both only once.
        Set<String> names = new LinkedHashSet<>(rows.keySet());
        if (entities != null) {
            names.addAll(entities.keySet());
        }
        for (String name : names) {
            BillEntityType type = new BillEntityType(name);
            JSONObject fields = entities != null && entities.containsKey(name) ? entities.getJSONObject(name) : new JSONObject();
            // Without a field spec, the fields are taken from the row keys with kind "any". For
            // example, rows [{"id":1,"amount":5}] give an Object-typed field "amount", not a
            // decimal.
            if (fields.isEmpty()) {
                for (Object row : rows.getJSONArray(name)) {
                    ((JSONObject) row).keySet().forEach(key -> fields.putIfAbsent(key, "any"));
                }
            }
            for (String field : fields.keySet()) {
                // The "id" key never becomes a property of the type.
                if (!"id".equals(field)) {
                    type.addProperty(property(field, fields.get(field)));
                }
            }
            // The bill number, status and type are named only when a field with exactly that key
            // exists; otherwise they are set to null.
            type.setBillNo(fields.containsKey("billno") ? "billno" : null);
            type.setBillStatus(fields.containsKey("billstatus") ? "billstatus" : null);
            type.setBillType(fields.containsKey("billtype") ? "billtype" : null);
            EntityMetadataCache.register(type);
        }
        // Basedata values are deferred as closures over the row object and its entry, because the
        // referenced entity's rows may not be stored yet.
        List<Runnable> refs = new ArrayList<>();
        for (String name : rows.keySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(name);
            for (Object item : rows.getJSONArray(name)) {
                DynamicObject obj = new DynamicObject(type);
                for (Map.Entry<String, Object> e : ((JSONObject) item).entrySet()) {
                    IDataEntityProperty prop = type.getProperty(e.getKey());
                    if (prop instanceof BasedataProp) {
                        // The reference is replaced by the stored row whose primary key has the
                        // same string form, or by null when none matches.
                        refs.add(() -> obj.set(e.getKey(), find(((BasedataProp) prop).getBaseEntityId(), e.getValue())));
                    } else {
                        obj.set(e.getKey(), value(prop, e.getValue()));
                    }
                }
                DataStore.save(obj);
            }
        }
        // references resolve once every row is stored, whatever the order of the entities
        refs.forEach(Runnable::run);
        // Each setting is stored for the current user as JSON text, so {"a":1} is stored as that
        // text and a plain "x" keeps its quotes.
        JSONObject settings = data.getJSONObject("settings");
        if (settings != null) {
            long userId = RequestContext.get().getCurrUserId();
            settings.forEach((key, value) -> UserConfigServiceHelper.setSetting(userId, key, JSON.toJSONString(value)));
        }
        // The defaults are cleared even when the new document has none, so the form defaults of an
        // earlier load do not carry over.
        FormView.FIELD_DEFAULTS.clear();
        JSONObject defaults = data.getJSONObject("formDefaults");
        if (defaults != null) {
            defaults.forEach((form, values) -> FormView.FIELD_DEFAULTS.put(form, (JSONObject) values));
        }
        FormView.LOG.clear();
    }

    /** A field of the kind, or an entry (a JSON object of its fields). */
    private static IDataEntityProperty property(String name, Object spec) {
        // A JSON object spec becomes an entry whose fields are built by recursion, so an entry
        // field may itself be an object and nest a further entry.
        if (spec instanceof JSONObject) {
            EntryType entry = new EntryType(name);
            ((JSONObject) spec).forEach((field, kind) -> entry.addProperty(property(field, kind)));
            return new EntryProp(name, entry);
        }
        String kind = String.valueOf(spec);
        // For example, "basedata:unit" gives a reference field to the entity "unit".
        if (kind.startsWith("basedata:")) {
            return new BasedataProp(name, kind.substring("basedata:".length()));
        }
        switch (kind) {
            case "text":
                return new FieldProp(name, String.class);
            case "decimal":
                return new DecimalProp(name);
            case "int":
                return new IntegerProp(name);
            case "bool":
                return new BooleanProp(name);
            case "date":
                return new DateProp(name);
            case "printcount":
                return new PrintCountProp(name);
            // "any" and every unrecognised kind fall through to an Object-typed field.
            default:
                return new FieldProp(name, Object.class);
        }
    }

    private static Object value(IDataEntityProperty prop, Object value) {
        // Decimals go through their string form, so 12.5 and "12.5" both become BigDecimal 12.5;
        // null stays null.
        if (prop instanceof DecimalProp && value != null) {
            return new BigDecimal(value.toString());
        }
        // Nested objects and arrays are stored as their JSON text, and every other value is stored
        // as parsed.
        return value instanceof JSONObject || value instanceof JSONArray ? JSON.toJSONString(value) : value;
    }

    /**
     * This is a linear scan over the stored rows of the entity.
     */
    private static DynamicObject find(String entity, Object pk) {
        for (DynamicObject row : DataStore.rows(entity)) {
            // Comparing string forms lets an Integer 7 from JSON match a Long key 7.
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                return row;
            }
        }
        return null;
    }

    /** Opens the bill list of an entity (with its "listColumns"; mobile: "mobilelist"), a report of "reports", or the bill view (mobile: "mobilebill") of one stored bill. */
    private IFormView open(String type, String entity, Object pk) {
        FormView opened;
        // The list is the first branch and the report the second; any other type word opens a
        // bill, and only "mobilebill" makes that bill mobile.
        if ("list".equals(type) || "mobilelist".equals(type)) {
            boolean mobile = "mobilelist".equals(type);
            ListShowParameter param = mobile ? new MobileListShowParameter() : new ListShowParameter();
            param.setFormId(mobile ? "bos_mobilelist" : "bos_list");
            param.setBillFormId(entity);
            // The mobile view needs the mobile parameter type, which is why the same param is
            // cast.
            AbstractListView list = mobile ? new MobileListView((MobileListShowParameter) param) : new ListView(param);
            list.setEntityTypeId(entity);
            JSONObject lists = data.getJSONObject("listColumns");
            if (lists != null && lists.containsKey(entity)) {
                // The key list filled by listColumns is not needed here and is discarded.
                list.setListColumns(listColumns(entity, lists.getJSONArray(entity), new ArrayList<>()));
            }
            opened = list;
        } else if ("report".equals(type)) {
            // Here "entity" is the report's form id; the spec's own "entity" names the stored rows
            // that feed it. The document must contain "reports".
            JSONObject spec = data.getJSONObject("reports").getJSONObject(entity);
            FormShowParameter param = new FormShowParameter();
            param.setFormId(entity);
            param.setCaption(spec.getString("caption"));
            ReportView report = new ReportView(param);
            ReportListModel model = (ReportListModel) report.getReportList().getReportModel();
            model.setColumns(reportColumns(spec.getJSONArray("columns")));
            // The report receives every stored row of the entity, with no filter applied.
            DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(spec.getString("entity")), null);
            rows.addAll(DataStore.rows(spec.getString("entity")));
            model.setRows(rows);
            opened = report;
        } else {
            boolean mobile = "mobilebill".equals(type);
            FormShowParameter param = mobile ? new MobileBillShowParameter() : new FormShowParameter();
            param.setFormId(entity);
            opened = mobile ? new MobileBillView((MobileBillShowParameter) param) : new BillView(param);
            FormDataModel model = new FormDataModel(opened, EntityMetadataCache.getDataEntityType(entity));
            // The pk is the optional fourth element of the step; if no stored row matches it, the
            // model gets a null data entity.
            model.setDataEntity(find(entity, pk));
            opened.setModel(model);
        }
        return opened;
    }

    /** Performs one step and returns what the views did. */
    public List<String> step(JSONArray step) {
        String kind = step.getString(0);
        switch (kind) {
            case "open":
                // Each open replaces main, and later steps that use main act on this view.
                main = open(step.getString(1), step.getString(2), step.size() > 3 ? step.get(3) : null);
                break;
            case "select":
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                // Integer keys are widened to Long so that JSON numbers match Long primary keys,
                // while other values pass through unchanged. The step needs a list view open in
                // main.
                step.subList(1, step.size()).forEach(pk -> rows.add(new ListSelectedRow(pk instanceof Integer ? Long.valueOf((Integer) pk) : pk)));
                ((AbstractListView) main).setSelectedRows(rows);
                break;
            case "op":
                OperateOption option = OperateOption.create();
                JSONObject vars = step.size() > 2 ? step.getJSONObject(2) : new JSONObject();
                // All variable values are passed as strings, so {"copies":2} gives "2".
                vars.forEach((key, value) -> option.setVariableValue(key, String.valueOf(value)));
                main.invokeOperation(step.getString(1), option);
                break;
            case "confirm":
                // The answer must be the exact name of a MessageBoxResult constant.
                pending(view -> view.answerConfirm(MessageBoxResult.valueOf(step.getString(1))));
                break;
            case "setting":
                UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), step.getString(1),
                    JSON.toJSONString(step.get(2)));
                break;
            case "client":
                // The optional map is copied into a HashMap before it is handed to the view.
                pending(view -> view.answerClientCall(step.getBooleanValue(1),
                    step.size() > 2 ? new java.util.HashMap<>(step.getJSONObject(2)) : new java.util.HashMap<>()));
                break;
            case "form":
                FormShowParameter form = new FormShowParameter();
                form.setFormId(step.getString(1));
                form.getOpenStyle().setShowType(ShowType.Modal);
                (step.size() > 2 ? step.getJSONObject(2) : new JSONObject()).forEach(form::setCustomParam);
                // The parent page id is set after the step's own params, so it overrides a param
                // with the same name.
                form.setCustomParam("parentpageid", main.getPageId());
                main.showForm(form);
                break;
            case "match":
                FormView.LOG.add(match(step));
                break;
            case "clientPreview":
                clientPreview(step.getString(1), new ArrayList<>(step.subList(2, step.size())));
                break;
            case "click":
                // top() is the newest view in the session, which can differ from main once a form
                // has been shown.
                top().click(step.getString(1));
                break;
            case "set":
                if (step.size() > 3) {
                    // The fourth element is the entry row index; without it the two-argument
                    // setValue is used.
                    top().getModel().setValue(step.getString(1), step.get(2), step.getIntValue(3));
                } else {
                    top().getModel().setValue(step.getString(1), step.get(2));
                }
                break;
            case "show":
                FormView shown = top();
                // Each field is logged as "[formid] field = value", read from the newest view's
                // model.
                step.subList(1, step.size()).forEach(field -> FormView.LOG.add("[" + shown.getFormShowParameter().getFormId()
                    + "] " + field + " = " + shown.getModel().getValue((String) field)));
                break;
            case "addRow":
                FormDataModel rowModel = (FormDataModel) top().getModel();
                // One row is created and made the current row of that entry.
                int[] added = rowModel.batchCreateNewEntryRow(step.getString(1), 1);
                rowModel.setEntryCurrentRowIndex(step.getString(1), added[0]);
                break;
            case "filter":
                ((FilterGrid) top().getControl(step.getString(1))).SetValue(step.getObject(2, FilterCondition.class));
                break;
            case "tick":
                ProgressBar bar = top().getControl("progressbarap");
                // ["tick", n]: n ticks of the browser; ["tick"]: ticks, and the server's scheduler runs
                // between them, until the bar stops.
                for (int n = step.size() > 1 ? step.getIntValue(1) : Integer.MAX_VALUE; n > 0 && bar.isStarted(); n--) {
                    bar.tick();
                    if (step.size() == 1) {
                        ScheduleServiceHelper.runPending();
                    }
                }
                break;
            case "schedule":
                ScheduleServiceHelper.runPending();
                break;
            case "taskclick":
                TaskClientProxy.clickNewest(main);
                break;
            case "close":
                top().close();
                break;
            case "exportList":
                // The exported PDF result string becomes this step's output line.
                FormView.LOG.add("pdf: " + exportList(step.getJSONObject(1)));
                break;
            case "exportReport":
                FormView.LOG.add("pdf: " + exportReport(step.getJSONObject(1)));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + kind);
        }
        // The log is copied and then cleared, so each step returns only its own lines.
        List<String> done = new ArrayList<>(FormView.LOG);
        FormView.LOG.clear();
        return done;
    }

    /** What the ClientPreview operation does behind its licence check: a page image per bill, then bos_clientpreview. */
    private void clientPreview(String tplId, List<Object> pkIds) {
        // One id from the print-result id generator is shared by the print run and the preview
        // that reads its result.
        String taskId = String.valueOf(DB.genLongId("t_svc_printresult"));
        String entity = TplMatcherUtil.getEntityTypeId(main);
        List<PrintJob> jobs = new ArrayList<>();
        for (Object pk : pkIds) {
            // There is one job per bill, each with a single pk, so three pks give three jobs with
            // the same template.
            PrintJob job = new PrintJob(main.getPageId(), entity);
            // The job gets a fresh ArrayList, because Collections.singletonList itself cannot be
            // changed.
            job.setBillIds(new ArrayList<>(Collections.singletonList(pk)));
            job.setTemplateId(tplId);
            jobs.add(job);
        }
        PrintOperationHelper.PrintOperateParam param = new PrintOperationHelper.PrintOperateParam(main.getPageId(),
            entity, taskId, "", tplId, null, pkIds, jobs, null);
        // The export type must be client preview before printNewTpl runs.
        param.setExpType(PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW);
        // The print runs first so that its result exists under taskId when clientPreview opens it
        // with the serialised jobs.
        PrintOperationHelper.printNewTpl(param);
        PrintOperationHelper.clientPreview(main, main, taskId, pkIds, SerializationUtils.toJsonString(jobs));
    }

    /** ["match", call, type?]: a MatcherResult call of TplMatcherUtil by name, or newPrintCondition, on the open view. */
    private String match(JSONArray step) {
        TplMatcherUtil matcher = new TplMatcherUtil(new TplMatcherParam());
        // resolveView reads the open view into the parameter that supplies the entity id and pk
        // ids below.
        TplMatcherParam param = matcher.resolveView(main);
        String call = step.getString(1);
        StringBuilder text = new StringBuilder(call).append(':');
        if ("newPrintCondition".equals(call)) {
            // The step's third element is passed on here. The output reads like
            // "newPrintCondition: conditions true, status 1, T1=[5]", with one template=bills pair
            // per job.
            Tuple<Integer, List<PrintJob>> done = PrintConditionUtils.newPrintCondition(main, param.getEntityId(),
                step.getString(2), param.getPkIds(), null);
            text.append(" conditions ").append(PrintConditionUtils.haveNewPrintCondition(param.getEntityId()))
                .append(", status ").append(done.item1);
            done.item2.forEach(job -> text.append(", ").append(job.getTemplateId()).append('=').append(job.getBillIds()));
            return text.toString();
        }
        MatcherResult result;
        try {
            // Any public no-argument method of TplMatcherUtil can be named; it runs on this
            // matcher, and a missing name becomes an IllegalArgumentException that keeps the
            // cause.
            result = (MatcherResult) TplMatcherUtil.class.getMethod(call).invoke(matcher);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("unknown match call " + call, e);
        }
        text.append(" level ").append(result.getEndMatchLevel());
        // Without a template map, only the level and the unmatched set are reported.
        if (result.getTplPkMap() != null) {
            result.getTplPkMap().forEach((tpl, pks) -> text.append(", ").append(tpl.getTplId()).append('(')
                .append(tpl.getTplType()).append(")=").append(pks));
        }
        // The output looks like "call: level 2, T1(type)=[5], unmatched []".
        return text.append(", unmatched ").append(result.getUnMatchPkIdSet()).toString();
    }

    private static FormView top() {
        List<IFormView> views = SessionManager.getCurrent().getViews();
        // The newest view is the last one in the session list; an empty session fails on the
        // index.
        return (FormView) views.get(views.size() - 1);
    }

    /** The newest view with an open confirm or client call takes the answer. */
    private static void pending(java.util.function.Consumer<FormView> answer) {
        List<IFormView> views = SessionManager.getCurrent().getViews();
        // The list is reversed so that the newest view is asked first.
        Collections.reverse(views);
        for (IFormView view : views) {
            try {
                // A view with nothing pending throws IllegalStateException and the search moves to
                // the next older view; only the first view that accepts gets the answer.
                answer.accept((FormView) view);
                return;
            } catch (IllegalStateException e) {
                // nothing pending there
            }
        }
        // This is reached only when every view refused the answer.
        throw new IllegalStateException("nothing waits for an answer");
    }

    /** Exports the stored rows of "entity" with the columns [key, caption, width] and totals of "summary". */
    public String exportList(JSONObject spec) {
        String entity = spec.getString("entity");
        List<String> keys = new ArrayList<>();
        // The column specs also fill keys, and QueryResult uses these keys as its field list.
        List<IListColumn> columns = listColumns(entity, spec.getJSONArray("columns"), keys);
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null);
        rows.addAll(DataStore.rows(entity));
        QueryResult result = new QueryResult(rows, keys);
        // "summary" must be present, and an empty array means no totals.
        for (Object key : spec.getJSONArray("summary")) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                // Each value is parsed from its string form, so 2 and 3.5 give 5.5; a row without
                // the value fails the parse.
                total = total.add(new BigDecimal(String.valueOf(row.get((String) key))));
            }
            result.getSummaryResults().add(new SummaryResult((String) key, total));
        }
        return new ListPdfExporter<>(null, entity).export(null, entity, columns, result,
            spec.getJSONObject("columnSetting"), paper(spec), spec.getJSONObject("customParams"));
    }

    /** List columns [key, caption, width] of the entity's fields; their keys are added to keys. */
    private static List<IListColumn> listColumns(String entity, JSONArray specs, List<String> keys) {
        List<IListColumn> columns = new ArrayList<>();
        for (Object c : specs) {
            JSONArray col = (JSONArray) c;
            // All three parts are read as strings, including the width, for example "120".
            ListColumn column = new ListColumn(col.getString(0), col.getString(1), col.getString(2));
            // The source field is looked up by the column key in the registered entity type.
            column.setSrcFieldProp(EntityMetadataCache.getDataEntityType(entity).getProperty(col.getString(0)));
            columns.add(column);
            // Keys are appended in column order, so the caller's list matches the columns.
            keys.add(col.getString(0));
        }
        return columns;
    }

    /** Exports the stored rows of "entity" under a column tree: [key, caption] leaves, {caption, children} groups. */
    public String exportReport(JSONObject spec) {
        String entity = spec.getString("entity");
        List<AbstractReportColumn> tree = reportColumns(spec.getJSONArray("columns"));
        List<AbstractReportColumn> leaves = new ArrayList<>();
        // The exporter receives both the flat leaves and the tree, which it uses for the header
        // groups.
        leaves(tree, leaves);
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null);
        rows.addAll(DataStore.rows(entity));
        return new GridPdfExporter<AbstractReportColumn>().export(leaves, rows, new NumberFormatProvider(), paper(spec),
            spec.getJSONObject("columnSetting"), tree, spec.getJSONObject("customParams"));
    }

    private static List<AbstractReportColumn> reportColumns(JSONArray specs) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (Object s : specs) {
            AbstractReportColumn column;
            if (s instanceof JSONObject) {
                // A group takes its key from "key", and its children are built by recursion, so
                // groups can nest.
                ReportColumnGroup group = new ReportColumnGroup(((JSONObject) s).getString("key"));
                group.getChildren().addAll(reportColumns(((JSONObject) s).getJSONArray("children")));
                column = group;
                column.setCaption(new LocaleString(((JSONObject) s).getString("caption")));
            } else {
                // A leaf is [key, caption].
                column = new ReportColumn(((JSONArray) s).getString(0));
                column.setCaption(new LocaleString(((JSONArray) s).getString(1)));
            }
            columns.add(column);
        }
        return columns;
    }

    /**
     * The tree is walked depth first, left to right: [[a], {children:[[b],[c]]}, [d]] gives a, b,
     * c, d.
     */
    private static void leaves(List<AbstractReportColumn> columns, List<AbstractReportColumn> leaves) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                leaves(((ReportColumnGroup) column).getChildren(), leaves);
            } else {
                leaves.add(column);
            }
        }
    }

    private static PaperSetting paper(JSONObject spec) {
        // The spec must hold a "paper" object, which is mapped onto PaperSetting field by field.
        return spec.getJSONObject("paper").toJavaObject(PaperSetting.class);
    }
}
