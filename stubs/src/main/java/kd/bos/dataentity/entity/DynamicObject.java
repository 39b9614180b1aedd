// Stand-in for the platform's data object (the real platform is not here): a bill, entry row, base data row or plain query row.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.Expr;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            values.put(p.getName(), p.isEntry() ? new DynamicObjectCollection(p.getEntryType(), this) : p.getDefault());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    // The reference property behind "<ref>_id", or null.
    private DynamicProperty refOf(String name) {
        DynamicProperty p = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        return p != null && p.isRef() ? p : null;
    }

    // Stand-in only: the stored value without loading a reference (a reference gives its DynamicObject or id).
    public Object getRaw(String name) {
        if (type.getProperty(name) != null) {
            return values.get(name);
        }
        DynamicProperty ref = refOf(name);
        if (ref != null) {
            Object v = values.get(ref.getName());
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? 0L : v;
        }
        throw new IllegalArgumentException(noProperty(name));
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            Object v = values.get(name);
            if (p.isRef() && v instanceof Long) {
                // The id stays when the store has no such row (the reference then reads as null).
                DynamicObject ref = MemoryStore.loadRef(p.getTypeName(), (Long) v);
                if (ref != null) {
                    values.put(name, ref);
                }
                return ref;
            }
            return v;
        }
        if (refOf(name) != null) {
            return getRaw(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object o = get(name.substring(0, dot));
            return o instanceof DynamicObject ? ((DynamicObject) o).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException(noProperty(name));
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            if (p.isEntry()) {
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getEntryType(), this);
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
                values.put(name, rows);
            } else {
                values.put(name, p.convert(value));
            }
            return;
        }
        DynamicProperty ref = refOf(name);
        if (ref != null) {
            set(ref.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
            return;
        }
        if (type.isOpen()) {
            type.addProperty(new DynamicProperty(name, "any", null));
            values.put(name, value);
            return;
        }
        throw new IllegalArgumentException(noProperty(name));
    }

    // An entry row's fields are in its bill's file.
    private String noProperty(String name) {
        DynamicObjectType file = parent instanceof DynamicObject ? ((DynamicObject) parent).type : type;
        return "No property '" + name + "' on '" + type.getName() + "' (add it to metadata/" + file.getName() + ".json)";
    }

    public String getString(String name) {
        return Expr.toStr(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Expr.toDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public int getInt(String name) {
        Long v = Expr.toLong(get(name));
        return v == null ? 0 : v.intValue();
    }

    public long getLong(String name) {
        DynamicProperty p = type.getProperty(name);
        Long v = Expr.toLong(p != null && p.isRef() ? getRaw(name) : get(name));
        return v == null ? 0L : v;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Expr.toBool(get(name)));
    }

    public Date getDate(String name) {
        return Expr.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    // Stand-in only: a deep copy as the store keeps it; references become ids.
    public DynamicObject deepCopy() {
        DynamicObject c = new DynamicObject(type);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            Object v = values.get(p.getName());
            if (p.isEntry()) {
                DynamicObjectCollection rows = (DynamicObjectCollection) c.values.get(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.deepCopy());
                }
            } else if (p.isRef() && v instanceof DynamicObject) {
                c.values.put(p.getName(), p.convert(((DynamicObject) v).getPkValue()));
            } else {
                c.values.put(p.getName(), v);
            }
        }
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
