// Stand-in for the host platform (not product code): rows of a query, read once or iterated.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    boolean hasNext();

    Row next();

    DataSet copy();

    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
