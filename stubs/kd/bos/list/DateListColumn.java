// Stand-in for the platform (absent here): a list column of a date field.
package kd.bos.list;

public class DateListColumn extends ListColumn {

    public DateListColumn() {
    }

    public DateListColumn(String listFieldKey, String caption, String width) {
        super(listFieldKey, caption, width);
    }
}
