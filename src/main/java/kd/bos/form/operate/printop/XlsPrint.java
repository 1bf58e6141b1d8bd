/*
 * Exports the current view's print jobs as spreadsheet files and hands them to the browser. The
 * operation first rejects mobile lists and forces preview mode. It then counts how many rows are
 * involved, using a different rule for each kind of view. Depending on that count it either opens
 * a progress form or runs downloadXls in the same request. downloadXls sends the jobs to two print
 * paths that share one task id, then reads that task's attachments and either downloads each one
 * or opens a result list.
 */
package kd.bos.form.operate.printop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.print.OldPrintOperationHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.report.IReportView;
import kd.bos.service.ServiceFactory;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

public class XlsPrint extends AbstractPrint {

    private static final Log log = LogFactory.getLog(XlsPrint.class);

    /**
     * Returning false cancels the operation. printTypes is set to Preview before the dynamic-form
     * shortcut, so both paths that continue carry the preview mode.
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult opResult) {
        // 移动端列表暂不支持此操作
        if (getView() instanceof IMobileListView) {
            getView().showTipNotification(
                    ResManager.loadKDString("移动端列表暂不支持此操作。", "SelectTplPrint_0", "bos-noteprint"));
            return false;
        }

        this.printTypes = PrintTypes.Preview;

        if(isDynamicForm()) {
            return true;
        }

        return super.beforeInvokeOperation(opResult);
    }

    /**
     * Only Boolean values overwrite the flags; a missing key or another type keeps the value
     * already held. Any non-null excelcreatetype is turned into a string. Without it, "2" is
     * chosen only when sheets is true. For example, {sheets:true} gives "2", and {sheets:true,
     * excelcreatetype:1} gives "1".
     */
    @Override
    protected void initPrintSettingItem() {
        Map<String, Object> printSetting = getPrintSetting();

        Object turnOffPaging = printSetting.get("turnoffpaging");
        if (turnOffPaging instanceof Boolean) {
            this.turnOffPaging = (Boolean) turnOffPaging;
        }
        Object removeMargin = printSetting.get("removemargin");
        if (removeMargin instanceof Boolean) {
            this.removeMargin = (Boolean) removeMargin;
        }
        Object sheets = printSetting.get("sheets");
        if (sheets instanceof Boolean) {
            this.sheets = (Boolean) sheets;
        }
        Object excelCreateType = printSetting.get("excelcreatetype");
        if (excelCreateType != null) {
            this.excelCreateType = String.valueOf(excelCreateType);
        } else {
            if (this.sheets) {
                this.excelCreateType = "2";
            }
        }
        Object templateFormat = printSetting.get("templateformat");
        if (templateFormat instanceof Boolean) {
            this.templateFormat = (Boolean) templateFormat;
        }
    }

    /**
     * When the template selection form is pending, a fresh result is returned without printing
     * anything.
     */
    @Override
    protected OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        if (this.showSelectPrintForm) {
            return result;
        }

        // selectRows and printdataprovidertype feed the progress decision below. pkIdsJson is
        // filled only for query-entity lists.
        int selectRows = 0;
        String pkIdsJson = "";
        List<PrintJob> printJobs = getPrintJobs();
        String printdataprovidertype = "";
        if (getView() instanceof IReportView) {
            printdataprovidertype = "report";
            ReportView rptFormView = (ReportView) getView();
            ReportListModel listModel = (ReportListModel) rptFormView.getReportList().getReportModel();
            // For reports the count is every row of the report model, not a user selection.
            selectRows = listModel.getRowCount();
        } else if (getView() instanceof IListView) {
            ListView listformView = (ListView) getView();
            ListModel listModel = (ListModel) listformView.getListModel();
            MainEntityType entityType = (MainEntityType) listModel.getDataEntityType();
            // Each selected entry is a list whose first element is taken as the primary key. For
            // example, selDatas [[101,"A"],[102,"B"]] gives pkIdsJson "[101,102]" and selectRows
            // 2.
            if (entityType instanceof QueryEntityType) {
                printdataprovidertype = "querylist";
                BillList billList = (BillList) getView().getControl("billlistap");
                List<Object> selectDataList = (List<Object>) billList.getEntryState().get("selDatas");
                Object[] pkArray = new Object[selectDataList.size()];
                int size = selectDataList.size();
                for (int i = 0; i < size; i++) {
                    ArrayList selectPkList = (ArrayList) selectDataList.get(i);
                    pkArray[i] = selectPkList.get(0);
                }
                List<Object> pkIds = Arrays.asList(pkArray);
                pkIdsJson = SerializationUtils.toJsonString(pkIds);
                selectRows = selectDataList.size();
            } else {
                // Ordinary lists count the selected rows and leave the provider type empty.
                selectRows = ((IListView) getView()).getSelectedRows().size();
            }
        } else {
            // For form views without primary keys, selectRows stays 0, and the provider becomes
            // "dynamic" only when the default template id's text is not blank.
            List<Object> pkIds = getPKIds();
            if (pkIds == null || pkIds.isEmpty()) {
                if (StringUtils.isNotBlank(getDefaultTemplateId().toString())) {
                    printdataprovidertype = "dynamic";
                }
            } else {
                selectRows = pkIds.size();
            }
        }

