// Stand-in for the platform (absent here): an extension hooked around print operations; false stops the flow.
package kd.bos.print.api.facade;

import java.util.Map;

public interface IPrintServiceFacade {

    boolean beforeDoOperate(Map<String, Object> param);

    boolean afterMather(Map<String, Object> param);

    boolean afterDoOperate(Map<String, Object> param);
}
