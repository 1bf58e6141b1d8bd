package kd.bos.form.plugin.print;

import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.service.ServiceFactory;

/**
 * 旧模板打印服务类
 * <p>
 * Prints the jobs of old templates (templates whose management record is not of type "B"). The jobs
 * go to the print service under the task id the caller already uses for the new templates, so both
 * kinds end up as attachments of one task result.
 */
public class OldPrintOperationHelper {

    private static final String PRINT_TYPE_BILL = "billForm";

    private OldPrintOperationHelper() {
    }

    /**
     * Prints the old-template jobs into the task result of printTaskId.
     *
     * @param printTaskId task id shared with the new-template print
     * @param expType     export type code, "pdf" or "xls"
     * @param jobs        jobs of old templates
     * @param extParam    extra print parameters
     * @return the task id
     */
    public static String doPrint(String printTaskId, String expType, List<PrintJob> jobs, Map<String, Object> extParam) {
        List<PrintTask> taskList = buildTasks(jobs);
        if (taskList.isEmpty()) {
            return printTaskId;
        }
        return print(printTaskId, expType, null, jobs.get(0).getFormId(), taskList, extParam);
    }

    /**
     * Same rules and the same print service as {@link PrintOperationHelper#printNewTpl}: the print jobs
     * win over the default template, and without either nothing is printed and the incoming task id is
     * returned.
     */
    public static String printOldTpl(PrintOperationHelper.PrintOperateParam param) {
        return PrintOperationHelper.printNewTpl(param);
    }

    /**
     * Data provider of an old template for the given bill form.
     */
    public static IPrintDataProvider createDataProvider(String printOrPreview, String billFormId,
            MainEntityType mainEntityType, PrintMetadata printMetadata) {
        return new BillDataProvider(printOrPreview, billFormId, mainEntityType, printMetadata);
    }

    private static List<PrintTask> buildTasks(List<PrintJob> jobs) {
        List<PrintTask> taskList = new ArrayList<>(10);
        if (jobs == null) {
            return taskList;
        }
        for (PrintJob job : jobs) {
            PrintTask task = new PrintTask();
            task.setPkIds(job.getBillIds());
            task.setEntryPks(job.getBillEntityIds());
            task.setFormId(job.getFormId());
            task.setPageId(job.getPageId());
            task.setTplId(String.valueOf(job.getTemplateId()));
            task.setPrintType(PRINT_TYPE_BILL);
            taskList.add(task);
        }
        return taskList;
    }

    private static String print(String printTaskId, String expType, String lang, String billFormId,
            List<PrintTask> taskList, Map<String, Object> extParam) {
        PrintParam printParam = new PrintParam();
        printParam.setPageId(taskList.get(0).getPageId());
        // Without a language of its own the print uses the request language.
        if (StringUtils.isBlank(lang)) {
            printParam.setPrintLang(RequestContext.get().getLang().toString());
        } else {
            printParam.setPrintLang(lang);
        }
        printParam.setExpType(StringUtils.isBlank(expType) ? "pdf" : expType);
        printParam.setTaskList(taskList);
        printParam.setBillFormId(billFormId);
        printParam.setExtParam(extParam);
        BosPrintBusinessService service = ServiceFactory.getService(BosPrintBusinessService.class);
        return service.doPrint(printTaskId, printParam);
    }

    /**
     * Holds what an old template needs to read the bill data: the print mode, the bill form, its
     * entity type and the template metadata.
     */
    public static class BillDataProvider implements IPrintDataProvider {

        private final String printOrPreview;
        private final String billFormId;
        private final MainEntityType mainEntityType;
        private final PrintMetadata printMetadata;

        BillDataProvider(String printOrPreview, String billFormId, MainEntityType mainEntityType,
                PrintMetadata printMetadata) {
            this.printOrPreview = printOrPreview;
            this.billFormId = billFormId;
            this.mainEntityType = mainEntityType;
            this.printMetadata = printMetadata;
        }

        public String getPrintOrPreview() {
            return printOrPreview;
        }

        public String getBillFormId() {
            return billFormId;
        }

        public MainEntityType getMainEntityType() {
            return mainEntityType;
        }

        public PrintMetadata getPrintMetadata() {
            return printMetadata;
        }
    }
}
