/*
 * Stored codes for a contract's change status: B while a change is in progress, C once it has
 * taken effect.
 */
package kd.scmc.conm.enums;

/**
 * 合同变更状态
 */
public enum BizChangeStatusEnum {
    CHANGING("B"),
    CHANGED("C");

    private final String value;

    BizChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
