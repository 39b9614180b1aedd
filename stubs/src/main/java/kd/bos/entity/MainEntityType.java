// Stand-in for the platform's main entity type (the real platform is not here).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    // The entries, by entry key.
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entries = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (((DynamicProperty) p).isEntry()) {
                entries.put(p.getName(), (EntityType) ((DynamicProperty) p).getEntryType());
            }
        }
        return entries;
    }
}
