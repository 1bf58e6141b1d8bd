// Stand-in for the platform (absent here): queues actions for the browser of a view.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);
}
