/*
 * Handles the scheduler's click on a print job. It queries the task; while the task is still
 * running it opens a modal printing-progress form, and once it has ended it reads the JSON result
 * stored on the task and delivers the output. Delivery first offers the print task id to each
 * registered print-service facade, and any of them can take it over by returning false. Otherwise
 * the export type and the attachment count choose between client script printing, direct
 * downloads, a preview tab and a modal result form, shown on the parent view when one can be found
 * or else on the scheduler's main view. After a finished task the client task is deleted, and each
 * click that finds a task ends by calling sendFormAction on the main view with the parent view.
 */
package kd.bos.form.plugin.print;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.facade.FacadeClassType;
import kd.bos.print.api.facade.IPrintServiceFacade;
import kd.bos.print.api.facade.PrtFacadeFactory;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/**
 * Task id, job form info, main view and progress-form bookkeeping all come from the inherited
 * scheduler click base.
 */
public class PrintTaskClick extends AbstractTaskClick {

    private static final Log log = LogFactory.getLog(PrintTaskClick.class);

    @Override
    public IFormView getParentView() {
        // Any Throwable from the base lookup is logged and swallowed, so the click handler keeps
        // running. Without a view from the base lookup, the session lookup by parent page id is used.
        IFormView parentView = null;
        try {
            parentView = super.getParentView();
            if (parentView == null) {
                return this.getViewNoPlugin();
            }
            return parentView;
        } catch (Throwable e) {
            log.error(e);
        }
        // Reached only after a Throwable; the session fallback may still return null, so every
        // caller checks for null.
        return this.getViewNoPlugin();
    }

    /**
     * Looks up the parent page in the current session by the job form info's parent page id,
     * without plugins; it returns null when the job form info is missing or the id is blank.
     */
    private IFormView getViewNoPlugin() {
        IFormView parentView = null;
        if (getJobFormInfo() != null && !StringUtils.isBlank(getJobFormInfo().getParentPageId())) {
            parentView = SessionManager.getCurrent().getViewNoPlugin(getJobFormInfo().getParentPageId());
        }
        return parentView;
    }

