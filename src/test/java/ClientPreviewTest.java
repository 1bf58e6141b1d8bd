/*
 * Runs scripted client-preview sessions through PrintPreviewTest.run and checks the returned event
 * lines, each of the form "[form] kind: detail", plus the user setting saved afterwards. The first
 * test takes the whole path: the licence tip on the bill, then preview pages, settings save and
 * print. The second test sends bad input: printing with no printer chosen, a copy count above 100
 * and an empty copy count. It then ends on a click of the preview image.
 */
import java.util.List;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The operation is refused by the licence; the client preview form pages, saves and prints. */
class ClientPreviewTest {

    /**
     * The licence tip on ClientPreview does not stop the run, because the later steps still reach
     * the bos_clientpreview form.
     */
    @Test
    void formPagesSavesAndPrints() throws Exception {
        List<String> done = PrintPreviewTest.run("[['open','bill','demo_bill',1],['op','ClientPreview'],"
            + "['clientPreview','tpl_std',1,3],['click','next_vt'],['set','printer',501],['set','copynum',2],"
            + "['click','savesettings'],['click','clientprint']]");
        assertTrue(done.contains("[demo_bill] tip: 没有云打印的许可，无法使用此功能，请联系管理员。"), done.toString());
        // The page label moves from 1/2 to 2/2 after the next_vt click, so this preview has two
        // pages.
        assertTrue(done.contains("[bos_clientpreview] pagenum_lb: 1/2") && done.contains("[bos_clientpreview] pagenum_lb: 2/2"),
            done.toString());
        // The key is the entity id plus "_printsetting", the same key
        // TplMatcherContext.getPrintSetting reads, so the saved printer becomes the default for
        // later matches.
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), "demo_bill_printsetting");
        assertTrue(setting.contains("\"copyNum\":2") && setting.contains("\"printerid\":501"), setting);
        assertTrue(done.contains("[demo_bill] success: 打印请求发送成功。"), done.toString());
        // The last event must be the preview form closing, so a successful print also closes the
        // form.
        assertEquals("[bos_clientpreview] close", done.get(done.size() - 1));
    }

    @Test
    void copiesOutOfRangeAndNoPrinterAreRefused() throws Exception {
        // The first clientprint comes before any printer is set, which is what produces the
        // choose-printer tip.
        List<String> done = PrintPreviewTest.run("[['open','bill','demo_bill',1],['clientPreview','tpl_std',1],"
            + "['click','clientprint'],['set','printer',501],['set','copynum',101],['click','savesettings'],"
            + "['set','copynum',null],['click','savesettings'],['click','imageap']]");
        assertTrue(done.contains("[bos_clientpreview] tip: 请选择打印机。"), done.toString());
        // 101 copies is one above the range [1,100] named in the tip; the test also expects a save
        // success among the two saves.
        assertTrue(done.contains("[bos_clientpreview] tip: 份数超出最大范围[1,100]。"), done.toString());
        assertTrue(done.contains("[bos_clientpreview] success: 保存成功。"), done.toString());
        assertTrue(done.get(done.size() - 1).contains("previewImages"), done.toString());
    }
}
