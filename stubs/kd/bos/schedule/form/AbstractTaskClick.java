// Stand-in for the platform (absent here): base of task-centre click handlers (task, its job, pages).
package kd.bos.schedule.form;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTaskClick {

    private IFormView mainView;
    private String taskId;
    private JobFormInfo jobFormInfo;

    /** Takes the clicked task; its job is the one the task centre holds. */
    public void click(ClickEventArgs e) {
        this.mainView = e.getMainView();
        this.taskId = e.getTaskId();
        this.jobFormInfo = TaskClientProxy.getJobFormInfo(taskId);
    }

    public IFormView getMainView() {
        return mainView;
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    /** The page that started the task, while it is still open. */
    public IFormView getParentView() {
        if (jobFormInfo == null || StringUtils.isBlank(jobFormInfo.getParentPageId())) {
            return null;
        }
        return SessionManager.getCurrent().getViewNoPlugin(jobFormInfo.getParentPageId());
    }

    public boolean isExistProgressForm() {
        String pageId = TaskClientProxy.getProgressPageId(taskId);
        return StringUtils.isNotBlank(pageId) && SessionManager.getCurrent().getViewNoPlugin(pageId) != null;
    }

    public void setProgressPageId(String pageId) {
        TaskClientProxy.setProgressPageId(taskId, pageId);
    }
}
