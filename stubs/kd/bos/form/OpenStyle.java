// Stand-in for the platform (absent here): where and how a form opens.
package kd.bos.form;

import java.util.Map;

public class OpenStyle {

    private ShowType showType;
    private Map<String, String> custParam;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public Map<String, String> getCustParam() {
        return custParam;
    }

    public void setCustParam(Map<String, String> custParam) {
        this.custParam = custParam;
    }
}
