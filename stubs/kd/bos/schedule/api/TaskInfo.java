// Stand-in for the platform (absent here): state of a dispatched task (status, progress, result data).
package kd.bos.schedule.api;

public class TaskInfo {

    private final String id;
    private final JobInfo jobInfo;
    private String status = "SCHEDULED";
    private int progress;
    private String data;
    private String failureReason;

    public TaskInfo(String id, JobInfo jobInfo) {
        this.id = id;
        this.jobInfo = jobInfo;
    }

    public String getId() {
        return id;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** Ended once the status is COMPLETED, FAILED or ABORTED. */
    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status) || "ABORTED".equals(status);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** The task's result as JSON text, or null. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
