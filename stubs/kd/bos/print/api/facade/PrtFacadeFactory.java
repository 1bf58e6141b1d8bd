// Stand-in for the platform (absent here): print extensions registered by class name in the system property "print.facade.<type>" (comma list).
package kd.bos.print.api.facade;

import java.util.ArrayList;
import java.util.List;

/**
 * Class names come trimmed, with blanks dropped; each facade is built by its no-argument
 * constructor, and a failure throws IllegalStateException.
 */
public class PrtFacadeFactory {

    public static List<String> getRegisterClass(FacadeClassType type) {
        List<String> names = new ArrayList<>();
        String value = System.getProperty("print.facade." + type.name(), "");
        for (String name : value.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    public static List<IPrintServiceFacade> getAllPrtServiceFacades() {
        List<IPrintServiceFacade> facades = new ArrayList<>();
        for (String name : getRegisterClass(FacadeClassType.PRINT_SERVICE)) {
            try {
                facades.add((IPrintServiceFacade) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("print facade " + name + " cannot be created", e);
            }
        }
        return facades;
    }
}
