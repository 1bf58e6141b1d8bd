// Stand-in for the platform (absent here): the editor of a basedata field; opening its selection list asks the listeners first.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The user opens the selection list: the listeners shape its parameter, which is returned. */
    public ListShowParameter openF7() {
        IDataEntityProperty property = null;
        IDataModel model = getView() == null ? null : getView().getModel();
        if (model != null && model.getDataEntityType() != null) {
            property = model.getDataEntityType().getAllFields().get(getKey());
        }
        if (property == null) {
            property = new DynamicProperty(getKey(), Object.class);
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(listeners)) {
            listener.beforeF7Select(evt);
        }
        return parameter;
    }
}