    @Override
    public void click(ClickEventArgs e) {
        // After the base handling, a null task ends the click with no delivery, no task deletion
        // and no form action sent.
        super.click(e);
        // 查询任务
        TaskInfo taskInfo = queryTask();
        if (taskInfo == null) {
            return;
        }

        // 任务未结束，弹出进度框
        if (!taskInfo.isTaskEnd()) {
            this.showProgress();
        } else {
            // 任务结束取消任务定时器，下载
            Map<String, Object> data = null;
            if (taskInfo.getData() != null) {
                // Keys read from this map are success, taskId, error and nlocalpreview. Without
                // task data the map stays null, which skips delivery but still deletes the task
                // below.
                data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
            }
            List<String> registerCalss = PrtFacadeFactory.getRegisterClass(FacadeClassType.PRINT_SERVICE);
            // Starts true so that, with no registered facade classes, the built-in delivery runs.
            boolean isNotLast = true;
            if (data != null && this.getParentView() != null){
                // The parent's own main view is used later to choose between opening URLs directly
                // and opening a preview tab.
                IFormView mainView = this.getParentView().getMainView();
                // success is read as a string and parsed case-insensitively; a missing value or
                // anything but true goes to the error branch.
                if (Boolean.parseBoolean((String)data.get("success"))) {
                    Object printTaskId = data.get("taskId");
                    if (printTaskId != null) {
                        //调用注册的参数服务
                        for(String rc:registerCalss){
                            // A facade returning false has taken over delivery and ends the loop;
                            // one that throws is logged and skipped, leaving isNotLast as the
                            // previous facade set it.
                            try{
                                // 获取监听器
                                IPrintServiceFacade printServiceFacade = (IPrintServiceFacade) TypesContainer.getOrRegister(rc).newInstance();
                                Map params = new HashMap();
                                params.put("iFormView",this.getParentView());
                                params.put("result",printTaskId);
                                isNotLast = printServiceFacade.afterDoOperate(params);
                                //没接管，就继续
                                if(isNotLast){
                                    continue;
                                }else{
                                    break;
                                }
                            }catch(Exception exception){
                                log.error(exception);
                            }
                        }
                        // Built-in delivery runs only when no facade took over.
                        if (isNotLast){
                            PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(String.valueOf(printTaskId));
                            // 脚本类型只能走客户端打印
                            if (PrintWork.EXP_TYPE.EXP_SCPT.getCode().equals(taskResult.getExtType())) {
                                // Local preview is on unless nlocalpreview parses as true; a
                                // missing key gives String.valueOf(null), which is the text null,
                                // so preview stays on.
                                Object hideLocalPreview = data.get("nlocalpreview");
                                PrintOperationHelper.clientLocalPrint(this.getParentView(), this.getParentView(), taskResult, !Boolean.parseBoolean(String.valueOf(hideLocalPreview))); // 是否本地预览
                                // excel
                            } else if (PrintWork.EXP_TYPE.EXP_XLS.getCode().equals(taskResult.getExtType())) {
                                List<PrtTaskResult.Attach> xlsAttachList = taskResult.getAttach();
                                // Example: with a threshold of 5, three Excel attachments download
                                // directly, while six open the modal result form, which also
                                // receives expType xls.
                                if (xlsAttachList.size() <= PrintParamUtils.getResultPageThreshold()) {
                                    PrintOperationHelper.download(this.getParentView(), printTaskId, xlsAttachList);
                                } else {
                                    FormShowParameter xlsPara = new FormShowParameter();
                                    xlsPara.setFormId("bos_print_resultview");
                                    xlsPara.setCaption(ResManager.loadKDString("打印结果", "PrintDataProgressFormPlugin_0", "bos-noteprint", new Object[0]));
                                    xlsPara.getOpenStyle().setShowType(ShowType.Modal);
                                    xlsPara.setCustomParam("taskId", printTaskId);
                                    xlsPara.setCustomParam("expType", "xls");
                                    this.getParentView().showForm(xlsPara);
                                }
                                // 其他类型
                            } else {
                                List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
                                if (attachList.size() <= PrintParamUtils.getResultPageThreshold()) {
                                    for (PrtTaskResult.Attach attach : attachList) {
                                        String attachId = attach.getAttachId();
                                        String downloadUrl = "api/print/download.do?taskId=%s&attachId=%s";
                                        // One URL per attachment, e.g. task 42 and attachment a1
                                        // give api/print/download.do?taskId=42&attachId=a1.
                                        downloadUrl = String.format(downloadUrl, printTaskId, attachId);
                                        // Without a main view the URL opens from the parent view.
                                        // Otherwise, if the parent is itself the main page (same
                                        // page id), the URL opens there; else a bos_printpreview
                                        // form in a new main tab gets it through its src
                                        // parameter.
                                        if (mainView == null) {
                                            this.getParentView().openUrl(downloadUrl);
                                        } else {
                                            FormShowParameter para = new FormShowParameter();
                                            para.setFormId("bos_printpreview");
                                            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                            Map<String, String> reservedSpace = new HashMap<>();
                                            reservedSpace.put("reservedSpace", "true");
                                            para.getOpenStyle().setCustParam(reservedSpace);
                                            para.setCustomParam("src", downloadUrl);
                                            if (mainView.getFormShowParameter().getPageId().equals(this.getParentView().getFormShowParameter().getPageId())) {
                                                downloadUrl = String.format(downloadUrl, printTaskId, attachId);
                                                mainView.openUrl(downloadUrl);
                                            } else {
                                                this.getParentView().showForm(para);
                                            }
                                        }
                                    }
                                } else {
                                    // Above the threshold, a single modal bos_print_resultview
                                    // form receives the task id instead of one URL or tab per
                                    // attachment.
                                    FormShowParameter para = new FormShowParameter();
                                    para.setFormId("bos_print_resultview");
                                    para.setCaption(ResManager.loadKDString("打印结果", "PrintDataProgressFormPlugin_0", "bos-noteprint", new Object[0]));
                                    para.getOpenStyle().setShowType(ShowType.Modal);
                                    para.setCustomParam("taskId", printTaskId);
                                    this.getParentView().showForm(para);
                                }
                            }
                        }
                    }
                } else {
                    // The job's error value is formatted into the localized preview-error message
                    // and shown on the parent view.
                    this.getParentView().showErrMessage(String.format(ResManager.loadKDString("打印预览报错：%s。", "PrintTaskClick_0", "bos-noteprint", new Object[0]), data.get("error")),"");
                }

            } else if (data != null && Boolean.parseBoolean((String)data.get("success"))) {
                // Reached when no parent view is found but the job succeeded; delivery then needs
                // both a task id and the scheduler's main view.
                IFormView mainView = this.getMainView();
                Object printTaskId = data.get("taskId");
                if (printTaskId != null &&  mainView != null) {
                    //调用注册的参数服务
                    for(String rc:registerCalss){
                        try{
                            // 获取监听器
                            IPrintServiceFacade printServiceFacade = (IPrintServiceFacade) TypesContainer.getOrRegister(rc).newInstance();
                            Map params = new HashMap();
                            params.put("iFormView",mainView);
                            params.put("result",printTaskId);
                            isNotLast = printServiceFacade.afterDoOperate(params);
                            //没接管，就继续
                            if(isNotLast){
                                continue;
                            }else{
                                break;
                            }
                        }catch(Exception exception){
                            log.error(exception);
                        }
                    }
                    if (isNotLast){
                        PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(String.valueOf(printTaskId));
                         // 脚本类型只能走客户端打印
                        if (PrintWork.EXP_TYPE.EXP_SCPT.getCode().equals(taskResult.getExtType())) {
                            Object hideLocalPreview = data.get("nlocalpreview");
                            // The first argument falls back to the main view when there is no
                            // parent view; the second is passed as is and may be null.
                            PrintOperationHelper.clientLocalPrint((this.getParentView() == null) ? mainView : this.getParentView(),
                                this.getParentView(), taskResult, !Boolean.parseBoolean(String.valueOf(hideLocalPreview))); // 是否本地预览
                        } else {
                            // This fallback has no Excel case: every non-script type, Excel
                            // included, opens each attachment URL on the main view, or the modal
                            // result form above the threshold.
                            List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
                            if (attachList.size() <= PrintParamUtils.getResultPageThreshold()) {
                                for (PrtTaskResult.Attach attach : attachList) {
                                    String attachId = attach.getAttachId();
                                    String downloadUrl = "api/print/download.do?taskId=%s&attachId=%s";
                                    downloadUrl = String.format(downloadUrl, printTaskId, attachId);
                                    mainView.openUrl(downloadUrl);
                                }
                            } else {
                                FormShowParameter para = new FormShowParameter();
                                para.setFormId("bos_print_resultview");
                                para.setCaption(ResManager.loadKDString("打印结果", "PrintDataProgressFormPlugin_0", "bos-noteprint", new Object[0]));
                                para.getOpenStyle().setShowType(ShowType.Modal);
                                para.setCustomParam("taskId", printTaskId);
                                mainView.showForm(para);
                            }
                        }
                    }
                }
            }
            // Runs for every ended task, whether or not data, a view or a successful result was
            // found.
            TaskClientProxy.delTask(this.getMainView(), this.getTaskId());
        }
        // 发送消息
        IFormView view = this.getParentView();
        if (view != null && this.getMainView() != null) {
            this.getMainView().sendFormAction(view);
        }
    }

