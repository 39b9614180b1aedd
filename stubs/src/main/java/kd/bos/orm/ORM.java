// Stand-in for the platform's ORM entry point (the real platform is not here), on the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    // Reads the rest of the data set into plain objects, one property per column; the set is closed.
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        Field[] fields = dataSet.getRowMeta().getFields();
        for (Field f : fields) {
            type.addProperty(new DynamicProperty(f.getName(), "any", null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                o.set(fields[i].getName(), row.get(i));
            }
            rows.add(o);
        }
        dataSet.close();
        return rows;
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return toPlainDynamicObjectCollection(MemoryStore.query(entityName, selectFields, filters, null, -1));
    }
}
