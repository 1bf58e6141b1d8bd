// Stand-in for the platform (absent here): a job's task class; it runs on the job's parameters and reports on its task.
package kd.bos.schedule.api;

import java.util.Map;

public interface Task {

    /** Runs the job; reports progress (0-100) and the result data (JSON text) on the task. */
    void execute(TaskInfo task, Map<String, Object> params);
}
