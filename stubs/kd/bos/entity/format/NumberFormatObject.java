// Stand-in for the platform (absent here): a user's number format (whether zero is shown).
package kd.bos.entity.format;

public class NumberFormatObject {

    private boolean showZero = true;

    public boolean isShowZero() {
        return showZero;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }
}
