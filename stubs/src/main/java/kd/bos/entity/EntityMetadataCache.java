// Stand-in for the platform's entity metadata cache (the real platform is not here): types read from metadata/<number>.json on the classpath.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    // Every entity is a BillEntityType; an entity without a metadata file has only "id". An entity whose file names a
    // "table" is another form of that entity's bills: it gets that entity's type, so it reads and writes the same bills.
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            Map<String, Object> json = readJson(number);
            type = json.containsKey("table") ? getDataEntityType((String) json.get("table")) : read(number, json);
            TYPES.put(number, type);
        }
        return type;
    }

    // Stand-in only: the metadata file as parsed JSON (empty when missing).
    @SuppressWarnings("unchecked")
    public static Map<String, Object> readJson(String number) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                Logger.getLogger(EntityMetadataCache.class.getName()).warning("No metadata/" + number + ".json");
                return Collections.emptyMap();
            }
            return new ObjectMapper().readValue(in, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("Bad metadata/" + number + ".json", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType read(String number, Map<String, Object> json) {
        MainEntityType type = new BillEntityType(number);
        type.addProperty(new DynamicProperty("id", "long", null));
        addFields(type, (Map<String, Object>) json.get("fields"));
        Map<String, Object> entries = (Map<String, Object>) json.get("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                EntityType row = new EntityType(e.getKey());
                row.addProperty(new DynamicProperty("id", "long", null));
                row.addProperty(new DynamicProperty("seq", "integer", null));
                addFields(row, (Map<String, Object>) e.getValue());
                type.addProperty(new DynamicProperty(e.getKey(), "entry", row));
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, Map<String, Object> fields) {
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                type.addProperty(new DynamicProperty(f.getKey(), String.valueOf(f.getValue()), null));
            }
        }
    }
}
