// Stand-in for the platform (absent here): a bill list view on a mobile device.
package kd.bos.mvc.list;

import kd.bos.list.IMobileListView;
import kd.bos.list.MobileListShowParameter;

public class MobileListView extends AbstractListView implements IMobileListView {

    public MobileListView(MobileListShowParameter formShowParameter) {
        super(formShowParameter);
    }
}
