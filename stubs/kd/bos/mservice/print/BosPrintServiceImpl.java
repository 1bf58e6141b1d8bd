// Stand-in for the platform (absent here): print task control; stopped task ids are kept in STOPPED.
package kd.bos.mservice.print;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BosPrintServiceImpl implements BosPrintService {

    public static final Set<String> STOPPED = ConcurrentHashMap.newKeySet();

    @Override
    public void stopPrint(String taskId) {
        if (taskId != null) {
            STOPPED.add(taskId);
        }
    }
}
