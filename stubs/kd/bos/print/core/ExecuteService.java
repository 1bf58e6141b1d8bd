// Stand-in for the platform (absent here): gives the services of the current print run.
package kd.bos.print.core;

import kd.bos.print.service.provider.AttachmentServiceProvider;

public class ExecuteService {

    public static AttachmentServiceProvider getAttachService() {
        AttachmentServiceProvider service = ExecuteContext.get().getServiceProxy().get(AttachmentServiceProvider.class);
        return service != null ? service : AttachmentServiceProvider.getProvider();
    }
}
