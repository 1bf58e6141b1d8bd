// Stand-in for the platform (absent here): the selected rows of a list, in selection order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    /** The distinct bill keys, in selection order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> keys = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            keys.add(row.getPrimaryKeyValue());
        }
        return keys.toArray();
    }
}
