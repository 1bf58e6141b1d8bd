// Stand-in for the platform (absent here): language service.
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {

    String queryDirectionByLang(String lang);

    List<EnabledLang> getLocalLangForPrint(String type);
}
