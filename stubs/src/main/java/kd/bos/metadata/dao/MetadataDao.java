// Stand-in for the platform's metadata store: entity and form metadata built from metadata/<number>.json (the real platform is not here).
package kd.bos.metadata.dao;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class MetadataDao {

    // The id is the number itself; "" when there is no metadata file of that number.
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.readJson(number).isEmpty() ? "" : number;
    }

    // A FormMetadata or an EntityMetadata, or null when there is no metadata file.
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Map<String, Object> json = EntityMetadataCache.readJson(id);
        if (json.isEmpty()) {
            return null;
        }
        Map<String, Object> fields = map(json.get("fields"));
        Map<String, Object> entries = map(json.get("entries"));
        if (category == MetaCategory.Form) {
            FormMetadata form = new FormMetadata();
            form.getItems().add(new BillFormAp(id, id));
            for (String key : fields.keySet()) {
                form.getItems().add(new FieldAp(key, key));
            }
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                EntryAp entryAp = new EntryAp(e.getKey(), e.getKey());
                form.getItems().add(entryAp);
                for (String key : map(e.getValue()).keySet()) {
                    EntryFieldAp col = new EntryFieldAp(e.getKey() + "." + key, key);
                    entryAp.getItems().add(col);
                    form.getItems().add(col);
                }
            }
            return form;
        }
        EntityMetadata entity = new EntityMetadata();
        addFields(entity.getFields(), fields);
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            EntryEntity entry = new EntryEntity(e.getKey());
            addFields(entry.getFields(), map(e.getValue()));
            entity.getEntries().put(e.getKey(), entry);
        }
        return entity;
    }

    // A "decimal" field is a DecimalField.
    private static void addFields(Map<String, Field<?>> to, Map<String, Object> fields) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            to.put(f.getKey(), "decimal".equals(f.getValue()) ? new DecimalField() : new Field<Object>());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o == null ? Collections.<String, Object>emptyMap() : (Map<String, Object>) o;
    }
}
