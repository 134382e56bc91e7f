// Stand-in for the host platform (not product code): one side of a link between bill rows.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long billId;
    private final Long entryId;
    private final Long tableId;

    public BFRowId(Long billId, Long entryId, Long tableId) {
        this.billId = billId;
        this.entryId = entryId;
        this.tableId = tableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    /** The table of the entry (ConvertMetaServiceHelper.loadTableDefine). */
    public Long getTableId() {
        return tableId;
    }
}
