// Stand-in for the platform (absent here): the result of one print task, its files listed as attachments.
package kd.bos.svc.util.print;

import java.util.ArrayList;
import java.util.List;

public class PrtTaskResult {
    private String taskId;
    private String extType;
    private String diskType;
    private String serviceN;
    private String userId;
    private final List<Attach> attach = new ArrayList<>();

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getExtType() {
        return extType;
    }

    public void setExtType(String extType) {
        this.extType = extType;
    }

    public String getDiskType() {
        return diskType;
    }

    public void setDiskType(String diskType) {
        this.diskType = diskType;
    }

    public String getServiceN() {
        return serviceN;
    }

    public void setServiceN(String serviceN) {
        this.serviceN = serviceN;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<Attach> getAttach() {
        return attach;
    }

    public static class Attach {
        private String attachId;
        private String fileName;
        private String filePath;
        private String extParam;

        public String getAttachId() {
            return attachId;
        }

        public void setAttachId(String attachId) {
            this.attachId = attachId;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        /** Where the file lies on this machine (a file: URL). */
        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        /** Extra text of a page image (its scale). */
        public String getExtParam() {
            return extParam;
        }

        public void setExtParam(String extParam) {
            this.extParam = extParam;
        }
    }
}
