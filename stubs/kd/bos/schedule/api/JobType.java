// Stand-in for the platform (absent here): kinds of schedule jobs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
