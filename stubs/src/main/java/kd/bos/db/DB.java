// Stand-in for the platform's database helper (the real platform is not here): only the id service.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {

    // Generated ids start above the preset ids (which stay below 1,000,000).
    private static final AtomicLong NEXT = new AtomicLong(1_000_000L);

    public static long genGlobalLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }
}
