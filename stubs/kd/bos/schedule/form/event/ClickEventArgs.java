// Stand-in for the platform (absent here): a click on a task in the task centre of the main view.
package kd.bos.schedule.form.event;

import kd.bos.form.IFormView;

public class ClickEventArgs {

    private final IFormView mainView;
    private final String taskId;

    public ClickEventArgs(IFormView mainView, String taskId) {
        this.mainView = mainView;
        this.taskId = taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public String getTaskId() {
        return taskId;
    }
}
