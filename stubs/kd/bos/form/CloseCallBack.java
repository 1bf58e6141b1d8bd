// Stand-in for the platform (absent here): whom to tell, under which action id, when a shown form closes.
package kd.bos.form;

public class CloseCallBack {

    private final Object plugin;
    private final String className;
    private final String actionId;

    /** The plugin (or other object) whose closedCallBack receives the return data. */
    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin.getClass().getName();
        this.actionId = actionId;
    }

    /** A class, created when the form closes, receives the return data. */
    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
