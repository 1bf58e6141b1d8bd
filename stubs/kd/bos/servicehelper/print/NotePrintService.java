// Stand-in for the platform (absent here): cloud print jobs; each created job is kept in JOBS.
package kd.bos.servicehelper.print;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.DataStore;
import kd.bos.print.PrintJob;

public class NotePrintService {

    public static final List<Map<String, Object>> JOBS = Collections.synchronizedList(new ArrayList<>());

    /** Queues the file on the printer; false when the printer is not a stored cloud printer. */
    public boolean createPrintJob(String jobId, String jobNo, String fileUrl, LocaleString fileName, Object printerId) {
        if (!isPrinter(printerId)) {
            return false;
        }
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("jobId", jobId);
        job.put("jobNo", jobNo);
        job.put("fileUrl", fileUrl);
        job.put("fileName", fileName == null ? null : fileName.getLocaleValue());
        job.put("printerId", printerId);
        JOBS.add(job);
        return true;
    }

    /** Queues old-template jobs (template and bills) on their printers; false at the first unknown printer. */
    public boolean createPrintJob(String taskId, List<PrintJob> jobs) {
        for (PrintJob pj : jobs) {
            if (!isPrinter(pj.getPrinterId())) {
                return false;
            }
            Map<String, Object> job = new LinkedHashMap<>();
            job.put("jobId", taskId);
            job.put("formId", pj.getFormId());
            job.put("templateId", pj.getTemplateId());
            job.put("billIds", pj.getBillIds());
            job.put("printerId", pj.getPrinterId());
            JOBS.add(job);
        }
        return true;
    }

    private static boolean isPrinter(Object printerId) {
        return printerId != null && DataStore.rows("bos_cloudprintmanage").stream()
            .anyMatch(p -> String.valueOf(printerId).equals(String.valueOf(p.getPkValue())));
    }
}
