// Stand-in for the platform (absent here): what form to show, how, and with which custom parameters.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {

    private String formId;
    private String pageId;
    private String parentPageId;
    private String rootPageId;
    private String caption;
    private String appId;
    private String serviceAppId;
    private String checkRightAppId;
    private boolean showTitle = true;
    private FormConfig formConfig;
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The caption given, else the form's caption, else its id. */
    public String getFormName() {
        if (caption != null) {
            return caption;
        }
        FormConfig config = getFormConfig();
        return config != null && config.getCaption() != null ? config.getCaption().getLocaleValue() : formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    /** The app whose rights are checked: the one set, else the form's app. */
    public String getCheckRightAppId() {
        return checkRightAppId != null ? checkRightAppId : appId;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** The configuration set, else the one of the form's metadata. */
    public FormConfig getFormConfig() {
        if (formConfig == null && formId != null) {
            formConfig = FormMetadataCache.getFormConfig(formId);
        }
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** The key of the user's settings of this form. */
    public String getSettingKey() {
        return formId;
    }
}
