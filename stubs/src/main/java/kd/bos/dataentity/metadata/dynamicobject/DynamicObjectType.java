// Stand-in for the platform's entity type (the real platform is not here). A plain DynamicObjectType (not an EntityType) is open: setting an unknown name adds it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    // The property of that name, or null.
    public DynamicProperty getProperty(String name) {
        return byName.get(name);
    }

    public void addProperty(DynamicProperty p) {
        if (byName.put(p.getName(), p) == null) {
            properties.add(p);
        } else {
            properties.set(properties.indexOf(properties.get(p.getName())), p);
        }
    }

    public boolean isOpen() {
        return getClass() == DynamicObjectType.class;
    }
}
