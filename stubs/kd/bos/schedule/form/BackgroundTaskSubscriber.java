// Stand-in for the platform (absent here): checks a task moved to the background; drops it from the task centre when unknown.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {

    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
        this.taskId = taskId;
    }

    /** A task the schedule service does not know is dropped from the task centre. */
    @Override
    public void run() {
        if (ScheduleServiceHelper.queryTask(taskId) == null) {
            TaskClientProxy.delTask(null, taskId);
        }
    }
}
