/*
 * Stored code B for a contract whose scope is limited to chosen organisations. This is the only
 * value defined.
 */
package kd.scmc.conm.enums;

/**
 * 合同适用范围
 */
public enum ContractSuitScopeEnum {
    CHOSENORG("B");

    private final String value;

    ContractSuitScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
