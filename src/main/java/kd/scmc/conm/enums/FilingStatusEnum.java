/*
 * Stored codes for a contract's filing status: A for not yet filed, B for filed.
 */
package kd.scmc.conm.enums;

/**
 * 合同备案状态
 */
public enum FilingStatusEnum {
    UNFILED("A"),
    FILED("B");

    private final String value;

    FilingStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
