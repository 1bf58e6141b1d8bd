// Stand-in for the platform (absent here): the user's task centre; tasks and their progress pages by task id.
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public class TaskClientProxy {

    private static final Map<String, JobFormInfo> TASKS = Collections.synchronizedMap(new LinkedHashMap<>());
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

    /** The user clicks the newest task of the task centre: its job's click class handles it. */
    public static void clickNewest(IFormView mainView) {
        List<String> ids = new ArrayList<>(TASKS.keySet());
        if (ids.isEmpty()) {
            throw new IllegalStateException("the task centre is empty");
        }
        String taskId = ids.get(ids.size() - 1);
        AbstractTaskClick click;
        try {
            click = (AbstractTaskClick) Class.forName(TASKS.get(taskId).getClickClassName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the click handler of task " + taskId, e);
        }
        click.click(new ClickEventArgs(mainView, taskId));
    }

    static JobFormInfo getJobFormInfo(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    static String getProgressPageId(String taskId) {
        return taskId == null ? null : PROGRESS_PAGES.get(taskId);
    }
}
