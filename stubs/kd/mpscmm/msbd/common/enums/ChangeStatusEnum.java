// Stand-in for the base-data module kd.mpscmm (not product code): a bill's change status codes.
package kd.mpscmm.msbd.common.enums;

public enum ChangeStatusEnum {

    CHANGING("B");

    private final String value;

    ChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
