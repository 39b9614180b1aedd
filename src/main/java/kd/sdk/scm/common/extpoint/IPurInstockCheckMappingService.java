/*
 * Lets each source bill that takes part in the check supply its entity, the field keys the check
 * reads, custom and VMI filter maps, the selected field list and the sort order. No method has a
 * default, so an implementation must provide every one.
 */
package kd.sdk.scm.common.extpoint;

import java.util.Map;

/**
 * 进度核对源单映射插件接口：每个参与对账的源单提供实体、字段键、过滤条件与查询字段
 */
public interface IPurInstockCheckMappingService {

    String getEntityKey();

    String getConditionEntryKey(Boolean isPur);

    String getSettleorgKey();

    String getSupplierKey();

    String getIsCheckorInvoiceKey();

    String getWriteOffFlagKey();

    String getSumCheckQtyKey();

    String getSumCheckTaxAmountKey();

    String getMaterialKey();

    String getOrgKey();

    String isCenterSettleKey();

    String showmatchedKey();

    String getCheckTypes();

    String getLineTypeOrPurType(String jointSystemType);

    Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey);

    Map<String, Map<String, Object>> wrapVmiFilterMap();

    String getSelectFieldString(StringBuilder queryStr);

    String getOrderBys();
}
