// Stand-in for the platform (absent here): dispatched jobs become tasks kept in memory by task id.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    /** Registers a task for the job (status SCHEDULED) and returns its id. */
    public static String dispatch(JobInfo jobInfo) {
        String taskId = String.valueOf(DB.genLongId("t_sch_task"));
        TASKS.put(taskId, new TaskInfo(taskId, jobInfo));
        return taskId;
    }

    /** The task, or null when no task has the id. */
    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }
}
