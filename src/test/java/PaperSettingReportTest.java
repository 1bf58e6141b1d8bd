/*
 * Prints reports to PDF through bos_papersetting and checks grouped headers, batching and the
 * empty case. The system property print.reportbatchsize splits the rows into several files under
 * one task. A batch visitor test checks that topping up a batch reads few pages even when a
 * selected row lies far away. A report without rows gives a message and no preview.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.print.ReportListBatchVisitor;
import kd.bos.report.AbstractReportListModel;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A report printed to PDF from the paper settings form, in one file or in batches. */
class PaperSettingReportTest {

    /**
     * Opens the report, opens paper settings for it and confirms, returning every event.
     */
    private static List<String> print(String report) throws Exception {
        return PrintPreviewTest.run("[[\"open\",\"report\",\"" + report + "\"],"
            + "[\"form\",\"bos_papersetting\",{\"formid\":\"" + report + "\"}],[\"click\",\"btnok\"]]");
    }

    /**
     * Keeps only the preview events of demo_report, so an empty list means no file was shown.
     */
    private static List<String> previews(List<String> done) {
        return done.stream().filter(l -> l.startsWith("[demo_report] showForm bos_printpreview")).collect(Collectors.toList());
    }

    @Test
    void reportPrintsGroupedHeadersInOneFileOrInBatches() throws Exception {
        // Without the property the whole report goes into one preview.
        List<String> single = previews(print("demo_report"));
        assertEquals(1, single.size(), single.toString());
        String text = PdfExportTest.pdfText(single.get(0).replaceAll(".*src=(.*)}", "$1"));
        // The group header "Trade" and column "Customer" must appear together with the data rows.
        for (String expected : new String[] {"Bill report", "Trade", "Customer", "SO-001", "SO-004", "Initech"}) {
            assertTrue(text.contains(expected), expected + " in " + text);
        }
        // With batch size 3 the same report gives two previews, and the split falls between SO-003
        // and SO-004.
        System.setProperty("print.reportbatchsize", "3");
        try {
            List<String> batches = previews(print("demo_report"));
            assertEquals(2, batches.size(), batches.toString());
            // Both files hang on the task id of the first preview and are read from its attachment
            // list.
            String taskId = batches.get(0).replaceAll(".*taskId=(\\d+).*", "$1");
            List<PrtTaskResult.Attach> files = PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach();
            String first = PdfExportTest.pdfText(files.get(0).getFilePath());
            String second = PdfExportTest.pdfText(files.get(1).getFilePath());
            assertTrue(first.contains("SO-003") && !first.contains("SO-004"), first);
            assertTrue(second.contains("SO-004") && !second.contains("SO-001"), second);
        } finally {
            System.clearProperty("print.reportbatchsize");
        }
    }

    @Test
    void batchTopUpSkipsRowsWithoutSelection() {
        // 50000 empty rows make a long walk between selected rows visible as many reads.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int i = 0; i < 50000; i++) {
            rows.add(new DynamicObject(null));
        }
        // A one-element array lets the anonymous model count reads, because a local int could not
        // be changed from inside it.
        int[] reads = {0};
        AbstractReportListModel model = new AbstractReportListModel() {
            @Override
            public DynamicObjectCollection getRowData(int start, int length) {
                reads[0]++;
                return super.getRowData(start, length);
            }
        };
        model.setRows(rows);
        System.setProperty("print.reportbatchsize", "3");
        try {
            // Rows 1, 2 and 50000 are selected; three rows in at most three getRowData calls means
            // the rows in between are not paged through.
            ReportListBatchVisitor visitor = new ReportListBatchVisitor(model, new ArrayList<>(List.of(1, 2, 50000)));
            assertEquals(3, visitor.getData().size());
            assertTrue(reads[0] <= 3, reads[0] + " reads");
        } finally {
            System.clearProperty("print.reportbatchsize");
        }
    }

    @Test
    void reportWithoutRowsGivesMessage() throws Exception {
        List<String> done = print("demo_report_empty");
        // The empty report must give the no-data message telling the user to run the query first.
        assertTrue(done.contains("[demo_report_empty] message: 没有可以引出的数据，请先查询后再导出"), done.toString());
    }
}
