// Stand-in for the platform (absent here): kinds of background task.
package kd.bos.svc.thread;

public enum SvcTaskType {
    SVC_DEFAULT
}
