// Stand-in for the platform's base form data model: a model over one DynamicObject of the form's entity (the real platform is not here).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public abstract class AbstractFormDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    // A field of an entry is read on that entry's row; a header field on the header.
    public Object getValue(String key, int row) {
        DynamicObjectCollection rows = entryOf(key);
        return rows == null ? dataEntity.get(key) : rows.get(row).get(key);
    }

    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    public void setValue(String key, Object value, int row) {
        DynamicObjectCollection rows = entryOf(key);
        if (rows == null) {
            dataEntity.set(key, value);
        } else {
            rows.get(row).set(key, value);
        }
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    // No change events fire in the stand-in, so there is nothing to hold back.
    public void beginInit() {
    }

    public void endInit() {
    }

    // The entry whose rows have the field, or null for a header field.
    private DynamicObjectCollection entryOf(String key) {
        for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (prop.isEntry() && prop.getEntryType().getProperty(key) != null) {
                return dataEntity.getDynamicObjectCollection(prop.getName());
            }
        }
        return null;
    }
}
