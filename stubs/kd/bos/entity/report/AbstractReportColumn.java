// Stand-in for the platform (absent here): a report grid column or column group (caption, user format).
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.format.FormatObject;

public abstract class AbstractReportColumn implements IBaseColumn {

    private LocaleString caption;
    private FormatObject userFormat;
    private boolean hideSingleColumnRow;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    protected FormatObject getUserFormat() {
        return userFormat;
    }

    public void setUserFormat(FormatObject userFormat) {
        this.userFormat = userFormat;
    }

    public boolean isHideSingleColumnRow() {
        return hideSingleColumnRow;
    }

    public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
        this.hideSingleColumnRow = hideSingleColumnRow;
    }
}
