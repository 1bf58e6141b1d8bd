// Stand-in for the platform (absent here): rows of a list query, formatted per field key; it computes no totals, the summary results are what the caller adds.
package kd.bos.entity.list;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {

    private final DynamicObjectCollection collection;
    private final List<FormatRowData> formatRowDatas = new ArrayList<>();
    private final List<SummaryResult> summaryResults = new ArrayList<>();

    /** Formats every row for the field keys; each row also gets "<entity>.id" holding its key. */
    public QueryResult(DynamicObjectCollection collection, Collection<String> fieldKeys) {
        this.collection = collection;
        for (DynamicObject row : collection) {
            FormatRowData data = new FormatRowData();
            if (row.getDynamicObjectType() != null) {
                Object pk = row.getPkValue();
                data.put(row.getDynamicObjectType().getName() + ".id", new FormatFieldData(pk, pk));
            }
            for (String key : fieldKeys) {
                Object value = row.get(key);
                data.put(key, format(value));
            }
            formatRowDatas.add(data);
        }
    }

    private static FormatFieldData format(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Object name = ref.containsProperty("name") ? ref.get("name") : null;
            Object pk = ref.getPkValue();
            return new FormatFieldData(pk, name != null ? name.toString() : pk);
        }
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            BigDecimal number = new BigDecimal(value.toString());
            return new FormatFieldData(value, new Object[]{number.stripTrailingZeros().toPlainString(), number});
        }
        if (value instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) value);
            boolean dateOnly = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
            String text = new SimpleDateFormat(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
            return new FormatFieldData(value, new Object[]{text, value});
        }
        return new FormatFieldData(value, value);
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public List<FormatRowData> getFormatRowDatas() {
        return formatRowDatas;
    }

    public List<SummaryResult> getSummaryResults() {
        return summaryResults;
    }
}
