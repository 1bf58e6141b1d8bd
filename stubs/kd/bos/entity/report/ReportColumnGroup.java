// Stand-in for the platform (absent here): a report column group holding child columns and groups.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {

    private String fieldKey;
    private String textAlign = "";
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public ReportColumnGroup() {
    }

    public ReportColumnGroup(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign == null ? "" : textAlign;
    }

    /** The live list of children. */
    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
