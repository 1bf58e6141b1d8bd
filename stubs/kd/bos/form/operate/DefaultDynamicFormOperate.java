// Stand-in for the platform (absent here): an operation run on a view through its lifecycle; a confirmed Yes runs it again.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;

public class DefaultDynamicFormOperate implements IConfirmCallBack {

    private final Map<String, Object> parameter = new HashMap<>();
    private IFormView view;
    private OperateOption option = OperateOption.create();
    private String operateKey;
    private String type;
    private String entityId;
    private String permissionItemId;
    private LocaleString operateName;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public String getPageId() {
        return view.getPageId();
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    /** The entity of the operation's metadata, else the view's. */
    public String getEntityId() {
        return entityId != null ? entityId : view.getEntityId();
    }

    public ListSelectedRowCollection getListSelectedData() {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : null;
    }

    protected Log getOperateLog() {
        return LogFactory.getLog(getClass());
    }

    /** Tells the user that rights refused (some of) the data. */
    protected void doFailCheckRight(OperationResult opResult) {
        if (StringUtils.isNotBlank(opResult.getMessage())) {
            view.showErrorNotification(opResult.getMessage());
        }
    }

    protected ConfirmTypes getConfirmTypes() {
        return ConfirmTypes.Default;
    }

    /** Takes the operation's metadata: "key", "type", "name", "permission", "entityId", and "parameter" values. */
    public void initialize(Map<String, Object> opMeta) {
        operateKey = opMeta.get("key") == null ? operateKey : String.valueOf(opMeta.get("key"));
        type = opMeta.get("type") == null ? null : String.valueOf(opMeta.get("type"));
        operateName = opMeta.get("name") == null ? null : new LocaleString(String.valueOf(opMeta.get("name")));
        permissionItemId = opMeta.get("permission") == null ? null : String.valueOf(opMeta.get("permission"));
        entityId = opMeta.get("entityId") == null ? null : String.valueOf(opMeta.get("entityId"));
        if (opMeta.get("parameter") instanceof Map) {
            ((Map<?, ?>) opMeta.get("parameter")).forEach((k, v) -> parameter.putIfAbsent(String.valueOf(k), v));
        }
    }

    /** Runs the lifecycle: a refusal in beforeInvokeOperation ends it with that result. */
    public OperationResult execute() {
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            return result;
        }
        OperationResult invoked = invokeOperation();
        if (invoked != null) {
            result = invoked;
        }
        afterInvokeOperation(result);
        afterOperationClose(result);
        return result;
    }

    protected boolean beforeInvokeOperation(OperationResult opResult) {
        return true;
    }

    protected OperationResult invokeOperation() {
        return new OperationResult();
    }

    protected void afterInvokeOperation(OperationResult opResult) {
    }

    protected void afterOperationClose(OperationResult opResult) {
    }

    /** Yes runs the operation again with the confirm's option values, marked as coming from the confirm. */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (event.getResult() != MessageBoxResult.Yes) {
            return;
        }
        OperateOption again = OperateOption.create();
        option.getVariables().forEach(again::setVariableValue);
        if (event.getSource() instanceof ConfirmCallBackListener) {
            Map<String, String> values = ((ConfirmCallBackListener) event.getSource()).getOperateOption();
            if (values != null) {
                values.forEach(again::setVariableValue);
            }
        }
        Map<String, Object> confirmed = new HashMap<>();
        confirmed.put("sourceName", "MessageCallBackType");
        ((FormView) view).runOperation(operateKey, again, confirmed);
    }
}
