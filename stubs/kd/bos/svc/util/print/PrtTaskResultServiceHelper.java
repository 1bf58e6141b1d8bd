// Stand-in for the platform (absent here): print task results kept in memory by task id.
package kd.bos.svc.util.print;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.Tuple;

public class PrtTaskResultServiceHelper {
    private static final Map<String, PrtTaskResult> RESULTS = new ConcurrentHashMap<>();

    /**
     * Stores a result. A second save under the same task id (new and old templates share one task)
     * appends its attachments to the stored result.
     */
    public static void saveResult(PrtTaskResult result) {
        RESULTS.merge(result.getTaskId(), result, (old, add) -> {
            if (old != add) {
                old.getAttach().addAll(add.getAttach());
                if (old.getExtType() == null) {
                    old.setExtType(add.getExtType());
                }
                if (old.getServiceN() == null) {
                    old.setServiceN(add.getServiceN());
                }
            }
            return old;
        });
    }

    /** The stored result, or null when the task left none. */
    public static PrtTaskResult getPrtResult(String taskId) {
        return taskId == null ? null : RESULTS.get(taskId);
    }

    public static PrtTaskResult getPrtResult(String taskId, boolean fromCache) {
        return getPrtResult(taskId);
    }

    /**
     * Waits up to timeout ms for a result with at least one attachment under the key; gives the
     * result and its first attachment, or two nulls when none came.
     */
    public static Tuple<PrtTaskResult, PrtTaskResult.Attach> loopGetPrtResult(String key, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            PrtTaskResult result = getPrtResult(key);
            if (result != null && !result.getAttach().isEmpty()) {
                return new Tuple<>(result, result.getAttach().get(0));
            }
            if (System.currentTimeMillis() >= end) {
                return new Tuple<>(result, null);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new Tuple<>(result, null);
            }
        }
    }
}
