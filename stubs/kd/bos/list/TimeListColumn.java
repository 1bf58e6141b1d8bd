// Stand-in for the platform (absent here): a list column of a time of day field.
package kd.bos.list;

public class TimeListColumn extends ListColumn {

    public TimeListColumn() {
    }

    public TimeListColumn(String listFieldKey, String caption, String width) {
        super(listFieldKey, caption, width);
    }
}
