// Stand-in for the platform (absent here): a report view holding its report grid ("reportlistap").
package kd.bos.mvc.report;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class ReportView extends FormView implements IReportView {

    private static final String REPORT_LIST_KEY = "reportlistap";

    public ReportView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    @Override
    protected FormViewPluginProxy createPluginProxy() {
        return new ReportViewPluginProxy();
    }

    @Override
    protected Control createControl(String key) {
        if (REPORT_LIST_KEY.equals(key)) {
            return new ReportList();
        }
        return super.createControl(key);
    }

    public ReportList getReportList() {
        return getControl(REPORT_LIST_KEY);
    }

    /**
     * Stand-in only: the current user's setting of the report grid (e.g. "cw" column widths, "cwg" group widths),
     * stored where the report reads it: user setting under the setting key, {"reportlistap": setting}.
     */
    public void setGridSetting(Map<String, Object> setting) {
        long userId = RequestContext.get().getCurrUserId();
        String key = getFormShowParameter().getSettingKey();
        String json = UserConfigServiceHelper.getSetting(userId, key);
        JSONObject all = StringUtils.isBlank(json) ? new JSONObject() : JSON.parseObject(json);
        all.put(REPORT_LIST_KEY, setting);
        UserConfigServiceHelper.setSetting(userId, key, all.toJSONString());
    }
}
