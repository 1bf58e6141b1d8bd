// Stand-in for the platform (absent here): follows a task moved to the background until it ends.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {

    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    /** Keeps the task in the task centre while it runs; an unknown task is dropped from it. */
    @Override
    public void run() {
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (taskInfo == null) {
            TaskClientProxy.delTask(null, taskId);
        } else if (!TaskClientProxy.isExistTask(taskId)) {
            TaskClientProxy.addTask(null, jobFormInfo, taskInfo);
        }
    }
}
