/*
 * Maps the pur_receipt bill onto the reconciliation mapping extension point by returning field
 * paths, a check type, extra select columns and a sort order. Settlement org, supplier, the
 * ischeckorinvoice field, summed quantity and material are entry fields under materialentry, while
 * purchase org and writeoffflag are header fields. The unmatched-quantity and center-settle keys
 * are empty. Filter maps come from PurCheckMappingUtils. The select string signs quantities and
 * amounts by the isreturn flag, because this bill has no businessdirect field.
 */
package kd.scm.common.checkmapping;

import java.util.Map;

import kd.sdk.scm.common.extpoint.IPurInstockCheckMappingService;

/**
 * 采购收货单参与对账映射标准插件
 *
 */
public final class PurReceiptCheckMappingServicePlugin implements IPurInstockCheckMappingService {

    @Override
    public String getEntityKey() {
        return "pur_receipt";
    }

    @Override
    public String getConditionEntryKey(Boolean isPur) {
        // A null isPur throws NullPointerException on unboxing; true gives pur_receipt and false
        // gives scp_receipt.
        if (isPur) {
            return "pur_receipt";
        } else {
            return "scp_receipt";
        }
    }

    @Override
    public String getSettleorgKey() {
        return "materialentry.entrysettleorg";
    }

    /**
     * 采购收货单供应商字段为分录字段
     *
     * @return
     */
    @Override
    public String getSupplierKey() {
        return "materialentry.settlesup";
    }

    /**
     * 是否高级核销或发票核销字段为分录字段
     *
     * @return
     */
    @Override
    public String getIsCheckorInvoiceKey() {
        return "materialentry.ischeckorinvoice";
    }

    /**
     * 高级核销单据在标准单据模式且使用单据核销时，标记字段键，一般为writeoffflag
     *
     * @return
     */
    @Override
    public String getWriteOffFlagKey() {
        return "writeoffflag";
    }

    @Override
    public String getSumCheckQtyKey() {
        return "materialentry.sumcheckqty";
    }

    /**
     * 默认实现为null
     *
     * @return
     */
    @Override
    public String getSumCheckTaxAmountKey() {
        // Returns null, unlike the claim mapping, which returns an empty string for this key.
        return null;
    }

    /**
     * 采购收货单对账单生成时，对账单物料控制对象为分录上的物料，返回属性字符串
     *
     * @return
     */
    @Override
    public String getMaterialKey() {
        return "materialentry.material";
    }

    /**
     * 采购收货单对账时的采购组织字段，返回org
     *
     * @return
     */
    @Override
    public String getOrgKey() {
        return "org";
    }

    /**
     * 是否显示已核销金额字段，此处返回空
     *
     * @return
     */
    @Override
    public String showmatchedKey() {
        // Empty here, while the inbound and return mappings point to materialentry.unmatchqty.
        return "";
    }

    /**
     * 是否是中心结算字段，此处返回空
     */
    @Override
    public String isCenterSettleKey() {
        return "";
    }

    /**
     * 返回对账单据类型
     *
     * @return
     */
    @Override
    public String getCheckTypes() {
        // Receipts use check type 1, while the inbound and return mappings use 2.
        return "1";
    }

    @Override
    public String getLineTypeOrPurType(String jointSystemType) {
        // Only the exact string self selects the entry line type; any other value, null included,
        // selects the purchase type.
        if ("self".equals(jointSystemType)) {
            return "materialentry.linetype";
        } else {
            return "materialentry.purtype";
        }
    }

    @Override
    public Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey) {
        return PurCheckMappingUtils.wrapCustomFilterMap(params, entityKey);
    }

    @Override
    public Map<String, Map<String, Object>> wrapVmiFilterMap() {
        return PurCheckMappingUtils.wrapVmiFilterMap();
    }

    @Override
    public String getSelectFieldString(StringBuilder queryStr) {
        // The shared selects come first, so the columns below follow them in the builder.
        PurCheckMappingUtils.getCustomSearchSelects(queryStr);
        queryStr.append(",").append("materialentry").append(".linetype.controlcriterion controlcriterion");
        // With sumcheckqty stored as 5 or -5, a row whose isreturn is 1 yields -5 and every other
        // row yields 5; the amount column below follows the same rule.
        queryStr.append(",").append("(case when (isreturn='1') then -1  else 1 end)*abs(materialentry.sumcheckqty) sumcheckqty");
        queryStr.append(",").append("(case when (isreturn='1') then -1  else 1 end)*abs(materialentry.sumcheckamt) sumcheckamt");
        queryStr.append(",").append("null businessdirect");// 采购收货单没有单据去向字段,给个空值占位
        return queryStr.toString();
    }

    /**
     * 返回排序的字段字符串，多个字段用逗号分隔
     *
     * @return
     */
    @Override
    public String getOrderBys() {
        StringBuilder sb = new StringBuilder();
        // Produces billdate DESC,billno DESC: latest bill date first, with ties ordered by
        // descending bill number.
        sb.append("billdate").append(" DESC,").append("billno").append(" DESC");
        return sb.toString();
    }
}
