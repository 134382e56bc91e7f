// Stand-in for the base-data module kd.mpscmm (not product code): operator group types.
package kd.mpscmm.msbd.common.enums;

public enum OperatorGrpTypeEnum {

    SALEGRP("SALEGRP");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
