// Stand-in for the platform (absent here): a page the user sees, with its parameter, model, controls and client acts.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    IFormView getParentView();

    IFormView getParentViewNoPlugin();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IFormView getMainView();

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showMessage(String msg);

    void showMessage(String msg, List<MessageBoxLink> links, MessageTypes type, ConfirmCallBackListener listener);

    void showErrMessage(String msg, String detail);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    void download(String url);

    void openUrl(String url);

    void previewAttachment(Map<String, Object> fileParam);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void executeClientMethodCallback(String methodName, Map<String, Object> args, ClientCallbackListener listener);
}
