/*
 * Stored codes A to D for a contract's review status, ranging from not reviewed to not passed.
 */
package kd.scmc.conm.enums;

/**
 * 合同评审状态
 */
public enum BizReviewStatusEnum {
    UNREVIEW("A"),
    INREVIEW("B"),
    PASS("C"),
    NOPASS("D");

    private final String value;

    BizReviewStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
