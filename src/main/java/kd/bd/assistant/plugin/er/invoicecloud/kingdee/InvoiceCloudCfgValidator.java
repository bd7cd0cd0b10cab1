/*
 * Validates invoice cloud configs: unless the er_stdconfig setting invoicecloud.invoicecloudxh
 * holds exactly "true", each entity must have non-blank client_id, clients and clientkey.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

class InvoiceCloudCfgValidator extends AbstractValidator {
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The setting row must exist, because getString is called on the result. It is queried
            // again for each entity.
            DynamicObject queryXH = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", "invoicecloud.invoicecloudxh")});
            String value = queryXH.getString("value");
            boolean isXHEnable = false;
            // The comparison is exact and case-sensitive, so "TRUE" or " true" count as disabled.
            if (StringUtils.equals(value, "true")) {
                isXHEnable = true;
            }

            if (!isXHEnable && (StringUtils.isBlank(dataEntity.getString("client_id")) || StringUtils.isBlank(dataEntity.getString("clients")) || StringUtils.isBlank(dataEntity.getString("clientkey")))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请录入发票云“组织标识”、“客户端标识”、“接入标识”。", "ErKdInvoiceCloudCfgSaveOp_0", "bd-assistant-formplugin"));
            }
        }

    }
}
