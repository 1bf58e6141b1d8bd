// Stand-in for the platform (absent here): a list column of a decimal number field.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {

    public DecimalListColumn() {
    }

    public DecimalListColumn(String listFieldKey, String caption, String width) {
        super(listFieldKey, caption, width);
    }
}
