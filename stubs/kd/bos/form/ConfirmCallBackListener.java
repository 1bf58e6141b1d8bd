// Stand-in for the platform (absent here): a confirm's callback id, the object answered, and option values for a re-run.
package kd.bos.form;

import java.util.Map;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final IConfirmCallBack callBack;
    private Map<String, String> operateOption;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack callBack) {
        this.callBackId = callBackId;
        this.callBack = callBack;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IConfirmCallBack getCallBack() {
        return callBack;
    }

    public Map<String, String> getOperateOption() {
        return operateOption;
    }

    public void setOperateOption(Map<String, String> operateOption) {
        this.operateOption = operateOption;
    }
}
