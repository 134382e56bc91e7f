/*
 * Numbers the billentry rows of contract bills. It either renumbers every row or fills the missing
 * numbers after the highest existing one.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 分录行号助手
 */
public class RowNumHelper {

    /**
     * 生成 billentry 的行号（lineno）：reset 为真时全部从 1 重排，否则只给没有行号的行接着最大行号编号
     */
    public static void generateRowNum(DynamicObject[] bills, Boolean reset) {
        // A null reset counts as false.
        boolean isReset = Boolean.TRUE.equals(reset);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
            long lineNo = 0L;
            if (!isReset) {
                for (DynamicObject row : rows) {
                    lineNo = Math.max(lineNo, row.getLong("lineno"));
                }
            }
            // Example: line numbers 3, 0, 5 become 3, 6, 5. With reset they become 1, 2, 3.
            for (DynamicObject row : rows) {
                if (isReset || row.getLong("lineno") == 0L) {
                    row.set("lineno", Long.valueOf(++lineNo));
                }
            }
        }
    }
}
