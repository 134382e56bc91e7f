/*
 * Stored code A for a contract that has not been terminated. This is the only value defined.
 */
package kd.scmc.conm.enums;

/**
 * 合同终止状态
 */
public enum BizTerminateStatusEnum {
    UNTERMINATE("A");

    private final String value;

    BizTerminateStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
