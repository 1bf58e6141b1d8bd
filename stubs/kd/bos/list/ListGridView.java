// Stand-in for the platform (absent here): the grid inside a bill list; its items are the shown columns.
package kd.bos.list;

import kd.bos.form.container.Container;

public class ListGridView extends Container {
}
