/*
 * Maps the pur_instock bill onto the reconciliation mapping extension point by returning field
 * paths, a check type, extra select columns and a sort order. Settlement org, supplier, the
 * ischeckorinvoice field, summed quantity, material and unmatched quantity are entry fields under
 * materialentry, while purchase org, writeoffflag and iscentersettle are header fields. Filter
 * maps come from PurCheckMappingUtils. The select string signs quantities and amounts by
 * businessdirect, so return rows come out negative.
 */
package kd.scm.common.checkmapping;

import java.util.Map;

import kd.sdk.scm.common.extpoint.IPurInstockCheckMappingService;

/**
 * 采购入库单参与对账映射标准插件
 *
 */
public final class PurInstockCheckMappingServicePlugin implements IPurInstockCheckMappingService {

    @Override
    public String getEntityKey() {
        return "pur_instock";
    }

    @Override
    public String getConditionEntryKey(Boolean isPur) {
        // A null isPur throws NullPointerException on unboxing; true gives pur_instock and false
        // gives scp_instock.
        if (isPur) {
            return "pur_instock";
        } else {
            return "scp_instock";
        }
    }

    @Override
    public String getSettleorgKey() {
        return "materialentry.entrysettleorg";
    }

    /**
     * 采购入库单供应商字段为分录字段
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

    /**
     * 采购入库单求和校验数量字段为分录字段
     *
     * @return
     */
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
        // Returns null here, whereas the claim mapping returns an empty string for the same key.
        return null;
    }

    /**
     * 采购入库单对账单生成时，对账单物料控制对象为分录上的物料，返回属性字符串
     *
     * @return
     */
    @Override
    public String getMaterialKey() {
        return "materialentry.material";
    }

    /**
     * 采购入库单对账时的采购组织字段，返回org
     *
     * @return
     */
    @Override
    public String getOrgKey() {
        return "org";
    }

    /**
     * 是否是中心结算字段
     */
    @Override
    public String isCenterSettleKey() {
        return "iscentersettle";
    }

    /**
     * 是否显示已核销金额字段
     *
     * @return
     */
    @Override
    public String showmatchedKey() {
        return "materialentry.unmatchqty";
    }

    /**
     * 返回对账单据类型
     *
     * @return
     */
    @Override
    public String getCheckTypes() {
        // The same check type as the return mapping; the receipt mapping returns 1.
        return "2";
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
        // The shared selects are appended first, so the four columns below follow them in the
        // builder.
        PurCheckMappingUtils.getCustomSearchSelects(queryStr);
        queryStr.append(",").append("materialentry").append(".linetype.controlcriterion controlcriterion");
        // The sign comes from businessdirect: with sumcheckqty stored as 5 or -5, a return row
        // yields -5 and any other row yields 5; sumcheckamt on the next line follows the same
        // rule.
        queryStr.append(",").append("(case when (businessdirect='return') then -1  else 1 end)*abs(materialentry.sumcheckqty) sumcheckqty");
        queryStr.append(",").append("(case when (businessdirect='return') then -1  else 1 end)*abs(materialentry.sumcheckamt) sumcheckamt");
        queryStr.append(",").append("businessdirect businessdirect");
        return queryStr.toString();
    }

    /**
     * 获取排序的字段字符串，多个字段用逗号分隔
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
