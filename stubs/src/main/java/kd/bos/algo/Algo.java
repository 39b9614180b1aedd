// Stand-in for the platform's data set factory (the real platform is not here).
package kd.bos.algo;

import java.util.Iterator;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    // The rows are pulled from the iterator when the data set is first read.
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        return new DataSet(rowMeta, rows);
    }
}
