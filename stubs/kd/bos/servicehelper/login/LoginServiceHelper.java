// Stand-in for the platform (absent here): signs a URL by the value of its checked parameter.
package kd.bos.servicehelper.login;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.login.service.dto.BuildSecureUrlParam;

public class LoginServiceHelper {

    public static String buildSecureAccessUrl(BuildSecureUrlParam param) {
        String url = param.getUrl();
        String sign = DigestUtils.sha256Hex(param.getParamName() + "=" + param.getParamValue());
        return url + (url.contains("?") ? "&" : "?") + "secureSign=" + sign;
    }
}
