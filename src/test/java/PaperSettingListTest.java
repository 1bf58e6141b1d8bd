/*
 * Prints a bill list to PDF from bos_papersetting opened with formid demo_bill, then checks the
 * preview file, the saved paper settings and the form's checks.
 */
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A bill list printed to PDF from the paper settings form. */
class PaperSettingListTest {

    /**
     * Bills 3 and 1 are selected in that order, and the PDF must list SO-003 before SO-001.
     */
    private static final String OPEN = "[[\"open\",\"list\",\"demo_bill\"],[\"select\",3,1],"
        + "[\"form\",\"bos_papersetting\",{\"formid\":\"demo_bill\"}],";

    @Test
    void selectedBillsPrintInSelectionOrderAndSettingsAreSaved() throws Exception {
        // margintop is set to 30 and restore is clicked after it; the saved value is 8.5 and
        // landscape is kept, so restore resets the margin but not the orientation.
        List<String> done = PrintPreviewTest.run(OPEN + "[\"set\",\"orentation\",\"landscape\"],[\"set\",\"margintop\",30],"
            + "[\"click\",\"restore\"],[\"click\",\"btnok\"]]");
        // With no preview line, the AssertionError carries the whole event list.
        String preview = done.stream().filter(l -> l.startsWith("[bos_list] showForm bos_printpreview {src=file:"))
            .findFirst().orElseThrow(() -> new AssertionError(done));
        // The pattern keeps what follows "src=" up to the last closing brace, which is the path of
        // the PDF file.
        String text = PdfExportTest.pdfText(preview.replaceAll(".*src=(.*)}", "$1"));
        assertTrue(text.contains("Bill no") && text.indexOf("SO-003") < text.indexOf("SO-001"), text);
        // Only the selected bills are printed.
        assertFalse(text.contains("SO-002") || text.contains("SO-004"), text);
        assertTrue(done.contains("[bos_papersetting] close"), done.toString());
        // List paper settings are saved under "_listprintsetting", apart from the "_printsetting"
        // key used for bill printing.
        String saved = UserConfigServiceHelper.getSetting(1L, "demo_bill_listprintsetting");
        assertTrue(saved.contains("\"orentation\":\"landscape\"") && saved.contains("\"margintop\":8.5"), saved);
    }

    @Test
    void emptyFontSizeCancelsTheClick() throws Exception {
        List<String> done = PrintPreviewTest.run(OPEN + "[\"set\",\"listfieldfont\",null],[\"click\",\"btnok\"]]");
        assertTrue(done.contains("[bos_papersetting] tip: 请填写列表字体大小。"), done.toString());
        // An empty font size stops the btnok click: there is no preview and no form closes.
        assertFalse(done.stream().anyMatch(l -> l.contains("bos_printpreview") || l.endsWith("close")), done.toString());
        // The settings form is still open, so it can be found among the session views.
        IFormView form = SessionManager.getCurrent().getViews().stream()
            .filter(v -> "bos_papersetting".equals(v.getFormShowParameter().getFormId())).findFirst().orElseThrow();
        // The list font combo offers a single font.
        ComboEdit fonts = form.getControl("listfont");
        assertEquals(List.of("宋体"), fonts.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
    }
}
