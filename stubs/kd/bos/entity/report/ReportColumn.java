// Stand-in for the platform (absent here): a report grid column reading and formatting one field of a row.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.IColumn;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TimeProp;

public class ReportColumn extends AbstractReportColumn implements IColumn {

    private String fieldKey;
    private boolean hide;
    private LocaleString width;
    private ColumnStyle style;
    private IDataEntityProperty fieldProperty;
    private boolean needFormat = true;

    public ReportColumn() {
    }

    public ReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** Decimal columns are shown with the largest number of decimal places found in the rows. */
    public static NumberFormatProvider initNumberFormatProvider(DynamicObjectCollection data, List<ReportColumn> cols) {
        NumberFormatProvider provider = new NumberFormatProvider();
        for (ReportColumn col : cols) {
            if (!(col.getFieldProperty() instanceof DecimalProp) && !(col instanceof DecimalReportColumn)) {
                continue;
            }
            int scale = 0;
            for (DynamicObject row : data) {
                Object value = row.get(col.getFieldKey());
                if (value instanceof Number) {
                    scale = Math.max(scale, new BigDecimal(value.toString()).scale());
                }
            }
            provider.setScale(col.getFieldKey(), scale);
        }
        return provider;
    }

    @Override
    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public ColumnStyle getStyle() {
        return style;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    public IDataEntityProperty getFieldProperty() {
        return fieldProperty;
    }

    public void setFieldProperty(IDataEntityProperty fieldProperty) {
        this.fieldProperty = fieldProperty;
    }

    public boolean isNeedFormat() {
        return needFormat;
    }

    public void setNeedFormat(boolean needFormat) {
        this.needFormat = needFormat;
    }

    /** Numbers give {raw, formatted text}, dates and times {formatted text}, references their name. */
    @Override
    public Object getValue(DynamicObject rowData, NumberFormatProvider numberFormatProvider) {
        Object value = rowData.get(fieldKey);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.containsProperty("name") ? ref.get("name") : ref.getPkValue();
        }
        boolean numberField = fieldProperty instanceof DecimalProp || fieldProperty instanceof IntegerProp
                || fieldProperty instanceof BigIntProp || this instanceof DecimalReportColumn;
        if (numberField && value instanceof Number) {
            return new Object[]{value, formatNumber(new BigDecimal(value.toString()), numberFormatProvider)};
        }
        if (fieldProperty instanceof TimeProp && value instanceof Number) {
            int seconds = ((Number) value).intValue();
            return new Object[]{String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)};
        }
        if (fieldProperty instanceof DateTimeProp && value instanceof Date) {
            return new Object[]{new SimpleDateFormat(datePattern()).format((Date) value)};
        }
        return value;
    }

    private String formatNumber(BigDecimal number, NumberFormatProvider provider) {
        FormatObject format = getUserFormat();
        if (number.signum() == 0 && format != null && format.getNumberFormat() != null
                && !format.getNumberFormat().isShowZero()) {
            return "";
        }
        int scale = provider == null ? -1 : provider.getScale(fieldKey);
        if (scale < 0) {
            scale = Math.max(number.scale(), 0);
        }
        DecimalFormat df = new DecimalFormat(scale > 0 ? "#,##0." + "0".repeat(scale) : "#,##0");
        return df.format(number.setScale(scale, RoundingMode.HALF_UP));
    }

    private String datePattern() {
        FormatObject format = getUserFormat();
        String date = format != null && format.getDateFormat() != null ? format.getDateFormat().getDateFormat() : "yyyy-MM-dd";
        if (fieldProperty instanceof DateProp) {
            return date;
        }
        String time = format != null && format.getTimeFormat() != null ? format.getTimeFormat().getTimeFormat() : "HH:mm:ss";
        return date + " " + time;
    }
}
