// Stand-in for the platform (absent here): per-thread settings and services of a print run.
package kd.bos.print.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.execute.PFileStorageType;

public class ExecuteContext {
    private static final ThreadLocal<ExecuteContext> CURRENT = ThreadLocal.withInitial(ExecuteContext::new);

    private final ServiceProxy serviceProxy = new ServiceProxy();
    private PFileStorageType pFileStorageType;
    private String expType = "pdf";

    public static ExecuteContext get() {
        return CURRENT.get();
    }

    public ServiceProxy getServiceProxy() {
        return serviceProxy;
    }

    public void setpFileStorageType(PFileStorageType pFileStorageType) {
        this.pFileStorageType = pFileStorageType;
    }

    /** The file type this run produces. */
    public String getExpType() {
        return expType;
    }

    /** Services registered for the run; the last one registered of a kind wins. */
    public static class ServiceProxy {
        private final List<Object> services = new ArrayList<>();

        public void register(Object service) {
            services.removeIf(s -> s.getClass() == service.getClass());
            services.add(0, service);
        }

        public <T> T get(Class<T> type) {
            for (Object service : services) {
                if (type.isInstance(service)) {
                    return type.cast(service);
                }
            }
            return null;
        }
    }
}
