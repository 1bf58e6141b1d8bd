// Stand-in for the platform (absent here): the files of one print task before they are saved as its result.
package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

public class PrtAttach {
    private String taskId;
    private String userId;
    private String diskType;
    private String extType;
    private final List<AttachDetail> attachDetails = new ArrayList<>();

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDiskType() {
        return diskType;
    }

    public void setDiskType(String diskType) {
        this.diskType = diskType;
    }

    public String getExtType() {
        return extType;
    }

    public void setExtType(String extType) {
        this.extType = extType;
    }

    public List<AttachDetail> getAttachDetails() {
        return attachDetails;
    }

    public void addAttachDetail(AttachDetail detail) {
        attachDetails.add(detail);
    }

    public static class AttachDetail {
        private String fileName;
        private String source;
        private String filePath;
        private int seq;

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }
    }
}
