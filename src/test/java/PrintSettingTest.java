/*
 * Opens the demo_bill print settings through the operation "printsetting", edits them with set and
 * addRow steps, and saves them with btnok. The first test checks that the form shows the stored
 * default, that btnok closes it and stores the settings under the user's "demo_bill_printsetting"
 * key, and that a later preview prints with the saved per-row template. The second test checks
 * that btnok with an incomplete condition row reports errors and leaves the form open.
 */
import java.util.List;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The operation "printsetting" opens the print settings; "btnok" saves what the preview then uses. */
class PrintSettingTest {

    @Test
    void savedTemplatesAreUsedByThePreview() throws Exception {
        List<String> done = PrintPreviewTest.run("[[\"open\",\"list\",\"demo_bill\"],[\"op\",\"printsetting\"],"
            + "[\"show\",\"defaulttemplate\",\"baseentryentity\"],[\"set\",\"defaulttemplate\",\"tpl_ret\"],"
            + "[\"set\",\"templateid\",\"tpl_old\",1],[\"click\",\"btnok\"],[\"select\",1,2],[\"op\",\"printpreview\"]]");
        assertTrue(done.contains("[bos_list] showForm bos_printsetting {formid=demo_bill}"), done.toString());
        // The form first shows tpl_std as the default template, before the set step changes it to
        // tpl_ret.
        assertTrue(done.contains("[bos_printsetting] defaulttemplate = tpl_std"), done.toString());
        assertTrue(done.contains("[bos_printsetting] close"), done.toString());
        String saved = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), "demo_bill_printsetting");
        // The saved setting is stored for the current user id under formid + "_printsetting" and
        // holds tpl_ret for bill type "12".
        assertTrue(saved.contains("\"templateid\":\"tpl_ret\"") && saved.contains("\"billtypeid\":\"12\""), saved);
        String preview = done.stream().filter(l -> l.contains("showForm bos_printpreview")).findFirst().orElse("");
        String files = PrintPreviewTest.files(preview);
        // SO-002 is printed with tpl_old, the template set on row 1 of the entry, rather than with
        // the default tpl_ret.
        assertTrue(files.contains("tpl_old") && files.contains("SO-002"), files);
    }

    @Test
    void enabledRowWithoutTemplateKeepsTheFormOpen() throws Exception {
        List<String> done = PrintPreviewTest.run("[[\"open\",\"list\",\"demo_bill\"],[\"op\",\"printsetting\"],"
            + "[\"addRow\",\"adventryentity\"],[\"click\",\"btnok\"],"
            + "[\"set\",\"filtertype\",\"1\",0],[\"set\",\"enable\",true,0],[\"click\",\"btnok\"]]");
        // The first btnok fails because the new row has no filter type; after the type is set and
        // the row enabled, the second btnok fails because the row has no template, and the form is
        // never closed.
        assertTrue(done.contains("[bos_printsetting] error: 条件设置类型为空，请选择类型。"), done.toString());
        assertTrue(done.contains("[bos_printsetting] error: 启用条件时，打印模板不能为空。"), done.toString());
        assertFalse(done.contains("[bos_printsetting] close"), done.toString());
    }
}
