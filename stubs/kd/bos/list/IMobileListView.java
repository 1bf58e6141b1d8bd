// Stand-in for the platform (absent here): a list view shown on a mobile device.
package kd.bos.list;

import kd.bos.form.IMobileView;

public interface IMobileListView extends IListView, IMobileView {
}
