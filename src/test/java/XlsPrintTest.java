/*
 * Checks Excel export by template ("printexportexcel") from the demo_bill list. Each "download: "
 * line names a print task and an attachment; names looks up the attachment's file name through
 * PrtTaskResultServiceHelper, and PrintPreviewTest.files reads the task's files. A mobile list
 * answers the operation with a tip instead of exporting.
 */
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Excel export by template ("printexportexcel") downloads one file per template. */
class XlsPrintTest {

    /** The file name of the attachment that a "download: api/print/download.do?taskId=..&attachId=.." line names. */
    static String names(String line) {
        // Either replaceAll returns the whole line when its key is missing; that text matches no
        // attachId, so names then gives null.
        String taskId = line.replaceAll(".*taskId=(\\d+).*", "$1");
        String attachId = line.replaceAll(".*attachId=(\\d+).*", "$1");
        for (PrtTaskResult.Attach attach : PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach()) {
            if (attachId.equals(attach.getAttachId())) {
                return attach.getFileName();
            }
        }
        // null when the task has no attachment with that id.
        return null;
    }

    @Test
    void twoBillsAreDownloadedAsOneSpreadsheetPerTemplate() throws Exception {
        List<String> done = PrintPreviewTest.run(
            "[[\"open\",\"list\",\"demo_bill\"],[\"select\",1,2],[\"op\",\"printexportexcel\"]]");
        List<String> downloads = done.stream().filter(l -> l.startsWith("[bos_list] download: ")).collect(Collectors.toList());
        assertEquals(2, downloads.size(), done.toString());
        // Two bills of different bill types give one file per template, numbered 1 and 2 in order.
        assertEquals("demo_bill_tpl_std_1.xls", names(downloads.get(0)));
        assertEquals("demo_bill_tpl_ret_2.xls", names(downloads.get(1)));
        String files = PrintPreviewTest.files(downloads.get(0));
        // Both downloads belong to one task, whose files hold both bills.
        assertTrue(files.contains("SO-001") && files.contains("SO-002"), files);
    }

    @Test
    void mobileListGivesTip() throws Exception {
        List<String> done = PrintPreviewTest.run("[[\"open\",\"mobilelist\",\"demo_bill\"],[\"op\",\"printexportexcel\"]]");
        assertTrue(done.contains("[bos_mobilelist] tip: 移动端列表暂不支持此操作。"), done.toString());
    }
}
