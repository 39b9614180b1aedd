// Stand-in for the platform's entity property (the real platform is not here).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.Expr;

public class DynamicProperty implements IDataEntityProperty {

    private static final List<String> SIMPLE = Arrays.asList("text", "decimal", "integer", "long", "boolean", "date", "any");

    private final String name;
    private final String typeName;
    private final DynamicObjectType entryType;

    // typeName: text, decimal, integer, long, boolean, date, any (untyped), entry, or a referenced entity number.
    public DynamicProperty(String name, String typeName, DynamicObjectType entryType) {
        this.name = name;
        this.typeName = typeName;
        this.entryType = entryType;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean isEntry() {
        return entryType != null;
    }

    public boolean isRef() {
        return entryType == null && !SIMPLE.contains(typeName);
    }

    // The row type of an entry property.
    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    public Object getDefault() {
        switch (typeName) {
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return false;
            case "text":
                return "";
            default:
                return null;
        }
    }

    // The value as stored for this type; a reference keeps a DynamicObject or its id (Long).
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        switch (typeName) {
            case "decimal":
                return Expr.toDecimal(v);
            case "integer":
                Long l = Expr.toLong(v);
                return l == null ? null : l.intValue();
            case "long":
                return Expr.toLong(v);
            case "boolean":
                return Expr.toBool(v);
            case "date":
                return Expr.toDate(v);
            case "text":
                return Expr.toStr(v);
            case "any":
                return v;
            default:
                if (v instanceof DynamicObject) {
                    return v;
                }
                Long id = Expr.toLong(v);
                return id == null || id == 0 ? null : id;
        }
    }
}
