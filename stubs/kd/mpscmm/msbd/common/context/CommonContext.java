// Stand-in for the base-data module kd.mpscmm (not product code): which fields of a bill hold an
// amount plan: its entity, plan entry, row amount, row rate, header total and row change type.
package kd.mpscmm.msbd.common.context;

public class CommonContext {

    private final String entityKey;
    private final String entryKey;
    private final String amountKey;
    private final String rateKey;
    private final String totalKey;
    private final String changeTypeKey;

    public CommonContext(String entityKey, String entryKey, String amountKey, String rateKey, String totalKey,
            String changeTypeKey) {
        this.entityKey = entityKey;
        this.entryKey = entryKey;
        this.amountKey = amountKey;
        this.rateKey = rateKey;
        this.totalKey = totalKey;
        this.changeTypeKey = changeTypeKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getAmountKey() {
        return amountKey;
    }

    public String getRateKey() {
        return rateKey;
    }

    public String getTotalKey() {
        return totalKey;
    }

    public String getChangeTypeKey() {
        return changeTypeKey;
    }
}
