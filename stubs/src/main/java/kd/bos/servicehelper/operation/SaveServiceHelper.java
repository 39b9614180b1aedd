// Stand-in for the platform's direct save service (the real platform is not here): stores copies in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    // New bills and entry rows get ids, entry rows seq 1..n; the given objects are returned.
    public static Object[] save(DynamicObject[] dataEntities) {
        return MemoryStore.save(dataEntities);
    }
}
