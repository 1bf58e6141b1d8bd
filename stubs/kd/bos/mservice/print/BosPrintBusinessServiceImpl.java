// Stand-in for the platform (absent here): the print engine; each job becomes a small text file naming template and bills.
package kd.bos.mservice.print;

import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.acl.AclAdapter;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

public class BosPrintBusinessServiceImpl implements BosPrintBusinessService {

    @Override
    public String doPrint(String taskId, PrintParam param) {
        String id = taskId == null || taskId.isEmpty() ? String.valueOf(DB.genLongId("t_svc_printresult")) : taskId;
        if (BosPrintServiceImpl.STOPPED.contains(id)) {
            return id;
        }
        String expType = param.getExpType() == null ? "pdf" : param.getExpType();
        String ext = expType.matches("[A-Za-z0-9]{1,5}") ? expType.toLowerCase() : "pdf";
        PrtTaskResult result = new PrtTaskResult();
        result.setTaskId(id);
        result.setExtType(expType);
        result.setUserId(RequestContext.get().getUserId());
        List<PrintTask> tasks = param.getTaskList();
        int n = 0;
        for (PrintTask task : tasks) {
            n++;
            String fileName = task.getFormId() + "_" + task.getTplId() + "_" + n + "." + ext;
            // The file is named with the export type's extension, for example ".pdf", but its
            // bytes are only this UTF-8 text listing the task, template, form, language and bills,
            // where a real print engine renders the template with the bills' data into a document
            // of that type.
            String text = describe(id, n, task, param.getPrintLang());
            if (param.getPrinterId() != null) {
                text += "printer: " + param.getPrinterId() + ", copies: " + param.getCopyNum() + "\n";
            }
            PrtTaskResult.Attach attach = new PrtTaskResult.Attach();
            attach.setAttachId(String.valueOf(DB.genLongId("t_svc_printattach")));
            attach.setFileName(fileName);
            attach.setFilePath(PrintFileUtil.byteToTempUrl(fileName, null, task.getFormId(),
                text.getBytes(StandardCharsets.UTF_8)));
            result.getAttach().add(attach);
        }
        result.setServiceN(String.valueOf(n));
        PrtTaskResultServiceHelper.saveResult(result);
        if (PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW.getCode().equals(expType)) {
            savePages(id, result);
        }
        return id;
    }

    /** Client preview: page i is the result under task id + i (an A4 portrait page), and the page count is cached. */
    private static void savePages(String id, PrtTaskResult result) {
        int i = 0;
        for (PrtTaskResult.Attach file : result.getAttach()) {
            i++;
            PrtTaskResult page = new PrtTaskResult();
            page.setTaskId(id + i);
            page.setExtType(result.getExtType());
            page.setUserId(result.getUserId());
            page.setServiceN("1");
            PrtTaskResult.Attach image = new PrtTaskResult.Attach();
            image.setAttachId(id + i);
            image.setFileName(file.getFileName());
            image.setFilePath(file.getFilePath());
            image.setExtParam(String.valueOf(210.0 / 297.0));
            page.getAttach().add(image);
            PrtTaskResultServiceHelper.saveResult(page);
        }
        AclAdapter.getCacheService().getDistributeSessionlessCache("CachePrtRegion").put(id + "_imagenum", String.valueOf(i));
    }

    private static String describe(String taskId, int n, PrintTask task, String lang) {
        StringBuilder sb = new StringBuilder();
        sb.append("print task ").append(taskId).append(", job ").append(n).append('\n');
        DynamicObject tpl = BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl", "name",
            new QFilter[] {new QFilter("printtplid", "=", task.getTplId())});
        sb.append("template: ").append(task.getTplId());
        if (tpl != null && tpl.getString("name") != null) {
            sb.append(' ').append(tpl.getString("name"));
        }
        sb.append('\n').append("form: ").append(task.getFormId()).append('\n');
        sb.append("type: ").append(task.getPrintType()).append('\n');
        sb.append("language: ").append(lang).append('\n');
        sb.append("bills:");
        if (task.getPkIds() != null) {
            for (Object pk : task.getPkIds()) {
                sb.append(' ').append(pk);
                DynamicObject bill = task.getFormId() == null ? null
                    : BusinessDataServiceHelper.loadSingleFromCache(pk, task.getFormId());
                if (bill != null && bill.containsProperty("billno")) {
                    sb.append(" (").append(bill.getString("billno")).append(')');
                }
            }
        }
        return sb.append('\n').toString();
    }
}
