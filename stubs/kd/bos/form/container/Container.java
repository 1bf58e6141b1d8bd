// Stand-in for the platform (absent here): a control holding child controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.Image;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /**
     * Only Images show here (their URL is logged); the platform renders every added control.
     */
    public void addControls(List<Control> controls) {
        for (Control control : controls) {
            control.setView(getView());
            items.add(control);
            if (control instanceof Image) {
                show(((Image) control).getUrl());
            }
        }
    }

    public void deleteControls(String... keys) {
        List<String> removed = Arrays.asList(keys);
        items.removeIf(c -> removed.contains(c.getKey()));
    }
}
