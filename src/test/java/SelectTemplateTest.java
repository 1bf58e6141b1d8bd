/*
 * Checks the template selector bos_selecttemplate, opened by "selecttplprint" or by a preview
 * where bills lack a single matching template. The steps choose a template, and btnconfilm closes
 * the selector and prints. The assertions read the selector's showForm line (pkids, type,
 * isShowPrintType), the preview or download lines that follow, and the files of the resulting
 * print task. lines is the substring filter each test uses on the recorded output.
 */
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Select-template print opens the template selector, which prints with the chosen template. */
class SelectTemplateTest {

    /**
     * Keeps every recorded line that contains part anywhere, so a short part like "close" also
     * matches lines from other forms.
     */
    private static List<String> lines(List<String> done, String part) {
        return done.stream().filter(l -> l.contains(part)).collect(Collectors.toList());
    }

    @Test
    void chosenTemplateIsPreviewedThenExportedToExcel() throws Exception {
        List<String> done = PrintPreviewTest.run("[[\"open\",\"list\",\"demo_bill\"],[\"select\",1,2],"
            + "[\"op\",\"selecttplprint\"],[\"set\",\"selecttemplate\",\"tpl_ret\"],[\"click\",\"btnconfilm\"],"
            + "[\"op\",\"selecttplprint\"],[\"set\",\"filetype\",\"excel\"],[\"click\",\"btnconfilm\"]]");
        List<String> opened = lines(done, "showForm bos_selecttemplate");
        assertEquals(2, opened.size(), done.toString());
        // The first selector gets both selected bills and type selectTpl.
        assertTrue(opened.get(0).contains("pkids=[1, 2]") && opened.get(0).contains("type=selectTpl"), opened.get(0));
        List<String> previews = lines(done, "showForm bos_printpreview");
        assertEquals(1, previews.size(), done.toString());
        String files = PrintPreviewTest.files(previews.get(0));
        assertTrue(files.contains("tpl_ret") && files.contains("SO-001") && files.contains("SO-002"), files);
        // The second run restores the template chosen last and downloads it as a spreadsheet.
        List<String> downloads = lines(done, "[bos_selecttemplate] download: ");
        assertEquals(1, downloads.size(), done.toString());
        // The download is named formid, template key and an index, as in demo_bill_tpl_ret_1.xls.
        assertEquals("demo_bill_tpl_ret_1.xls", XlsPrintTest.names(downloads.get(0)));
        // One close per btnconfilm, since the selector was opened and confirmed twice.
        assertEquals(2, lines(done, "[bos_selecttemplate] close").size(), done.toString());
    }

    @Test
    void billMatchingNoTemplateIsPrintedWithTheChosenOne() throws Exception {
        List<String> done = PrintPreviewTest.run("[[\"open\",\"list\",\"demo_order\"],[\"select\",1,3],"
            + "[\"op\",\"printpreview\",{\"showprogressrowcount\":10}],[\"set\",\"selecttemplate\",\"tpl_order\"],"
            + "[\"click\",\"btnconfilm\"]]");
        String opened = lines(done, "showForm bos_selecttemplate").get(0);
        // Only bill 3 reaches the selector, with type printpreview; bill 1 is printed with the
        // template it matched.
        assertTrue(opened.contains("pkids=[3]") && opened.contains("type=printpreview"), opened);
        List<String> previews = lines(done, "showForm bos_printpreview");
        // Two preview lines, and the task of the first holds PO-001 on tpl_big and PO-003 on the
        // chosen tpl_order.
        assertEquals(2, previews.size(), done.toString());
        String files = PrintPreviewTest.files(previews.get(0));
        assertTrue(files.contains("tpl_big") && files.contains("PO-001"), files);
        assertTrue(files.contains("tpl_order") && files.contains("PO-003"), files);
    }

    @Test
    void billMatchingSeveralTemplatesPrintsAllOfThemWhenChosen() throws Exception {
        // fastjson also parses single-quoted strings, so this step list is read like the
        // double-quoted ones.
        List<String> done = PrintPreviewTest.run("[['open','bill','demo_order',4],['op','printpreview'],"
            + "['set','radiogroupfield','1'],['click','btnconfilm'],['tick']]");
        // For a bill that matches several templates the selector is opened with
        // isShowPrintType=true; choosing radiogroupfield 1 then prints PO-004 with both tpl_big
        // and tpl_key.
        assertTrue(lines(done, "showForm bos_selecttemplate").get(0).contains("isShowPrintType=true"), done.toString());
        String files = PrintPreviewTest.files(lines(done, "showForm bos_printpreview").get(0));
        assertTrue(files.contains("tpl_big") && files.contains("tpl_key") && files.contains("PO-004"), files);
    }

    @Test
    void confirmWithoutTemplateGivesTip() throws Exception {
        List<String> done = PrintPreviewTest.run("[[\"open\",\"list\",\"demo_bill\"],[\"select\",1],"
            + "[\"op\",\"selecttplprint\"],[\"set\",\"selecttemplate\",null],[\"click\",\"btnconfilm\"]]");
        assertTrue(done.contains("[bos_selecttemplate] tip: 请选择模板。"), done.toString());
        // No line at all contains "close", so the selector stays open after the tip.
        assertTrue(lines(done, "close").isEmpty(), done.toString());
    }
}
