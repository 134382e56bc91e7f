// Stand-in for the base-data module kd.mpscmm (not product code): the fields the amount plan
// calculation reads, per contract entity.
package kd.mpscmm.msbd.business.helper;

import java.util.HashSet;
import java.util.Set;

public class AmountPlanContextHelper {

    private static final Set<String> CONTRACTS =
            Set.of("conm_purcontract", "conm_xpurcontract", "conm_salcontract", "conm_xsalcontract");

    /** A new mutable set; empty for entities other than the four contracts. */
    public static Set<String> getAllPossibleDimFieldPaths(String entityKey) {
        Set<String> paths = new HashSet<>();
        if (CONTRACTS.contains(entityKey)) {
            paths.addAll(Set.of("payentry", "payamount", "payrate", "payentrychangetype", "totalallamount",
                    "settlecurrency"));
        }
        return paths;
    }
}
