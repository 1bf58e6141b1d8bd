// Stand-in for the platform (absent here): a bill list view on the PC client.
package kd.bos.mvc.list;

import kd.bos.list.ListShowParameter;

public class ListView extends AbstractListView {

    public ListView(ListShowParameter formShowParameter) {
        super(formShowParameter);
    }
}
