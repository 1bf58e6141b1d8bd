// Stand-in for the platform (absent here): the outcome of an operation; successful until a failure is set.
package kd.bos.entity.operate.result;

import java.util.Map;

public class OperationResult {

    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private Map<String, String> customData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, String> customData) {
        this.customData = customData;
    }
}
