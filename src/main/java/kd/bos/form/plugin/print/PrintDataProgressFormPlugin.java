/*
 * Runs a print job as a realtime scheduler task and shows its progress, then hands the finished
 * result to the print facades and PrintOperationHelper. On the first tick, onProgress dispatches
 * the task; later ticks query its TaskInfo. When the task ends, the result is dispatched by export
 * type and the form closes. The task id, the serialized JobFormInfo and the started and finished
 * flags live in the page cache. A cancel flag lives in the app cache under the key from
 * getCancelKey. beforeClosed decides whether a close may pass or must first be confirmed, and
 * confirmCallBack then stops the print, closes, redispatches or moves the task to the background
 * task center.
 */
package kd.bos.form.plugin.print;

import java.security.SecureRandom;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.print.BosPrintService;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.facade.IPrintServiceFacade;
import kd.bos.print.api.facade.PrtFacadeFactory;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.svc.acl.AclAdapter;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.url.UrlService;

public class PrintDataProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

	/**
	 * The task id and job info keys are first looked up in the form's custom params by getTaskId
	 * and getJobFormInfo, so a caller can open this form for a task that is already dispatched.
	 */
	private static final String CACHEKEY_JOBFORMINFO = "print_jobforminfo";
	private static final String CACHEKEY_TASKID = "print_taskid";
	private static final String CACHEKEY_ISSTART = "isstart";
	private static final String CACHEKEY_ISFINISHED = "isfinished";

	/**
	 * Held only on this plugin instance, not in the page cache; closeForm sets it so that
	 * beforeClosed lets its own close through.
	 */
	private boolean canClose = false;
	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	private static final String PROGRESSBARAP = "progressbarap";
	private static final String CUSTPARAM_ENTITYNAME = "entityname";
	/**
	 * Appended to the task id by getCancelKey. While no task id is known, the key is built from a
	 * null id, so a cancel clicked before dispatch is found again by dispatchTask under that same
	 * key.
	 */
	private static final String PRINT_PREVIEW_IS_CANCEL = "PRINT_PREVIEW_IS_CANCEL";
	/**
	 * Callback ids for the three confirm dialogs: stop a running task, abandon an unstarted one,
	 * or move the task to the background. confirmCallBack treats every other id like
	 * CLOSE_CONFIRMED.
	 */
	private static final String CLOSE_CALLBACK = "CLOSE_START";
	private static final String CLOSE_CALLBACK_UNSTART = "CLOSE_UNSTART";
	private static final String CLOSE_CALLBACK_CONFIRMED = "CLOSE_CONFIRMED";
	private static final String BTNCANCEL = "btncancel";

	private static final Log LOG = LogFactory.getLog(PrintDataProgressFormPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		// Ties the progress bar's ticks to onProgress and both buttons to click.
		ProgressBar progressbar = getControl(PROGRESSBARAP);
		progressbar.addProgressListener(this);
		this.addClickListeners(new String[] { BTNCANCEL, "returntoback" });

	}

	@Override
	public void onProgress(ProgressEvent e) {
		try {
			String taskId = getTaskId();
			boolean start = isStart();
			// The started flag is set before branching, so if the first tick leaves no task id,
			// the next tick takes the stop-and-close branch instead of dispatching again.
			getPageCache().put(CACHEKEY_ISSTART, String.valueOf(true));
			// The local taskId was read before dispatch, so on the first tick the progress is
			// always random in 0–49; for example n = 0.73 gives 36.
			if (!start && StringUtils.isBlank(taskId)) {
				dispatchTask();
				if (StringUtils.isBlank(taskId)) {
					// 任务ID为空时，以50%以内的随机进度显示
					double n = new SecureRandom().nextDouble();
					e.setProgress((int) (50 * n));
				}
				return;
			} else if (start && StringUtils.isBlank(taskId)) {
				stopBar();
				closeForm();
				return;
			}

			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			// 获取任务是否已结束
			if (taskInfo.isTaskEnd()) {
				// An ended task takes two ticks: the first only records finished and shows 99, and
				// the second handles the result.
				boolean isFinished = isFinished();
				setFinished(true);
				if (!isFinished) {
					// 任务结束但未结束打印
					e.setProgress(99);
					return;
				}
				// 获取父页面
				IFormView parentView = this.getParentView();
				// With no result data, the form just finishes and nothing is shown.
				String taskInfoData = taskInfo.getData();
				if (taskInfoData != null) {
					Map<String, Object> data = SerializationUtils.fromJsonString(taskInfoData, Map.class);// 后台打印任务结果数据
					boolean doNext;
					if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
						getView().showErrMessage(taskInfo.getFailureReason(), "");
						stopBar();
						closeForm();
						return;
					}
					Object printTaskId = data.get("taskId");
					doNext = true;
					// Each registered print facade receives the result id; the first one to return
					// false stops the loop, and the form closes without the default handling
					// below.
					Iterator<IPrintServiceFacade> facadeIterator = PrtFacadeFactory.getAllPrtServiceFacades().iterator();

					while (facadeIterator.hasNext()) {
						IPrintServiceFacade prtService = facadeIterator.next();
						Map<String, Object> params = new HashMap(3);
						params.put("iFormView", this.getView());
						params.put("parentView", parentView);
						params.put("result", printTaskId);
						if (!prtService.afterDoOperate(params)) {
							doNext = false;
							break;
						}
					}

					if (!doNext) {
						this.finish();
						return;
					}

					String operateKey = this.getOperateKey();
					// After the facades, the after-print listeners for this operate key can also
					// stop the default handling.
					doNext = PrintOperationHelper.fireAfterDoPrint(this.getView(), parentView, operateKey, data);
					if (!doNext) {
						this.finish();
						return;
					}

					if (StringUtils.isNotBlank(printTaskId)) {
						// 从打印结果集中获取打印结果
						PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(String.valueOf(printTaskId));
						String extType = taskResult.getExtType();
						// The export type of the stored result picks the handling: a local client
						// print, an Excel download or result view, or a preview.
						if (PrintWork.EXP_TYPE.EXP_SCPT.getCode().equals(extType)) {// 本地客户端打印
							Object hideLocalPreview = data.get("nlocalpreview");
							PrintOperationHelper.clientLocalPrint(this.getView(), this.getParentView(), taskResult,
									!Boolean.parseBoolean(String.valueOf(hideLocalPreview)));
						} else if (PrintWork.EXP_TYPE.EXP_XLS.getCode().equals(extType)) {// 导出excel
							List<PrtTaskResult.Attach> xlsAttachList = taskResult.getAttach();
							// Example: with a threshold of 10, 8 attachments download directly,
							// while 12 open the modal result view on the parent page.
							if (xlsAttachList.size() <= PrintParamUtils.getResultPageThreshold()) {// 附件数不超过阈值时直接下载
								PrintOperationHelper.download(this.getView(), printTaskId, xlsAttachList);
							} else {
								FormShowParameter xlsPara = new FormShowParameter();
								xlsPara.setFormId("bos_print_resultview");
								xlsPara.setCaption(ResManager.loadKDString("打印结果", "PrintDataProgressFormPlugin_0",
										"bos-noteprint", new Object[0]));
								xlsPara.getOpenStyle().setShowType(ShowType.Modal);
								xlsPara.setCustomParam("taskId", printTaskId);
								xlsPara.setCustomParam("expType", "xls");
								this.getParentView().showForm(xlsPara);
								// Forwards the parent view's queued actions through this view,
								// since the result view was opened on the parent.
								this.getView().sendFormAction(this.getParentView());
							}
						} else { // 非本地客户端的打印结果
							List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
							String isOpenMobPreview = SystemPropertyUtils.getProptyByTenant("PRT_MOBILE_PREVIEW",
									RequestContext.get().getTenantId());
							// && binds tighter than ||, so the mobile preview is used only for a
							// mobile parent whose tenant property PRT_MOBILE_PREVIEW is blank or
							// true. A mobile parent with the property "false" gets the normal
							// preview.
							if (!(parentView instanceof IMobileView)
									|| StringUtils.isNotBlank(isOpenMobPreview)
											&& !Boolean.parseBoolean(isOpenMobPreview)) {
								PrintOperationHelper.preview(this.getView(), this.getParentView(), printTaskId,
										attachList);
							} else {
								PrintOperationHelper.mobilePreview(this.getView(), this.getParentView(), printTaskId,
										attachList);
							}
						}
					}
					// success is read as a String; a missing key parses as false, so the error
					// text shown is then "null".
					if (!Boolean.parseBoolean((String) data.get("success"))) {
						String msg = String.valueOf(data.get("error"));
						// A msgType of "tip" shows a notification on the parent; any other value
						// shows an error dialog.
						if ("tip".equalsIgnoreCase(String.valueOf(data.get("msgType")))) {
							parentView.showTipNotification(msg);
						} else {
							parentView.showErrMessage(msg, "");
						}

						this.getView().sendFormAction(parentView);
					}
				}
				finish();
			} else {
				// The progress is clamped while the task runs: 100 shows 99, 0 shows 50, and 37
				// stays 37.
				int progress = taskInfo.getProgress();
				// 任务还没结束，进度不超过99，进度条不要停住。
				if (progress >= 100) {
					progress = 99;
				}
				// 进度为0时显示50%
				if (progress == 0) {
					progress = 50;
				}
				e.setProgress(progress);
			}
		} catch (Exception exception) {
			stopBar();
			// The error goes to the parent page fetched without plugins, then the form closes.
			IFormView parentView = this.getView()
					.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
			parentView.showErrMessage(
					String.format(ResManager.loadKDString("报错信息：%s", "PrintDataProgressFormPlugin_1", "bos-noteprint",
							new Object[0]), exception.getMessage()),
					"");
			LOG.error(exception);
			this.getView().sendFormAction(parentView);
			closeForm();
		}

	}

	/**
	 * Besides closing, this clears the cancel flag for this task.
	 */
	private void finish() {
		stopBar();
		closeForm();
		this.getCurrentAppCache().remove(getCancelKey());
	}

	private boolean isFinished() {
		String finished = this.getPageCache().get(CACHEKEY_ISFINISHED);
		if (StringUtils.isBlank(finished)) {
			return false;
		}
		return Boolean.parseBoolean(finished);

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		String isStop = this.getCurrentAppCache().get(getCancelKey(), String.class);
		// 未开始发任务的关闭处理
		if (!isStart()) {
			if (isStop != null && Boolean.parseBoolean(isStop)) {
				// 已点过取消
				String msgDesc = ResManager.loadKDString("您确认要终止打印任务？",
						"PrintDataProgressFormPlugin_2", "bos-noteprint", new Object[0]);
				this.getView().showConfirm(msgDesc, MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(CLOSE_CALLBACK_UNSTART, this));
				e.setCancel(true);
				return;
			} else {
				String msgDesc = ResManager.loadKDString("任务尚未启动，请稍后重试。",
						"PrintDataProgressFormPlugin_12", "bos-noteprint", new Object[0]);
				this.getView().showTipNotification(msgDesc);
				e.setCancel(true);
				return;
			}

		}
		// Set by closeForm, so the plugin's own closes skip the remaining checks.
		if (canClose)
			return;
		// A finished form cannot be closed by the user; the result handling closes it through
		// closeForm.
		if (isFinished()) {
			e.setCancel(true);
			return;
		}
		boolean isLock = false;
		// With a task id, a close after cancel asks whether to stop the print, and any other close
		// asks whether to move the task to the background. Both stop the bar and cancel the close
		// until answered.
		if (StringUtils.isNotBlank(getTaskId())) {
			if (isStop != null && Boolean.parseBoolean(isStop)) {
				// 已点过取消
				String msgDesc = ResManager.loadKDString("您确认要终止打印任务？",
						"PrintDataProgressFormPlugin_2", "bos-noteprint", new Object[0]);
				this.getView().showConfirm(msgDesc, MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(CLOSE_CALLBACK, this));
				stopBar();
				e.setCancel(true);
				return;
			}
			String msgDesc = ResManager.loadKDString("您确认要把打印转为后台执行？",
					"PrintDataProgressFormPlugin_3", "bos-noteprint", new Object[0]);
			this.getView().showConfirm(msgDesc, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(CLOSE_CALLBACK_CONFIRMED, this));
			isLock = true;
		}
		// A started form with no task id falls through here and closes without asking.
		if (isLock) {
			stopBar();
			e.setCancel(true);
		}

	}

	private void closeForm() {
		this.canClose = true;
		// Clears the progress page bound to the task id before closing.
		TaskClientProxy.setProgressPageId(getTaskId(), "");
		this.getView().close();
	}

	private void stopBar() {
		ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
		bar.stop();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The bar always starts; when the form is opened with an existing task id, its current
		// progress is shown at once, capped at 99.
		ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
		bar.start();
		String taskId = getTaskId();
		if (StringUtils.isNotBlank(taskId)) {
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			int progress = taskInfo.getProgress();
			// 进度不超过99，进度条不要停住。
			if (progress >= 100) {
				progress = 99;
			}

			bar.setPercent(progress);
		}

	}

	private String getTaskId() {
		// An id passed in the custom params wins over one stored by dispatchTask.
		if (this.getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_TASKID)) {
			return (String) this.getView().getFormShowParameter().getCustomParam(CACHEKEY_TASKID);
		} else {
			return this.getPageCache().get(CACHEKEY_TASKID);
		}

	}

	private boolean isStart() {
		String taskId = getTaskId();
		String start = this.getPageCache().get(CACHEKEY_ISSTART);
		// A form opened with a task id counts as started even before its first tick.
		if (StringUtils.isBlank(start) && StringUtils.isBlank(taskId)) {
			return false;
		}
		return true;
	}

	private void dispatchTask() {
		String isStop = this.getCurrentAppCache().get(getCancelKey(), String.class);
		// A cancel clicked before dispatch consumes the flag and stores no task id, so the next
		// tick closes the form.
		if (isStop != null && Boolean.parseBoolean(isStop)) {
			// 已点过取消，不再发任务
			this.getCurrentAppCache().remove(getCancelKey());
			return;
		}
		JobFormInfo jobFormInfo = buildJobFormInfo();
		String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
		// A blank id is reported but still stored, which leaves the form started with no task.
		if (StringUtils.isBlank(taskId)) {
			this.getView().showMessage(ResManager.loadKDString("后台任务启动失败，请联系管理员处理。",
					"PrintDataProgressFormPlugin_4", "bos-noteprint", new Object[0]));
		}
		putTaskId(taskId);
		putJobFormInfo(jobFormInfo);

	}

	private void putTaskId(String taskId) {
		this.getPageCache().put(CACHEKEY_TASKID, taskId);
	}

	private JobFormInfo buildJobFormInfo() {
		JobInfo jobInfo = new JobInfo();

		FormShowParameter fs = this.getView().getFormShowParameter();
		Object nameValue = this.getView().getFormShowParameter().getCustomParam("entitynameL");
		// For each language in the localized "Print - %s" template, the entity name in that
		// language is inserted, falling back to the map's localeValue entry.
		if (nameValue instanceof Map<?, ?>) {
			Map<String, String> nameL = (Map) nameValue;
			LocaleString taskName = ResManager.getLocaleString("打印 - %s", "PrintDataProgressFormPlugin_6", "bos-noteprint");
			Set<String> langs = taskName.keySet();
			String taskStr, nameStr;
			for (String lang : langs) {
				if ((taskStr = taskName.get(lang)) != null && (nameStr = nameL.getOrDefault(lang, String.valueOf(nameL.get("localeValue")))) != null) {
					taskName.put(lang, String.format(taskStr, nameStr));
				}
			}
			jobInfo.setlName(taskName);
		} else {
			String name = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNAME);
			// A missing entity name leaves the task named "Print - " with an empty suffix.
			if (name == null || "".equals(name)) {
				name = "";
			}
			jobInfo.setName(String.format(ResManager.loadKDString("打印 - %s",
					"PrintDataProgressFormPlugin_6", "bos-noteprint", new Object[0]), name));
		}
		
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setRunByLang(Lang.get());
		// 已部署svc-print时优先使用它，否则使用页面的服务应用
		String appId = "svc-print";
		// The print service app is used when it is deployed; otherwise the task runs under this
		// form's service app.
		if (AclAdapter.getAclServiceLookup().hasDeployedAppId(appId)) {
			jobInfo.setAppId(appId);
		} else {
			jobInfo.setAppId(fs.getServiceAppId());
		}
		jobInfo.setTaskClassname("kd.bos.mvc.print.PrintTask");
		Map<String, Object> params = new HashMap<String, Object>();
		// 上级页面的pageid
		params.put("parentpageid", fs.getParentPageId());
		// printParam is merged after parentpageid, so it can override that entry; fullPath is put
		// afterwards and always wins.
		params.putAll((Map<String, Object>) fs.getCustomParam("printParam"));
		// 租户的域名上下文地址
		params.put("fullPath", UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantId()));
		Object lang = params.get("lang");
		// A lang entry in the print params overrides the run language set above.
		if (lang != null) {
			jobInfo.setRunByLang(Lang.from(lang.toString()));
		}
		// 打印任务ID，用于查询任务状态或停止打印
		String printTaskId = String.valueOf(DB.genLongId("t_svc_printresult"));
		params.put("printTaskId", printTaskId);

		jobInfo.setParams(params);

		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setParentPageId(fs.getParentPageId());
		jobFormInfo.setRootPageId(fs.getRootPageId());
		jobFormInfo.setTimeout(getPrintTimes());
		// All of this form's custom params are copied into the job form info as well.
		jobFormInfo.getParams().putAll(fs.getCustomParams());
		// Without a caller-supplied close callback, PrintCloseCallBack is used.
		if (fs.getCloseCallBack() != null) {
			jobFormInfo.setCloseCallBack(fs.getCloseCallBack());
		} else {
			CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.plugin.print.PrintCloseCallBack", "");
			jobFormInfo.setCloseCallBack(closeCallBack);
		}
		jobFormInfo.setClickClassName("kd.bos.form.plugin.print.PrintTaskClick");

		return jobFormInfo;

	}

	private void setFinished(boolean finished) {
		this.getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if (CLOSE_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// 终止打印任务并关闭进度条
				JobFormInfo jobFormInfo = getJobFormInfo();
				// Reads printTaskId from the stored job info; any missing link yields null, and
				// then no stop request is sent.
				Object printTaskId = Optional.ofNullable(jobFormInfo)
						.flatMap(u -> Optional.ofNullable(u.getJobInfo()))
						.flatMap(j -> Optional.ofNullable(j.getParams()))
						.map(m -> m.get("printTaskId"))
						.orElse(null);
				if (printTaskId != null) {
					BosPrintService service = ServiceFactory.getService(BosPrintService.class);
					service.stopPrint(String.valueOf(printTaskId));
				}
				ProgressBar bar = this.getControl(PROGRESSBARAP);
				bar.stop();
				closeForm();
			} else {
				// Declining restarts the bar that beforeClosed stopped.
				ProgressBar bar = this.getControl(PROGRESSBARAP);
				bar.start();
			}
		} else if(CLOSE_CALLBACK_UNSTART.equals(messageBoxClosedEvent.getCallBackId())){
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				ProgressBar bar = this.getControl(PROGRESSBARAP);
				bar.stop();
				closeForm();
			} else {
				dispatchTask();
			}
		} else {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// 转为后台执行
				toBackground();
			} else {
				ProgressBar bar = this.getControl(PROGRESSBARAP);
				bar.start();
			}
		}
		// The cancel flag is removed after every answer, whichever dialog it came from.
		this.getCurrentAppCache().remove(getCancelKey());
	}

	private String getCancelKey() {
		return getTaskId() + PRINT_PREVIEW_IS_CANCEL;
	}

	private void toBackground() {
		// The form is closed first; the task is added to the task center only if it is not already
		// there, and a subscriber thread then follows its status.
		closeForm();
		String taskId = getTaskId();
		if (StringUtils.isBlank(taskId))
			return;
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
		// 任务尚未加入任务中心时才加入
		if (!TaskClientProxy.isExistTask(taskId)) {
			JobFormInfo jobFormInfo = getJobFormInfo();
			TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
			// 订阅后台任务的状态
			BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo,
					taskId);
			SvcThreadPools.execute(subscriber, SvcTaskType.SVC_DEFAULT);
		}

	}

	private void putJobFormInfo(JobFormInfo jobFormInfo) {
		// A null job info removes the cached entry instead of storing it.
		if (jobFormInfo == null) {
			this.getPageCache().remove(CACHEKEY_JOBFORMINFO);
		} else {
			String str = SerializationUtils.toJsonString(jobFormInfo);
			this.getPageCache().put(CACHEKEY_JOBFORMINFO, str);
		}
	}

	private JobFormInfo getJobFormInfo() {
		String str = null;
		// The custom param is checked before the page cache, matching getTaskId.
		if (this.getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_JOBFORMINFO)) {
			str = (String) this.getView().getFormShowParameter().getCustomParam(CACHEKEY_JOBFORMINFO);
		} else {
			str = this.getPageCache().get(CACHEKEY_JOBFORMINFO);
		}
		if (StringUtils.isBlank(str)) {
			return null;
		}

		return SerializationUtils.fromJsonString(str, JobFormInfo.class);
	}

	private IAppCache getCurrentAppCache() {
		// The cancel flag is stored per application, taken from this form's config.
		return AppCache.get(this.getView().getFormShowParameter().getFormConfig().getAppId());
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// Cancel always sets the flag. Once the task has finished, closeForm bypasses the block in
		// beforeClosed; before that, close goes through beforeClosed and its confirmations.
		if (BTNCANCEL.equals(c.getKey())) {
			this.getCurrentAppCache().put(getCancelKey(), "true");
			if (isFinished()) {
				closeForm();
			} else {
				this.getView().close();
			}
		}
		if ("returntoback".equals(c.getKey())) {
			// Return to background does nothing once finished; otherwise the close leads to the
			// background confirmation.
			if (isFinished()) {
				return;
			}
			this.getView().close();
		}
	}

	private int getPrintTimes() {

		// The selected row count serves as the task timeout, with a floor of 120; for example 30
		// gives 120 and 500 stays 500.
		int selectRow = (int) this.getView().getFormShowParameter().getCustomParam("selectrows");
		
		// 超时时间至少为120
		if (selectRow <= 120) {
			selectRow = 120;
		}
		
		return selectRow;

	}
	
	private IFormView getParentView() {
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		IFormView parentView = null;
		try {
			// If the parent view with plugins is unavailable or the lookup throws, the view
			// without plugins is used instead.
			parentView = this.getView().getView(parentPageId);
			if (parentView == null) {
				parentView = this.getView().getViewNoPlugin(parentPageId);
			}
		} catch (Throwable e) {
			LOG.warn("getParentView失败", e);
			parentView = this.getView().getViewNoPlugin(parentPageId);
		}

		return parentView;
	}
	
	private String getOperateKey() {
		Object operateKey = this.getView().getFormShowParameter().getCustomParams().get("operateKey");
		// Returns null when no operate key was passed; otherwise its string form.
		return operateKey == null ? null : String.valueOf(operateKey);
	}
}
