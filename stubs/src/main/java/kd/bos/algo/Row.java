// Stand-in for the platform's data set row (the real platform is not here).
package kd.bos.algo;

import kd.bos.orm.query.Expr;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("No column '" + field + "'");
        }
        return values[i];
    }

    public Long getLong(String field) {
        return Expr.toLong(get(field));
    }
}
