// Stand-in for the host platform (not product code): a grouping of a data set being built.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    DataSet finish();
}
