/*
 * Covers three print paths: the licence refusal on a list, ESC/POS printing from a mobile bill,
 * and the answer to the missing-printer confirm. The mobile test stores a user setting with
 * printmodel "1" and an ESC printer, then prints twice, first without and then with the
 * AllowBlueMobilePrint option. The last test skips the operation and calls printerSettingTips
 * directly, then answers its confirm.
 */
import com.alibaba.fastjson.JSON;
import java.util.List;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.mvc.SessionManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Cloud print is refused by the licence; a mobile bill prints over Bluetooth as ESC/POS. */
class CloudPrintTest {

    @Test
    void licenceRefusesCloudPrint() throws Exception {
        List<String> done = PrintPreviewTest.run("[['open','list','demo_bill'],['select',1],['op','print']]");
        assertTrue(done.contains("[bos_list] tip: 没有云打印的许可，无法使用此功能，请联系管理员。"), done.toString());
    }

    @Test
    void mobileBillPrintsOverBluetooth() throws Exception {
        List<String> done = PrintPreviewTest.run("[['open','mobilebill','demo_bill',1],"
            + "['setting','demo_bill_printsetting',{'printmodel':'1','escprinter':'BT-58'}],['op','print'],"
            + "['op','print',{'AllowBlueMobilePrint':true}]]");
        // The first print, run without AllowBlueMobilePrint, only gives the tip asking for cloud
        // print in the print settings.
        assertTrue(done.contains("[demo_bill] tip: 请在“打印设置”中选择“云打印”方式，并添加打印机。"), done.toString());
        // The last event is the result of the second print; its files must name the bill and the
        // Bluetooth printer.
        String result = done.get(done.size() - 1);
        String files = PrintPreviewTest.files(result);
        assertTrue(files.contains("SO-001") && files.contains("printer: BT-58"), files);
    }

    /** Behind the licence check: with no default printer, Yes on the tip opens the print settings. */
    @Test
    void printerSettingTipsYesOpensPrintSettings() throws Exception {
        // Start is stepped by hand here, so the static call can run between opening the list and
        // answering the confirm.
        Start start = new Start();
        start.load(PdfExportTest.data());
        start.step(JSON.parseArray("['open','list','demo_bill']"));
        PrintOperationHelper.printerSettingTips(SessionManager.getCurrent().getViews().get(0));
        List<String> done = start.step(JSON.parseArray("['confirm','Yes']"));
        // Yes reaches PrintConfirmCallBackListener, whose printsetting operation opens
        // bos_printsetting for demo_bill.
        assertTrue(done.contains("[bos_list] showForm bos_printsetting {formid=demo_bill}"), done.toString());
    }
}
