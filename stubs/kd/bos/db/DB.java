// Stand-in for the platform (absent here): database helpers; ids are increasing unique longs.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);

    public static long genLongId(String tableName) {
        return NEXT_ID.incrementAndGet();
    }
}
