/*
 * Stored validity codes: A for a contract not yet in effect, B for one in effect.
 */
package kd.scmc.conm.enums;

/**
 * 合同生效状态
 */
public enum BizValidStatusEnum {
    UNVALID("A"),
    VALID("B");

    private final String value;

    BizValidStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
