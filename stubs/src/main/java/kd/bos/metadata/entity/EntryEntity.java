// Stand-in for the platform's entry metadata: an entry and its fields (the real platform is not here).
package kd.bos.metadata.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class EntryEntity {

    private final String id;
    private final String key;
    private final Map<String, Field<?>> fields = new LinkedHashMap<>();

    public EntryEntity(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Map<String, Field<?>> getFields() {
        return fields;
    }
}
