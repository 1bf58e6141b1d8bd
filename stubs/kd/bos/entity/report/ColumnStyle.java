// Stand-in for the platform (absent here): the font size and alignment of a report column.
package kd.bos.entity.report;

public class ColumnStyle {

    private int fontSize = 12;
    private String textAlign = "";

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign == null ? "" : textAlign;
    }
}
