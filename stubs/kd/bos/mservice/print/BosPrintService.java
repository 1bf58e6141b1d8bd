// Stand-in for the platform (absent here): print task control.
package kd.bos.mservice.print;

public interface BosPrintService {

    void stopPrint(String taskId);
}
