// Stand-in for the base-data module kd.mpscmm (not product code): writes an amount in Chinese
// upper-case figures.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;

import cn.hutool.core.convert.Convert;

public class AmountUpperHelper {

    public static String amountConvertUppercase(BigDecimal amount, String currencyNumber) {
        return Convert.digitToChinese(amount);
    }
}
