// Stand-in for the platform (absent here): the user's task centre; tasks and their progress pages by task id.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {

    private static final Map<String, JobFormInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        if (taskInfo == null) {
            return;
        }
        TASKS.put(taskInfo.getId(), jobFormInfo == null ? new JobFormInfo(taskInfo.getJobInfo()) : jobFormInfo);
    }

    public static boolean isExistTask(String taskId) {
        return taskId != null && TASKS.containsKey(taskId);
    }

    public static void delTask(IFormView mainView, String taskId) {
        if (taskId != null) {
            TASKS.remove(taskId);
        }
    }

    public static void setProgressPageId(String taskId, String pageId) {
        if (taskId == null) {
            return;
        }
        if (pageId == null || pageId.isEmpty()) {
            PROGRESS_PAGES.remove(taskId);
        } else {
            PROGRESS_PAGES.put(taskId, pageId);
        }
    }

    static JobFormInfo getJobFormInfo(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    static String getProgressPageId(String taskId) {
        return taskId == null ? null : PROGRESS_PAGES.get(taskId);
    }
}
