// Stand-in for the platform (absent here): the actions queued for a view's browser until sent; each is recorded.
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    private final FormView view;
    private final Map<String, Object> _dctactions = new LinkedHashMap<>();

    ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void addAction(String actionName, Object param) {
        view.record("clientAction: " + actionName + " " + param);
        queue(actionName, param);
    }

    void queue(String actionName, Object param) {
        _dctactions.put(actionName, param);
    }

    /** The queued actions went to the browser. */
    void sent() {
        _dctactions.clear();
    }
}
