// Stand-in for the platform (absent here): a view that keeps its state and records every visible act in LOG.
package kd.bos.mvc.form;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientCallbackListener;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.service.ServiceFactory;

public class FormView implements IFormView {

    /** Every visible act of every view, as "[formId] act", in order; a runner prints and clears it. */
    public static final List<String> LOG = new ArrayList<>();
    /** The plugin classes of a form id, attached when the form is shown. */
    public static final Map<String, List<String>> FORM_PLUGINS = new HashMap<>();
    /** The control class of a key (the form designs are absent); fields and entries also follow the entity. */
    public static final Map<String, Class<? extends Control>> CONTROL_TYPES = new HashMap<>();
    /** The default field values of a form id (the form designs are absent); the host fills it. */
    public static final Map<String, Map<String, Object>> FIELD_DEFAULTS = new HashMap<>();

    private static final AtomicLong PAGE_SEQ = new AtomicLong();

    static {
        EntityMetadataCache.REGISTRY.getJSONObject("forms").forEach((form, plugins) -> FORM_PLUGINS.put(form, (List<String>) plugins));
        CONTROL_TYPES.put("progressbarap", ProgressBar.class);
        CONTROL_TYPES.put("filtergridap", FilterGrid.class);
        CONTROL_TYPES.put("imageflex", Container.class);
        for (String key : new String[] {"printer", "defaultprinter"}) {
            CONTROL_TYPES.put(key, BasedataEdit.class);
        }
        for (String key : new String[] {"listfont", "printlang", "selecttemplate", "defaulttemplate", "templateid",
            "filtertemplateid"}) {
            CONTROL_TYPES.put(key, ComboEdit.class);
        }
        for (String key : new String[] {"labelap", "label_content", "pagenum_lb"}) {
            CONTROL_TYPES.put(key, Label.class);
        }
    }

    private final FormShowParameter formShowParameter;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final FormViewPluginProxy pluginProxy;
    private final ClientViewProxy clientViewProxy = new ClientViewProxy(this);
    private final Deque<ConfirmCallBackListener> confirms = new ArrayDeque<>();
    private final Deque<ClientCallbackListener> clientCalls = new ArrayDeque<>();
    private IDataModel model;
    private Object returnData;

