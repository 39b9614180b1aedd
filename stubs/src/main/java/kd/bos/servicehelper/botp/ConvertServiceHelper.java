/** Stand-in for the platform's bill push (convert) service (the real platform is not here): copies same-named fields into new target bills, saves them and records the bill links. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each saved target is paired with its source by list position, and each target entry with the
 * source entry at the same index, so the links rely on save returning the bills in the order
 * given. copy skips id, seq, null values and entry collections, so entries come over only through
 * the loop.
 */
public class ConvertServiceHelper {

    /** Pushes each source bill to one new target bill, entry row by entry row, and returns the saved targets. */
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, String entryKey, List<DynamicObject> sourceBills) {
        List<DynamicObject> targets = new ArrayList<>(sourceBills.size());
        for (DynamicObject src : sourceBills) {
            DynamicObject tar = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            copy(src, tar);
            DynamicObjectCollection tarEntries = tar.getDynamicObjectCollection(entryKey);
            for (DynamicObject srcEntry : src.getDynamicObjectCollection(entryKey)) {
                copy(srcEntry, tarEntries.addNew());
            }
            targets.add(tar);
        }
        Object[] saved = SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        List<DynamicObject> result = new ArrayList<>(saved.length);
        for (int i = 0; i < saved.length; i++) {
            DynamicObject src = sourceBills.get(i);
            DynamicObject tar = (DynamicObject) saved[i];
            DynamicObjectCollection srcEntries = src.getDynamicObjectCollection(entryKey);
            DynamicObjectCollection tarEntries = tar.getDynamicObjectCollection(entryKey);
            for (int j = 0; j < srcEntries.size(); j++) {
                BFTrackerServiceHelper.addLink(sourceEntity, (Long) src.getPkValue(), (Long) srcEntries.get(j).getPkValue(),
                        targetEntity, (Long) tar.getPkValue(), (Long) tarEntries.get(j).getPkValue());
            }
            result.add(tar);
        }
        return result;
    }

    private static void copy(DynamicObject src, DynamicObject tar) {
        Set<String> srcNames = new HashSet<>();
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            srcNames.add(p.getName());
        }
        for (IDataEntityProperty p : tar.getDataEntityType().getProperties()) {
            String name = p.getName();
            Object value = srcNames.contains(name) && !"id".equals(name) && !"seq".equals(name) ? src.get(name) : null;
            if (value != null && !(value instanceof DynamicObjectCollection)) {
                tar.set(name, value);
            }
        }
    }
}
