// Stand-in for the platform (absent here): product edition settings.
package kd.bos.product;

import java.util.List;

public interface ProductSettingService {

    List<String> getFormDisVistCtl(String formId);
}
