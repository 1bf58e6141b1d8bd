/*
 * Edits a print condition from a print-settings row. The shared steps open the settings from the
 * list, add a row, set filtertype "1" on row 0 and click filtername to open bos_printfilterediter.
 * A valid condition is confirmed with btnok and comes back to the row with its name. A condition
 * on an unknown field gives an error and leaves the editor open.
 */
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** "filtername" opens the condition editor; its "btnok" returns name and condition to the settings row. */
class FilterEditTest {

    /**
     * OPEN ends with a comma, so each test appends its own steps and the closing bracket.
     */
    private static final String OPEN = "[\"open\",\"list\",\"demo_bill\"],[\"op\",\"printsetting\"],"
        + "[\"addRow\",\"adventryentity\"],[\"set\",\"filtertype\",\"1\",0],[\"click\",\"filtername\"],";

    @Test
    void conditionReturnsToTheRow() throws Exception {
        List<String> done = PrintPreviewTest.run("[" + OPEN
            + "[\"filter\",\"filtergridap\",{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\">\",\"value\":[{\"value\":\"100\"}]}]}],"
            + "[\"set\",\"name\",\"Large amount\"],[\"click\",\"btnok\"],[\"show\",\"adventryentity\"]]");
        // Name and condition are null because the row was just added.
        assertTrue(done.contains("[bos_printsetting] showForm bos_printfilterediter {formid=demo_bill, name=null, condition=null}"),
            done.toString());
        assertTrue(done.contains("[bos_printfilterediter] close"), done.toString());
        // The last event comes from the show step and holds the row after the editor returned.
        String row = done.get(done.size() - 1);
        assertTrue(row.contains("filtername=Large amount") && row.contains("\"fieldName\":\"amount\""), row);
    }

    @Test
    void invalidConditionKeepsTheEditorOpen() throws Exception {
        List<String> done = PrintPreviewTest.run("[" + OPEN
            + "[\"filter\",\"filtergridap\",{\"filterRow\":[{\"fieldName\":\"nosuch\",\"compareType\":\"=\",\"value\":[{\"value\":\"1\"}]}]}],"
            + "[\"click\",\"btnok\"]]");
        assertTrue(done.contains("[bos_printfilterediter] error: 过滤条件中的字段“nosuch”不存在。"), done.toString());
        // Because the editor did not close, the row is left unchanged.
        assertFalse(done.contains("[bos_printfilterediter] close"), done.toString());
    }
}
