// Stand-in for the platform's join builder (the real platform is not here); on/select change this builder.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.Expr;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private String leftKey;
    private String rightKey;
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
        this.leftFields = left.getRowMeta().getFieldNames();
        this.rightFields = right.getRowMeta().getFieldNames();
    }

    /**
     * Each call replaces the one key pair here, so only single-column joins work, whereas the
     * platform's join builder adds each on() pair as a further join condition.
     */
    public JoinDataSet on(String leftField, String rightField) {
        leftKey = leftField;
        rightKey = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        Field[] fields = new Field[leftFields.length + rightFields.length];
        for (int i = 0; i < fields.length; i++) {
            boolean fromLeft = i < leftFields.length;
            DataSet ds = fromLeft ? left : right;
            String name = fromLeft ? leftFields[i] : rightFields[i - leftFields.length];
            fields[i] = new Field(name, ds.getRowMeta().getField(ds.index(name)).getDataType());
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows()) {
            boolean matched = false;
            for (Object[] r : right.rows()) {
                if (Expr.eq(l[left.index(leftKey)], r[right.index(rightKey)])) {
                    matched = true;
                    out.add(row(l, r));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                out.add(row(l, null));
            }
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private Object[] row(Object[] l, Object[] r) {
        Object[] row = new Object[leftFields.length + rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            row[i] = l[left.index(leftFields[i])];
        }
        for (int i = 0; r != null && i < rightFields.length; i++) {
            row[leftFields.length + i] = r[right.index(rightFields[i])];
        }
        return row;
    }
}