        // The option, the form id and the row count decide whether to show a progress form. Report
        // views pass null instead of print jobs.
        if (OpPrintUtil.checkToShowProgress(this.getOption(), this.getFormId(), selectRows)) {
            OpPrintUtil.showProgressForm(this, getView() instanceof ReportView ? null : printJobs,
                    printdataprovidertype, pkIdsJson, selectRows);
        } else {
            /** 下载xls **/
            result = downloadXls();
        }
        return result;
    }

    /**
     * Logging happens only after a successful run, when no selection form was shown and print jobs
     * exist.
     */
    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        if (opResult.isSuccess() && !this.showSelectPrintForm) {
            if (getPrintJobs() == null) {
                return;
            }
            addLog();
        }
    }

    /**
     * One id generated from the print result table's sequence is shared by both print paths, so a
     * single lookup afterwards collects every attachment. A missing result or an empty attachment
     * list marks failure without any message. Business exceptions become a tip, and other platform
     * exceptions become an error dialog. Any other exception is logged and rethrown.
     */
    private OperationResult downloadXls() {
        OperationResult result = new OperationResult();
        IFormView formview = getView();
        try {
            Map<String, Object> extParamMap = getExtParamMap();
            List<PrintJob> printJobs = getPrintJobs();
            Map<String, List<PrintJob>> classifyPrintJob = classifySortPrintJob(printJobs);
            String printLangStr = (String) getPrintSetting().get("printlang");
            // 获取任务唯一id
            String printTaskId = String.valueOf(DB.genLongId("t_svc_printresult"));
            List<PrintJob> newPrintJobs = classifyPrintJob.get("newPrintJobs");
            if (!CollectionUtils.isEmpty(newPrintJobs)) {
                PrintParam printParam = buildNewPrintWork(newPrintJobs);
                printParam.setPrintLang(printLangStr);
                printParam.setExtParam(extParamMap);
                BosPrintBusinessService service = ServiceFactory.getService(
                        BosPrintBusinessService.class);
                service.doPrint(printTaskId, printParam);
            }
            List<PrintJob> oldPrintJobs = classifyPrintJob.get("oldPrintJobs");
            if (!CollectionUtils.isEmpty(oldPrintJobs)) {
                OldPrintOperationHelper.doPrint(printTaskId, "xls", oldPrintJobs, extParamMap);
            }

            PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(printTaskId);
            if (taskResult == null || taskResult.getAttach().isEmpty()) {
                result.setSuccess(false);
                return result;
            }
            List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
            // With a threshold of 5, three attachments trigger three download calls. Six
            // attachments open the modal result list instead, keyed by taskId and expType "xls".
            if (attachList.size() <= PrintParamUtils.getResultPageThreshold()) {
                // 小于等于打印阀值个文件直接下载
                String downloadUrl = "api/print/download.do?taskId=%s&attachId=%s";
                for (PrtTaskResult.Attach attach : attachList) {
                    getView().download(String.format(downloadUrl, printTaskId, attach.getAttachId()));
                }
            } else {
                // 大于阀值个文件则弹出打印结果列表
                FormShowParameter para = new FormShowParameter();
                para.setFormId("bos_print_resultview");
                para.setCaption(ResManager.loadKDString("打印结果", "PrintDataProgressFormPlugin_0", "bos-noteprint"));
                para.getOpenStyle().setShowType(ShowType.Modal);
                para.setCustomParam("taskId", printTaskId);
                para.setCustomParam("expType", "xls");
                getView().showForm(para);
            }
        } catch (KDException e) {
            result.setSuccess(false);
            log.error("打印预览报错: ", e);
            if (e instanceof KDBizException) {
                formview.showTipNotification(e.getMessage());
            } else {
                formview.showErrMessage(e.getMessage(), "");
            }
        } catch (Exception e) {
            result.setSuccess(false);
            log.error("打印预览报错: ", e);
            throw e;
        }
        return result;
    }

    /**
     * Builds one billForm task per job, converting the template id to a string. The page id is
     * taken from the first task, so the list must not be empty; the caller checks for that before
     * calling.
     */
    private PrintParam buildNewPrintWork(List<PrintJob> newPrintJobs) {
        List<PrintTask> taskList = new ArrayList<>(10);
        for (PrintJob job : newPrintJobs) {
            PrintTask task = new PrintTask();
            task.setPkIds(job.getBillIds());
            task.setFormId(job.getFormId());
            task.setEntryPks(job.getBillEntityIds());
            task.setPageId(job.getPageId());
            task.setTplId(String.valueOf(job.getTemplateId()));
            task.setPrintType("billForm");
            taskList.add(task);
        }
        PrintParam param = new PrintParam();
        param.setPageId(taskList.get(0).getPageId());
        param.setBillFormId(getFormId());
        param.setExpType("xls");
        param.setTaskList(taskList);
        return param;
    }

}
