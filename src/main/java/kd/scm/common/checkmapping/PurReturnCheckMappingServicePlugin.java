/*
 * Maps the pur_return bill onto the reconciliation mapping extension point by returning field
 * paths, a check type, extra select columns and a sort order. Its keys match the inbound mapping:
 * settlement org, supplier, summed quantity, material and unmatched quantity are materialentry
 * fields, while org, writeoffflag and iscentersettle are header fields. Filter maps come from
 * PurCheckMappingUtils. Quantities and amounts are forced negative in the select string, with no
 * direction test.
 */
package kd.scm.common.checkmapping;

import java.util.Map;

import kd.sdk.scm.common.extpoint.IPurInstockCheckMappingService;

/**
 * 采购退货单参与对账映射标准插件
 *
 */
public final class PurReturnCheckMappingServicePlugin implements IPurInstockCheckMappingService {

    @Override
    public String getEntityKey() {
        return "pur_return";
    }

    @Override
    public String getConditionEntryKey(Boolean isPur) {
        // A null isPur throws NullPointerException on unboxing; true gives pur_return and false
        // gives scp_return.
        if (isPur) {
            return "pur_return";
        } else {
            return "scp_return";
        }
    }

    @Override
    public String getSettleorgKey() {
        return "materialentry.entrysettleorg";
    }

    /**
     * 采购退货单供应商字段为分录字段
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

    @Override
    public String getSumCheckTaxAmountKey() {
        // Returns null, as the inbound and receipt mappings do; only the claim mapping returns an
        // empty string.
        return null;
    }

    @Override
    public String getMaterialKey() {
        return "materialentry.material";
    }

    @Override
    public String getOrgKey() {
        return "org";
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
     * 是否是中心结算字段
     */
    @Override
    public String isCenterSettleKey() {
        return "iscentersettle";
    }

    /**
     * 返回对账单据类型
     *
     * @return
     */
    @Override
    public String getCheckTypes() {
        // Shares check type 2 with the inbound mapping.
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
        // The shared selects come first, so the columns below follow them.
        PurCheckMappingUtils.getCustomSearchSelects(queryStr);
        queryStr.append(",").append("materialentry").append(".linetype.controlcriterion controlcriterion");
        // The sign is fixed: a stored quantity of 5 or -5 both become -5, so every line of this
        // bill counts negative; the amount on the next line is treated the same way.
        queryStr.append(",").append("-1*abs(materialentry.sumcheckqty) sumcheckqty");
        queryStr.append(",").append("-1*abs(materialentry.sumcheckamt) sumcheckamt");
        queryStr.append(",").append("null as businessdirect");// 采购退货单没有单据去向字段,给个空值占位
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
