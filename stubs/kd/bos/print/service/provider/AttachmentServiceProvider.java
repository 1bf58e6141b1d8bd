// Stand-in for the platform (absent here): saves print files on this machine and a task's files as its print result.
package kd.bos.print.service.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.print.core.service.PrtAttach;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

public class AttachmentServiceProvider {
    private static final AttachmentServiceProvider PROVIDER = new AttachmentServiceProvider();

    public static AttachmentServiceProvider getProvider() {
        return PROVIDER;
    }

    /** Stores the stream as a file; returns where it lies. */
    public String savePrtFile(String fileName, InputStream in) {
        try (InputStream input = in) {
            return PrintFileUtil.byteToTempUrl(fileName, null, null, input.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves the files as the result of the task, one attachment each, in their order. */
    public void savePrtResult(PrtAttach prtAttach) {
        PrtTaskResult result = new PrtTaskResult();
        result.setTaskId(prtAttach.getTaskId());
        result.setUserId(prtAttach.getUserId());
        result.setDiskType(prtAttach.getDiskType());
        result.setExtType(prtAttach.getExtType());
        for (PrtAttach.AttachDetail detail : prtAttach.getAttachDetails()) {
            PrtTaskResult.Attach attach = new PrtTaskResult.Attach();
            attach.setAttachId(prtAttach.getTaskId() + "_" + detail.getSeq());
            attach.setFileName(detail.getFileName());
            attach.setFilePath(detail.getFilePath());
            result.getAttach().add(attach);
        }
        PrtTaskResultServiceHelper.saveResult(result);
    }
}
