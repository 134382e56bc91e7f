// Stand-in for the base-data module kd.mpscmm (not product code): checks each material row's
// configured code against the row's material, and, when asked, that configured materials have one.
package kd.mpscmm.msbd.opvalidate.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ConfiguredCodeValidator extends AbstractValidator {

    /**
     * A row's configuredcode must name the row material's master; with ischeckmustinput true, a
     * material whose master has configproperties "2" needs a configuredcode.
     */
    @Override
    public void validate() {
        boolean checkMustInput = Boolean.parseBoolean(String.valueOf(getValidation().get("ischeckmustinput")));
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObjectCollection rows = data.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                DynamicObject material = row.getDynamicObject("material");
                DynamicObject configuredCode = row.getDynamicObject("configuredcode");
                long masterId = material == null ? 0L : material.getLong("masterid");
                if (configuredCode != null && configuredCode.getLong("material") != masterId) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("物料明细第%1$s行的配置号“%2$s”不属于该行物料。",
                            "ConfiguredCodeValidator_0", "mpscmm-msbd-opplugin", new Object[0]), i + 1,
                            configuredCode.getString("number")));
                } else if (checkMustInput && configuredCode == null && material != null
                        && "2".equals(material.getString("masterid.configproperties"))) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("物料明细第%1$s行的物料为配置件，配置号必录。",
                            "ConfiguredCodeValidator_1", "mpscmm-msbd-opplugin", new Object[0]), i + 1));
                }
            }
        }
    }
}
