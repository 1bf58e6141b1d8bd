// Stand-in for the platform (absent here): the print engine entry.
package kd.bos.mservice.print;

import kd.bos.print.api.PrintParam;

public interface BosPrintBusinessService {

    /** Prints the param's tasks into the result of the task id (a new id when null); returns the task id. */
    String doPrint(String taskId, PrintParam param);
}
