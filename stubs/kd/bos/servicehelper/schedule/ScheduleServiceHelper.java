// Stand-in for the platform (absent here): dispatched jobs become tasks kept in memory by task id, run at once.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    /** Registers a task for the job, runs the job's task class on its params to the end, and returns the task id. */
    public static String dispatch(JobInfo jobInfo) {
        String taskId = String.valueOf(DB.genLongId("t_sch_task"));
        TaskInfo task = new TaskInfo(taskId, jobInfo);
        TASKS.put(taskId, task);
        task.setStatus("RUNNING");
        try {
            Task job = (Task) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            job.execute(task, jobInfo.getParams());
            task.setStatus("COMPLETED");
        } catch (Exception e) {
            task.setStatus("FAILED");
            task.setFailureReason(String.valueOf(e.getMessage()));
            task.setData(JSON.toJSONString(Map.of("success", "false", "error", String.valueOf(e.getMessage()))));
        }
        return taskId;
    }

    /** The task, or null when no task has the id. */
    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }
}
