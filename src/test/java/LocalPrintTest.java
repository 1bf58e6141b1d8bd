/*
 * The op step makes the list call lspInstall to ask for the local client's version, and the client
 * step answers it as installed or not. When installed, the print task goes to the client's print
 * address with one entry per selected bill. When missing, the user gets a confirm, and Yes opens
 * an install link.
 */
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Local print asks the browser for the local client, then hands it the print task. */
class LocalPrintTest {

    @Test
    void installedClientGetsThePrintTask() throws Exception {
        List<String> done = PrintPreviewTest.run("[['open','list','demo_bill'],['select',1,2],['op','LocalPrint'],"
            + "['client',true,{'version':'2.1.0'}]]");
        assertTrue(done.contains("[bos_list] clientMethod: lspInstall {url=http://127.0.0.1:8089/version}"), done.toString());
        // An empty string when no post was sent lets the next assert fail with the full event
        // list.
        String post = done.stream().filter(l -> l.contains("clientAction: lspPostUrl")).findFirst().orElse("");
        // count=2 matches the two bills selected by the select step.
        assertTrue(post.contains("url=http://127.0.0.1:8089/print") && post.contains("count=2"), done.toString());
        String files = PrintPreviewTest.files(post);
        assertTrue(files.contains("SO-001") && files.contains("SO-002"), files);
    }

    @Test
    void missingClientOffersTheInstall() throws Exception {
        List<String> done = PrintPreviewTest.run("[['open','bill','demo_bill',1],['op','LocalPrint'],['client',false],"
            + "['confirm','Yes']]");
        assertTrue(done.stream().anyMatch(l -> l.startsWith("[demo_bill] confirm: 当前打印方式为本地打印")), done.toString());
        assertTrue(done.stream().anyMatch(l -> l.startsWith("[demo_bill] openUrl: ")), done.toString());
    }
}
