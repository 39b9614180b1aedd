// Stand-in for the platform's group-by builder (the real platform is not here): group columns then the sums.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.Expr;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groups;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groups) {
        this.source = source;
        this.groups = groups;
    }

    /**
     * Sum is the only aggregate this stub offers; the platform's group-by builder also has count,
     * max and min.
     */
    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    public DataSet finish() {
        Field[] fields = new Field[groups.length + sums.size()];
        for (int i = 0; i < groups.length; i++) {
            fields[i] = new Field(groups[i], source.getRowMeta().getField(source.index(groups[i])).getDataType());
        }
        for (int i = 0; i < sums.size(); i++) {
            fields[groups.length + i] = new Field(sums.get(i), DataType.BigDecimalType);
        }
        Map<List<String>, Object[]> out = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            Object[] key = new Object[groups.length];
            for (int i = 0; i < groups.length; i++) {
                key[i] = row[source.index(groups[i])];
            }
            List<String> k = new ArrayList<>();
            for (Object v : key) {
                k.add(v instanceof Number ? Expr.toStr(Expr.toDecimal(v).stripTrailingZeros()) : Expr.toStr(v));
            }
            Object[] g = out.computeIfAbsent(k, x -> Arrays.copyOf(key, fields.length));
            for (int i = 0; i < sums.size(); i++) {
                BigDecimal v = Expr.toDecimal(row[source.index(sums.get(i))]);
                BigDecimal s = (BigDecimal) g[groups.length + i];
                g[groups.length + i] = v == null ? s : s == null ? v : s.add(v);
            }
        }
        return new DataSet(new RowMeta(fields), new ArrayList<>(out.values()));
    }
}
