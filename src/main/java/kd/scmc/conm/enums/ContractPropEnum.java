/*
 * Stored code A for the contract property of a bill. This is the only value defined.
 */
package kd.scmc.conm.enums;

/**
 * 合同属性
 */
public enum ContractPropEnum {
    CONTRACT("A");

    private final String value;

    ContractPropEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
