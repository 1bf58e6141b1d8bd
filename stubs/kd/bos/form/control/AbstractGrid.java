// Stand-in for the platform (absent here): a grid of rows; its state holds the selection and paging.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class AbstractGrid extends Container {

    /** Selected rows (1-based) and the current page. */
    public static class GridState {

        private int[] selectedRows = new int[0];
        private int currentPageIndex = 1;
        private int pageRows = 50;

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }
    }
}
