// Stand-in for the platform (absent here): the callbacks (and option values) waiting for a client method's answer.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClientCallbackListener {

    private Map<String, String> optionVariables;
    private List<ClientCallback> listCallBack = new ArrayList<>();

    public Map<String, String> getOptionVariables() {
        return optionVariables;
    }

    public void setOptionVariables(Map<String, String> optionVariables) {
        this.optionVariables = optionVariables;
    }

    public List<ClientCallback> getListCallBack() {
        return listCallBack;
    }

    public void setListCallBack(List<ClientCallback> listCallBack) {
        this.listCallBack = listCallBack;
    }
}
