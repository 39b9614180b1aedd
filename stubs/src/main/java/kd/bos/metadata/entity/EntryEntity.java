// Stand-in for the platform's entry metadata: an entry and its fields (the real platform is not here).
package kd.bos.metadata.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class EntryEntity {

    private final String id;
    private final Map<String, Field<?>> fields = new LinkedHashMap<>();

    public EntryEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Map<String, Field<?>> getFields() {
        return fields;
    }
}
