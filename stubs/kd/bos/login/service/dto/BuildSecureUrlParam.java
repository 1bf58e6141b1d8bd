// Stand-in for the platform (absent here): a URL and the parameter its secure access is bound to.
package kd.bos.login.service.dto;

public class BuildSecureUrlParam {

    private String url;
    private String paramName;
    private String paramValue;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
