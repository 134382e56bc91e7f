/*
 * Pairs each execution-control option with a display name and a stored code. Combined codes keep
 * the fixed order M, N, P, so M&N exists but N&M does not. O stands for no control.
 */
package kd.scmc.conm.enums;

/**
 * 合同执行控制：M 金额，N 数量，P 单价，组合值以 & 连接
 */
public enum ExcuteControlEnum {
    AMOUNT("金额", "M"),
    QTY("数量", "N"),
    PRICE("单价", "P"),
    AMOUNT_QTY("金额、数量", "M&N"),
    AMOUNT_PRICE("金额、单价", "M&P"),
    AMOUNT_QTY_PRICE("金额、数量、单价", "M&N&P"),
    NOCONTROL("无需控制", "O");

    private final String name;
    private final String value;

    ExcuteControlEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
