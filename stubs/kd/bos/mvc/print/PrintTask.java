// Stand-in for the platform (absent here): the schedule job that prints a progress form's printParam into its print task id.
package kd.bos.mvc.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.print.OldPrintOperationHelper;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.form.plugin.print.PrintOperationHelper.PrintOperateParam;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskInfo;

public class PrintTask implements Task {

    /** New-template jobs, then old-template jobs, into one task result (as a direct preview does); then print counts. */
    @Override
    public void execute(TaskInfo task, Map<String, Object> params) {
        String printTaskId = (String) params.get("printTaskId");
        String pageId = text(params.get("pageid"));
        String formId = text(params.get("formid"));
        String type = text(params.get("printdataprovidertype"));
        String pkIdsJson = text(params.get("pkids"));
        List<Object> pkIds = StringUtils.isBlank(pkIdsJson) ? new ArrayList<>()
            : SerializationUtils.fromJsonStringToList(pkIdsJson, Object.class);
        Map<String, Object> extParam = params.get("extParam") instanceof Map
            ? new HashMap<>((Map<String, Object>) params.get("extParam")) : new HashMap<>();
        PrintWork.EXP_TYPE expType = "1".equals(params.get("previewtype")) ? PrintWork.EXP_TYPE.EXP_SCPT
            : params.get("expType") == null ? null : PrintWork.EXP_TYPE.valueOf(params.get("expType").toString());
        List<PrintJob> newJobs = jobs(params.get("newPrintJobs"));
        List<PrintJob> oldJobs = jobs(params.get("oldPrintJobs"));

        PrintOperateParam newParam = new PrintOperateParam(pageId, formId, printTaskId, type,
            text(params.get("newDefaultTplId")), text(params.get("lang")), pkIds, newJobs, extParam);
        newParam.setExpType(expType);
        PrintOperationHelper.printNewTpl(newParam);
        task.setProgress(50);

        PrintOperateParam oldParam = new PrintOperateParam(pageId, formId, printTaskId, type,
            text(params.get("oldDefaultTplId")), pkIds, oldJobs);
        oldParam.setExtParam(extParam);
        oldParam.setExpType(expType);
        OldPrintOperationHelper.printOldTpl(oldParam);
        task.setProgress(90);

        String entityTypeId = (String) params.get("entityTypeId");
        PrintOperationHelper.updatePrintCountField(entityTypeId,
            new ArrayList<>(PrintOperationHelper.recordPkIds(entityTypeId, newJobs, oldJobs)));
        Map<String, Object> data = new HashMap<>();
        data.put("taskId", printTaskId);
        data.put("success", "true");
        data.put("nlocalpreview", String.valueOf(params.get("nlocalpreview")));
        task.setData(SerializationUtils.toJsonString(data));
        task.setProgress(100);
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private static List<PrintJob> jobs(Object json) {
        return json == null ? null : SerializationUtils.fromJsonStringToList(json.toString(), PrintJob.class);
    }
}