    /** A view of the parameter (a page id is given when missing), registered in the session. */
    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId(formShowParameter.getFormId() + "-" + PAGE_SEQ.incrementAndGet());
        }
        this.pluginProxy = createPluginProxy();
        SessionManager.getCurrent().put(this);
    }

    protected FormViewPluginProxy createPluginProxy() {
        return new FormViewPluginProxy();
    }

    protected void record(String act) {
        LOG.add("[" + formShowParameter.getFormId() + "] " + act);
    }

    // ---- hooks for the host (runner) ----

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        pluginProxy.addPlugIn(plugin);
    }

    /** Raises the opening events on the plugins: initialize, registerListener, afterCreateNewData, beforeBindData, afterBindData. */
    public void open() {
        EventObject e = new EventObject(this);
        plugins().forEach(IFormPlugin::initialize);
        plugins().forEach(p -> p.registerListener(e));
        plugins().forEach(p -> p.afterCreateNewData(e));
        plugins().forEach(p -> p.beforeBindData(e));
        plugins().forEach(p -> p.afterBindData(e));
    }

    /** The user clicks the control of the key. */
    public void click(String key) {
        Control control = getControl(key);
        control.click();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public Object getReturnData() {
        return returnData;
    }

    /** The user answers the confirm (or message with a callback) opened last. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.pollLast();
        if (listener == null) {
            throw new IllegalStateException("no confirm is open on " + getPageId());
        }
        record("answer: " + result + " (" + listener.getCallBackId() + ")");
        IConfirmCallBack callBack = listener.getCallBack();
        if (callBack instanceof ClientCallback && ((ClientCallback) callBack).getView() == null) {
            ((ClientCallback) callBack).setView(this);
        }
        if (callBack != null) {
            callBack.confirmCallBack(new MessageBoxClosedEvent(listener, listener.getCallBackId(), result));
        }
    }

    /** The browser answers the client method called last. */
    public void answerClientCall(boolean success, Map<Object, Object> result) {
        ClientCallbackListener listener = clientCalls.pollLast();
        if (listener == null) {
            throw new IllegalStateException("no client method is pending on " + getPageId());
        }
        record("clientAnswer: " + success + " " + result);
        for (ClientCallback callBack : listener.getListCallBack()) {
            callBack.setView(this);
            callBack.afterCallClientMethod(new ClientMethodResult(success, result));
        }
    }

    /** Runs the operation registered for the key on the view's entity ("class" in its metadata) through its lifecycle. */
    public OperationResult runOperation(String operateKey, OperateOption option, Map<String, Object> parameter) {
        record("operation: " + operateKey + (option == null ? "" : " " + option));
        Map<String, Object> meta = findOperation(operateKey);
        Object className = meta == null ? null : meta.get("class");
        if (className == null) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage("no operation " + operateKey + " on " + getEntityId());
            return result;
        }
        DefaultDynamicFormOperate op;
        try {
            op = (DefaultDynamicFormOperate) Class.forName(className.toString()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create operation " + className, e);
        }
        op.setView(this);
        op.setOption(option == null ? OperateOption.create() : option);
        op.getParameter().putAll(parameter);
        Map<String, Object> opMeta = new HashMap<>(meta);
        opMeta.put("key", operateKey);
        op.initialize(opMeta);
        OperationResult result = op.execute();
        if (result.getCustomData() != null && !result.getCustomData().isEmpty()) {
            record("operation result: " + result.getCustomData());
        }
        return result;
    }

    private Map<String, Object> findOperation(String operateKey) {
        String entity = getEntityId();
        if (formShowParameter instanceof ListShowParameter
            && StringUtils.isNotBlank(((ListShowParameter) formShowParameter).getBillFormId())) {
            entity = ((ListShowParameter) formShowParameter).getBillFormId();
        }
        try {
            for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entity)) {
                if (operateKey.equalsIgnoreCase(String.valueOf(op.get("key")))) {
                    return op;
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        plugins().forEach(p -> p.propertyChanged(args));
    }

    private List<IFormPlugin> plugins() {
        return new ArrayList<>(pluginProxy.getPlugIns());
    }

    // ---- IFormView ----

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormConfig().getEntityTypeId();
    }

    /** The model of the form's entity (registered metadata, else an empty type named after the form). */
    @Override
    public IDataModel getModel() {
        if (model == null) {
            MainEntityType type;
            try {
                type = EntityMetadataCache.getDataEntityType(getEntityId());
            } catch (IllegalArgumentException e) {
                type = new MainEntityType(formShowParameter.getFormId());
            }
            model = new FormDataModel(this, type);
            FIELD_DEFAULTS.getOrDefault(formShowParameter.getFormId(), new HashMap<>()).forEach(model.getDataEntity()::set);
        }
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    /** The control of the key, created on first use: a plugin may supply it, else its registered or field type. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            plugins().forEach(p -> p.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : createControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    protected Control createControl(String key) {
        Class<? extends Control> type = CONTROL_TYPES.get(key.toLowerCase(Locale.ROOT));
        if (type == null) {
            MainEntityType entity = getModel().getDataEntityType();
            IDataEntityProperty field = entity == null ? null : entity.getAllFields().get(key);
            type = entity != null && entity.getAllEntities().containsKey(key) ? EntryGrid.class
                : field instanceof BasedataProp ? BasedataEdit.class
                : field instanceof ComboProp ? ComboEdit.class
                : field != null ? Control.class : Button.class;
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create control " + key, e);
        }
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return type.cast(clientViewProxy);
        }
        if (type.isInstance(pluginProxy)) {
            return type.cast(pluginProxy);
        }
        return ServiceFactory.getService(type);
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.getCurrent().getView(formShowParameter.getParentPageId());
    }

    @Override
    public IFormView getParentViewNoPlugin() {
        return SessionManager.getCurrent().getViewNoPlugin(formShowParameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    /** The top view this one was opened from; null for a view opened on its own. */
    @Override
    public IFormView getMainView() {
        IFormView main = getParentView();
        while (main != null && main.getParentView() != null) {
            main = main.getParentView();
        }
        return main;
    }

    /** Records the form, opens a child view (mobile under a mobile view) with the plugins registered for its form id. */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        parameter.setRootPageId(formShowParameter.getRootPageId() != null ? formShowParameter.getRootPageId() : getPageId());
        record("showForm " + parameter.getFormId() + " " + parameter.getCustomParams());
        FormView child = this instanceof IMobileView ? new MobileFormView(parameter) : new FormView(parameter);
        for (String className : FORM_PLUGINS.getOrDefault(parameter.getFormId(), new ArrayList<>())) {
            try {
                child.addPlugin((IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + className, e);
            }
        }
        child.open();
    }

    /** Plugins may refuse in beforeClosed; otherwise the view closes and its close callback gets the returned data. */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins().forEach(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        record("close");
        SessionManager.getCurrent().remove(getPageId());
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        Object target = callBack.getPlugin();
        if (target == null) {
            try {
                target = Class.forName(callBack.getClassName()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                return;
            }
            if (target instanceof IFormPlugin) {
                ((IFormPlugin) target).setView(getParentView());
            }
        }
        if (target instanceof IFormPlugin) {
            ((IFormPlugin) target).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /**
     * This stub only clears the target view's queued actions, so nothing is transmitted, unlike
     * the platform, which sends those actions to that view's browser.
     */
    @Override
    public void sendFormAction(IFormView view) {
        if (view instanceof FormView) {
            ((FormView) view).clientViewProxy.sent();
        }
    }

    /**
     * This stub only stores the flag that isVisible reads, unlike the platform, which sends the
     * visibility change to the browser.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /**
     * The body is empty in this stub, so nothing is refreshed or recorded, unlike the platform,
     * which pushes the control's current data to the browser.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * This notification, the error and success ones, and download, openUrl and previewAttachment
     * below only add a line to LOG in this stub, unlike the platform, where each of these acts in
     * the user's browser.
     */
    @Override
    public void showTipNotification(String msg) {
        record("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("success: " + msg);
    }

    @Override
    public void showMessage(String msg) {
        record("message: " + msg);
        clientViewProxy.queue("showMessage", msg);
    }

    @Override
    public void showMessage(String msg, List<MessageBoxLink> links, MessageTypes type, ConfirmCallBackListener listener) {
        record("message: " + msg + " " + links);
        clientViewProxy.queue("showMessage", msg);
        if (listener != null) {
            confirms.add(listener);
        }
    }

    @Override
    public void showErrMessage(String msg, String detail) {
        record("errMessage: " + msg + (StringUtils.isBlank(detail) ? "" : " (" + detail + ")"));
        clientViewProxy.queue("showMessage", msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null);
    }

    /**
     * No dialog appears in this stub: the confirm is only recorded, and its callback runs only
     * when the host calls answerConfirm, unlike the platform, which runs it when the user answers
     * in the browser.
     */
    @Override
    public void showConfirm(String msg, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        record("confirm: " + msg + " [" + options + "]" + (links == null ? "" : " " + links)
            + (btnNames == null ? "" : " " + btnNames));
        if (listener != null) {
            confirms.add(listener);
        }
    }

    @Override
    public void download(String url) {
        record("download: " + url);
    }

    @Override
    public void openUrl(String url) {
        record("openUrl: " + url);
    }

    @Override
    public void previewAttachment(Map<String, Object> fileParam) {
        record("previewAttachment: " + fileParam);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return runOperation(operateKey, option, new HashMap<>());
    }

    /**
     * The method is only recorded in this stub, and the listener's callbacks run only when the
     * host calls answerClientCall, unlike the platform, which calls the method in the browser and
     * runs them on its reply.
     */
    @Override
    public void executeClientMethodCallback(String methodName, Map<String, Object> args, ClientCallbackListener listener) {
        record("clientMethod: " + methodName + " " + args);
        clientCalls.add(listener);
    }
}
