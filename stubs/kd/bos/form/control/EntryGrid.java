// Stand-in for the platform (absent here): the grid of an entry; the user selects rows (0-based).
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The user selects these rows. */
    public void selectRows(int... rows) {
        this.selectRows = rows;
    }
}
