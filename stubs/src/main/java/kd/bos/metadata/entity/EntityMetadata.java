// Stand-in for the platform's entity metadata: header fields and entries, built from metadata/<number>.json (the real platform is not here).
package kd.bos.metadata.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {

    private final Map<String, Field<?>> fields = new LinkedHashMap<>();
    private final Map<String, EntryEntity> entries = new LinkedHashMap<>();

    public Map<String, Field<?>> getFields() {
        return fields;
    }

    public Map<String, EntryEntity> getEntries() {
        return entries;
    }
}
