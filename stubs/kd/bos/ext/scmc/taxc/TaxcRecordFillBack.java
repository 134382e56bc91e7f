// Stand-in for the host's tax add-on (not product code): the header values a tax fill-back writes
// into a bill, by field key.
package kd.bos.ext.scmc.taxc;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaxcRecordFillBack {

    private final Map<String, Object> headValues = new LinkedHashMap<>();

    public void setHeadValue(String field, Object value) {
        headValues.put(field, value);
    }

    public Map<String, Object> getHeadValues() {
        return headValues;
    }
}
