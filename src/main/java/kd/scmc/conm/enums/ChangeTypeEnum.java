/*
 * Stored codes for how a change bill row differs: A for added, B for updated, C for cancelled.
 */
package kd.scmc.conm.enums;

/**
 * 分录变更类型
 */
public enum ChangeTypeEnum {
    ADDNEW("A"),
    UPDATE("B"),
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
