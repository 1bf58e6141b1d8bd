// Stand-in for the platform (absent here): a progress bar; while started, each tick asks the listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** One poll of the browser: does nothing when stopped; returns the progress the listeners set. */
    public int tick() {
        if (!started) {
            return percent;
        }
        ProgressEvent e = new ProgressEvent(this, percent);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(e);
        }
        percent = e.getProgress();
        return percent;
    }
}
