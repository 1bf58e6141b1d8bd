// Stand-in for the platform (absent here): listens to tab selections.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent e);
}
