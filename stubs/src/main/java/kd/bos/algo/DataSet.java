// Stand-in for the platform's data set (the real platform is not here): rows in memory plus their columns.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.orm.MemoryStore;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private Iterator<Object[]> source;
    private int pos;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    DataSet(RowMeta meta, Iterator<Object[]> source) {
        this(meta, new ArrayList<>());
        this.source = source;
    }

    // Stand-in only: all rows (read from the source iterator on first use).
    public List<Object[]> rows() {
        if (source != null) {
            source.forEachRemaining(rows::add);
            source = null;
        }
        return rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return pos < rows().size();
    }

    public Row next() {
        return new Row(meta, rows().get(pos++));
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return rows().isEmpty();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows()));
    }

    // This set's rows then the other's, under this set's columns.
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows());
        all.addAll(other.rows());
        return new DataSet(meta, all);
    }

    // Sorted by "field [asc|desc]" keys.
    public DataSet orderBy(String[] keys) {
        List<Object[]> sorted = new ArrayList<>(rows());
        sorted.sort(MemoryStore.order(String.join(",", keys), r -> f -> r[index(f)]));
        return new DataSet(meta, sorted);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    int index(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("No column '" + field + "'");
        }
        return i;
    }

    public void close() {
    }
}
