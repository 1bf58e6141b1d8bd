// Stand-in for the platform (absent here): dispatched jobs become tasks kept in memory by task id, run when the host's scheduler runs.
package kd.bos.servicehelper.schedule;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Deque<TaskInfo> PENDING = new ArrayDeque<>();

    /** Registers a running task for the job and queues it for the scheduler; returns the task id. */
    public static String dispatch(JobInfo jobInfo) {
        String taskId = String.valueOf(DB.genLongId("t_sch_task"));
        TaskInfo task = new TaskInfo(taskId, jobInfo);
        TASKS.put(taskId, task);
        task.setStatus("RUNNING");
        PENDING.add(task);
        return taskId;
    }

    /** The host's scheduler: runs each queued job's task class on its params to the end. */
    public static void runPending() {
        for (TaskInfo task; (task = PENDING.poll()) != null;) {
            run(task, task.getJobInfo());
        }
    }

    private static void run(TaskInfo task, JobInfo jobInfo) {
        try {
            Task job = (Task) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            job.execute(task, jobInfo.getParams());
            task.setStatus("COMPLETED");
        } catch (Exception e) {
            task.setStatus("FAILED");
            task.setFailureReason(String.valueOf(e.getMessage()));
            task.setData(JSON.toJSONString(Map.of("success", "false", "error", String.valueOf(e.getMessage()))));
        }
    }

    /** The task, or null when no task has the id. */
    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }
}
