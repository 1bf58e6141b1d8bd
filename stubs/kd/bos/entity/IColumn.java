// Stand-in for the platform (absent here): a grid column that reads its cell value from a row.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public interface IColumn extends IBaseColumn {

    String getFieldKey();

    Object getValue(DynamicObject rowData, NumberFormatProvider numberFormatProvider);
}