    /**
     * Returns early while the base class reports a progress form as already open, so repeated
     * clicks do not stack progress forms.
     */
    private void showProgress() {
        if (this.isExistProgressForm()) {
            return;
        }
        IFormView view = this.getParentView();
        JobFormInfo jobFormInfo = this.getJobFormInfo();
        if (view != null && jobFormInfo != null) {
            // The client task is deleted before the modal opens; the progress form gets the job's
            // own params plus the serialized job info and the task id as custom params.
            TaskClientProxy.delTask(this.getMainView(), this.getTaskId());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_printing");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setShowTitle(false);
            showParameter.getCustomParams().putAll(jobFormInfo.getParams());
            showParameter.getCustomParams().put("print_jobforminfo", SerializationUtils.toJsonString(jobFormInfo));
            showParameter.getCustomParams().put("print_taskid", this.getTaskId());
            view.showForm(showParameter);
            // The page id is read after showForm and recorded with setProgressPageId.
            this.setProgressPageId(showParameter.getPageId());
        } else {
            // With the launching view or job info gone, the user is told on the main view that the
            // progress form cannot be reopened.
            this.getMainView().showMessage(ResManager.loadKDString("启动任务的界面已关闭，无法再打开进度界面。", "PrintTaskClick_1", "bos-noteprint", new Object[0]));
        }
    }
}
