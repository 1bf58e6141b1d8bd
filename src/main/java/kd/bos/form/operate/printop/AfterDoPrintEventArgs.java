package kd.bos.form.operate.printop;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * Event handed to {@link IPrintOperatePlugin} after a print task was sent. The view is the one the
 * print operation ran on. doNext starts true; a plugin clears it to take over the result itself.
 */
public class AfterDoPrintEventArgs {

    private final IFormView view;
    private final EventOption eventOption;
    private boolean doNext = true;

    public AfterDoPrintEventArgs(IFormView view, EventOption eventOption) {
        this.view = view;
        this.eventOption = eventOption;
    }

    public IFormView getView() {
        return view;
    }

    public EventOption getEventOption() {
        return eventOption;
    }

    public boolean isDoNext() {
        return doNext;
    }

    public void setDoNext(boolean doNext) {
        this.doNext = doNext;
    }

    /**
     * What was printed: the operation key, the progress form's print parameters (null when the
     * print ran without that form) and the id of the print task result.
     */
    public static class EventOption {

        private String operateKey;
        private Map<String, Object> printParam;
        private String taskId;

        public String getOperateKey() {
            return operateKey;
        }

        public void setOperateKey(String operateKey) {
            this.operateKey = operateKey;
        }

        public Map<String, Object> getPrintParam() {
            return printParam;
        }

        public void setPrintParam(Map<String, Object> printParam) {
            this.printParam = printParam;
        }

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }
    }
}
