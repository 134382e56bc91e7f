// Stand-in for the host platform (not product code): one side of a link between bill rows.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long billId;
    private final Long entryId;
    private final Long tableId;
    private final Long mainTableId;

    public BFRowId(Long billId, Long entryId, Long tableId, Long mainTableId) {
        this.billId = billId;
        this.entryId = entryId;
        this.tableId = tableId;
        this.mainTableId = mainTableId;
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

    /** The table of the bill's header. */
    public Long getMainTableId() {
        return mainTableId;
    }
}
