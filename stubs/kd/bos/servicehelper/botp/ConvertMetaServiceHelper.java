// Stand-in for the host platform (not product code): table ids of entities' entries, one stable id
// per entity and entry; the header's entry key is the entity number itself.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {

    private static final Map<String, Long> TABLE_IDS = new HashMap<>();

    public static synchronized TableDefine loadTableDefine(String entityNumber, String entryKey) {
        return new TableDefine(TABLE_IDS.computeIfAbsent(entityNumber + "." + entryKey, k -> TABLE_IDS.size() + 1L));
    }
}
