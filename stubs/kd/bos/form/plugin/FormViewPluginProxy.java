// Stand-in for the platform (absent here): the plugins of a view, in the order they were added.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    public void addPlugIn(IFormPlugin plugIn) {
        plugIns.add(plugIn);
    }
}
