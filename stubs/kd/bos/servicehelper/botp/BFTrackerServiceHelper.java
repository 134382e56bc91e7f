// Stand-in for the host platform (not product code): the source rows of bill rows, from the links
// in the store (host.Store.LINKS).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;

public class BFTrackerServiceHelper {

    /** One row per link from the given entry rows of the entity to their source rows. */
    public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        List<BFRow> rows = new ArrayList<>();
        for (Map<String, Object> link : Store.LINKS) {
            if (entityNumber.equals(link.get("entity")) && entryKey.equals(link.get("entry"))
                    && Arrays.stream(entryIds).anyMatch(id -> Store.samePk(id, link.get("entryId")))) {
                rows.add(new BFRow(rowId(link, "entity", "entry", "billId", "entryId"),
                        rowId(link, "sEntity", "sEntry", "sBillId", "sEntryId")));
            }
        }
        return rows;
    }

    private static BFRowId rowId(Map<String, Object> link, String entity, String entry, String billId, String entryId) {
        String entityNumber = (String) link.get(entity);
        return new BFRowId(toLong(link.get(billId)), toLong(link.get(entryId)),
                ConvertMetaServiceHelper.loadTableDefine(entityNumber, (String) link.get(entry)).getTableId());
    }

    private static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }
}
