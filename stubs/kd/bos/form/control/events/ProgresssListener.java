// Stand-in for the platform (absent here): listens to the ticks of a progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent e);
}
