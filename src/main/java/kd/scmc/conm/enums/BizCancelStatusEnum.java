/*
 * Maps the cancelled contract status to its stored code B. This is the only value defined.
 */
package kd.scmc.conm.enums;

/**
 * 合同作废状态
 */
public enum BizCancelStatusEnum {
    CANCEL("B");

    private final String value;

    BizCancelStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
