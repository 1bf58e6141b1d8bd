// Stand-in for the platform (absent here): the events a view raises on its plugins.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;

/**
 * Declares fewer events than the platform's interface, which also has beforeDoOperation and
 * afterDoOperation.
 */
public interface IFormPlugin {

    void setView(IFormView view);

    void initialize();

    void registerListener(EventObject e);

    void afterCreateNewData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void onGetControl(OnGetControlArgs e);

    void propertyChanged(PropertyChangedArgs e);

    void beforeClosed(BeforeClosedEvent e);

    void closedCallBack(ClosedCallBackEvent e);
}
