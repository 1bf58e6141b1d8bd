/*
 * Calls template matching and print conditions on the orders of the sample data, through "match"
 * steps of Start and, in one test, through TplMatcherUtil directly. Each match step records one
 * line with the level, each template's bills and the unmatched bills, so the tests compare whole
 * output lists. The direct test resolves the list view left last in the session, runs the matcher,
 * resets it and runs it again.
 */
import java.util.List;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.print.matchtpl.TplMatcherParam;
import kd.bos.print.matchtpl.TplMatcherUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Template matching and print conditions for callers, on the orders of the sample data. */
class TemplateMatchTest {

    /**
     * A shared prefix ending in a comma that opens the demo_order list and selects bills 1, 2 and
     * 3.
     */
    private static final String ORDERS = "[\"open\",\"list\",\"demo_order\"],[\"select\",1,2,3],";

    @Test
    void matcherGivesTemplatesPerBillAndLevel() throws Exception {
        List<String> done = PrintPreviewTest.run("[" + ORDERS
            + "[\"match\",\"runMatcher\"],[\"match\",\"buildMatcherResultByDefault\"]]");
        // Only match steps produce output here, so the whole list is two lines: runMatcher leaves
        // bill 3 unmatched at level 1, while buildMatcherResultByDefault puts all three on
        // tpl_order at level 4.
        assertEquals(List.of("runMatcher: level 1, tpl_big(B)=[1], tpl_key(B)=[2], unmatched [3]",
            "buildMatcherResultByDefault: level 4, tpl_order(B)=[1, 2, 3], unmatched []"), done);
        done = PrintPreviewTest.run("[" + ORDERS + "[\"setting\",\"demo_order_printsetting\",{\"templateid\":\"tpl_order\"}],"
            + "[\"match\",\"runMatcher\"]]");
        // With tpl_order saved in demo_order_printsetting, runMatcher reports level 2 with all
        // three bills on that template.
        assertEquals(List.of("runMatcher: level 2, tpl_order(B)=[1, 2, 3], unmatched []"), done);
    }

    @Test
    void resetMatcherReportsUnauditedBillsAgain() throws Exception {
        PrintPreviewTest.auditedBillsSelected();
        TplMatcherUtil matcher = new TplMatcherUtil(new TplMatcherParam());
        matcher.getParam().setOption(OperateOption.create());
        List<IFormView> views = SessionManager.getCurrent().getViews();
        // auditedBillsSelected leaves the list view as the last view of the current session, so
        // the matcher works on its selected bills 1 and 3.
        matcher.resolveView(views.get(views.size() - 1));
        String first = matcher.runTplMatcher().getErrorMsg().toString();
        assertTrue(first.contains("SO-003"), first);
        matcher.reset();
        // After reset a second run reports the same error naming SO-003, so the first run leaves
        // no state behind that hides the unaudited bill.
        assertEquals(first, matcher.runTplMatcher().getErrorMsg().toString());
    }

    @Test
    void newPrintConditionPrintsOrAsksForTheRest() throws Exception {
        List<String> done = PrintPreviewTest.run("[" + ORDERS + "[\"match\",\"newPrintCondition\",\"printpreview\"],"
            + "[\"select\",1,2],[\"match\",\"newPrintCondition\",\"printpreview\"]]");
        // With bills 1 to 3 selected, the first condition call opens the selector for bill 3
        // alone.
        assertTrue(done.get(0).startsWith("[bos_list] showForm bos_selecttemplate") && done.get(0).contains("pkids=[3],"),
            done.get(0));
        List<String> results = done.stream().filter(l -> l.startsWith("newPrintCondition")).toList();
        // Status 0 while bill 3 has no template, status 1 once only bills 1 and 2 are selected;
        // both list the same matched templates.
        assertEquals(List.of("newPrintCondition: conditions true, status 0, tpl_big=[1], tpl_key=[2]",
            "newPrintCondition: conditions true, status 1, tpl_big=[1], tpl_key=[2]"), results);
    }

    @Test
    void previewTakesTheConditionsTemplate() throws Exception {
        // A bill view of order 2 prints through its condition's template, so the preview files
        // hold tpl_key with PO-002.
        List<String> done = PrintPreviewTest.run("[[\"open\",\"bill\",\"demo_order\",2],[\"op\",\"printpreview\"]]");
        String preview = done.stream().filter(l -> l.contains("showForm bos_printpreview")).findFirst().orElse("");
        String files = PrintPreviewTest.files(preview);
        assertTrue(files.contains("tpl_key") && files.contains("PO-002"), files);
    }
}
