// Stand-in for the host platform (not product code): one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {

    Object get(String field);

    Long getLong(String field);

    Boolean getBoolean(String field);

    BigDecimal getBigDecimal(String field);
}
