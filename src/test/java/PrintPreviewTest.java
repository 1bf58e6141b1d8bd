/*
 * Drives print preview from the demo_bill list through Start's steps and checks the recorded
 * lines, the files of the print task, and the rows left in DataStore. run is the driver the other
 * print tests share: it loads a fresh copy of the sample data and returns the lines of all steps
 * in the order they ran. auditedBillsSelected changes the data before loading it and returns the
 * Start with the list open and two bills selected. files turns a line carrying a taskId into the
 * joined text of that task's attachments, where the assertions look for template keys and bill
 * numbers.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.DataStore;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Print preview from a bill list and a bill view, through the operation "printpreview". */
class PrintPreviewTest {

    /** Loads the sample data and runs the steps, returning every line the views recorded. */
    static List<String> run(String steps) throws Exception {
        Start start = new Start();
        start.load(PdfExportTest.data());
        List<String> done = new ArrayList<>();
        for (Object step : JSON.parseArray(steps)) {
            // Lines are appended in step order, so callers can rely on a step's lines coming
            // before those of later steps.
            done.addAll(start.step((JSONArray) step));
        }
        return done;
    }

    /** The sample data with "print after audit" on the bill type Standard, and bills 1 (audited) and 3 selected. */
    static Start auditedBillsSelected() throws Exception {
        JSONObject data = PdfExportTest.data();
        // The flag is set on the parsed JSON before load, so the loaded bill type already holds
        // it.
        data.getJSONObject("rows").getJSONArray("bos_billtype").getJSONObject(0).put("printafteraudit", true);
        Start start = new Start();
        start.load(data);
        start.step(JSON.parseArray("[\"open\",\"list\",\"demo_bill\"]"));
        start.step(JSON.parseArray("[\"select\",1,3]"));
        return start;
    }

    /** The files of the task that a "src=api/print/download.do?taskId=.." line names. */
    static String files(String line) throws Exception {
        // If the line holds no "taskId=" followed by digits, replaceAll matches nothing and the
        // whole line is passed on as the id; "src=api/print/download.do?taskId=42&x=1" gives "42".
        String taskId = line.replaceAll(".*taskId=(\\d+).*", "$1");
        StringBuilder text = new StringBuilder();
        for (PrtTaskResult.Attach attach : PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach()) {
            // Each attachment path is a file URI; the contents are read as UTF-8 and concatenated
            // in attachment order.
            text.append(new String(Files.readAllBytes(Paths.get(URI.create(attach.getFilePath()))), "UTF-8"));
        }
        return text.toString();
    }

    @Test
    void listPreviewPrintsEachBillWithItsBillTypeTemplate() throws Exception {
        List<String> done = run("[[\"open\",\"list\",\"demo_bill\"],[\"select\",1,2],[\"op\",\"printpreview\"]]");
        List<String> previews = new ArrayList<>();
        done.stream().filter(l -> l.contains("showForm bos_printpreview")).forEach(previews::add);
        // Two bills give two preview lines, yet the task of the first one already holds files for
        // both bills, each printed with the template of its bill type.
        assertEquals(2, previews.size(), done.toString());
        String files = files(previews.get(0));
        assertTrue(files.contains("tpl_std") && files.contains("SO-001"), files);
        assertTrue(files.contains("tpl_ret") && files.contains("SO-002"), files);
        // One print log row per printed bill, and the first demo_bill row's printcount rises to 1.
        assertEquals(2, DataStore.rows("bos_print_logs").size());
        assertEquals("1", String.valueOf(DataStore.rows("demo_bill").get(0).get("printcount")));
    }

    @Test
    void lowercaseAuditValueBlocksOnlyUnauditedBills() throws Exception {
        Start start = auditedBillsSelected();
        // Only SO-003 is named in the tip, so bill 1, which is audited, is not blocked when the
        // audit value is given in lower case.
        List<String> done = start.step(JSON.parseArray("[\"op\",\"printpreview\",{\"BOS_AUDIT_CUSTOMAUDITVALUE\":\"c\"}]"));
        assertTrue(done.contains("[bos_list] tip: 单据类型“Standard“设置了“审核后打印”，而单据“SO-003“未审核。"), done.toString());
    }

    @Test
    void nothingSelectedGivesTip() throws Exception {
        List<String> done = run("[[\"open\",\"list\",\"demo_bill\"],[\"op\",\"printpreview\"]]");
        assertTrue(done.contains("[bos_list] tip: 没有数据需要打印。"), done.toString());
    }
}
