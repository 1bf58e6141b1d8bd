/*
 * Runs a three-bill list preview with showprogressrowcount 0, which the tests expect to go through
 * the progress form bos_printing, and advances it with tick steps. The first test ticks to the end
 * and checks the preview lines, the closing of bos_printing and one print log per bill. The other
 * two tick once, send the print to the background with returntoback and a Yes confirmation, then
 * check that a task click either reopens the progress form or, after the schedule step has run,
 * delivers the finished result as download URLs.
 */
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.DataStore;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A list preview through the progress form bos_printing, run by the schedule job, to the end or in the background. */
class PrintProgressTest {

    /**
     * A shared step prefix with no closing bracket; each test wraps it in "[...]" and appends its
     * own steps after a comma.
     */
    private static final String START = "[\"open\",\"list\",\"demo_bill\"],[\"select\",1,2,3],"
        + "[\"op\",\"printpreview\",{\"showprogressrowcount\":0}]";

    @Test
    void tickedToTheEndShowsThePreviews() throws Exception {
        List<String> done = PrintPreviewTest.run("[" + START + ",[\"tick\"]]");
        List<String> previews = done.stream().filter(l -> l.startsWith("[bos_list] showForm bos_printpreview"))
            .collect(Collectors.toList());
        // Three preview lines are expected, and the task of the first one holds the files of all
        // three bills.
        assertEquals(3, previews.size(), done.toString());
        String files = PrintPreviewTest.files(previews.get(0));
        assertTrue(files.contains("SO-001") && files.contains("SO-002") && files.contains("SO-003"), files);
        assertTrue(done.contains("[bos_printing] close"), done.toString());
        assertEquals(3, DataStore.rows("bos_print_logs").size());
    }

    @Test
    void backgroundTaskClickReopensTheRunningPrint() throws Exception {
        List<String> done = PrintPreviewTest.run("[" + START + ",[\"tick\",1],[\"click\",\"returntoback\"],"
            + "[\"confirm\",\"Yes\"],[\"taskclick\"],[\"tick\"]]");
        // bos_printing is shown twice: once when the preview starts and again when the task click
        // reopens the still running print.
        assertEquals(2, done.stream().filter(l -> l.startsWith("[bos_list] showForm bos_printing")).count(), done.toString());
        assertEquals(3, done.stream().filter(l -> l.startsWith("[bos_list] showForm bos_printpreview")).count());
    }

    @Test
    void backgroundTaskClickDeliversTheEndedResult() throws Exception {
        List<String> done = PrintPreviewTest.run("[" + START + ",[\"tick\",1],[\"click\",\"returntoback\"],"
            + "[\"confirm\",\"Yes\"],[\"schedule\"],[\"taskclick\"]]");
        assertTrue(done.contains("[bos_printing] confirm: 您确认要把打印转为后台执行？ [OKCancel]"), done.toString());
        List<String> urls = done.stream().filter(l -> l.startsWith("[bos_list] openUrl: api/print/download.do"))
            .collect(Collectors.toList());
        // One download URL per bill; the third one's files hold SO-003.
        assertEquals(3, urls.size(), done.toString());
        assertTrue(PrintPreviewTest.files(urls.get(2)).contains("SO-003"));
    }
}
