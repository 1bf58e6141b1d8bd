// Stand-in for the platform (absent here): the contract of a grid exporter (both export forms are optional).
package kd.bos.export;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.print.PaperSetting;

public interface IExporter<T> {

    default String export(List<T> columns, DynamicObjectCollection rowDatas, NumberFormatProvider numberFormatProvider,
                          PaperSetting pSetting, Map<String, Object> columnSetting, List<T> rawColumns) {
        return export(columns, rowDatas, numberFormatProvider, pSetting, columnSetting, rawColumns, new HashMap<>(0));
    }

    default String export(List<T> columns, DynamicObjectCollection rowDatas, NumberFormatProvider numberFormatProvider,
                          PaperSetting pSetting, Map<String, Object> columnSetting, List<T> rawColumns,
                          Map<String, Object> customParams) {
        throw new UnsupportedOperationException(getClass().getName() + " does not export grid rows");
    }
}
