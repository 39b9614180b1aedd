/*
 * Maps the pur_claim bill onto the reconciliation mapping extension point by returning fixed field
 * paths, a built-in filter map, extra select columns and a sort order. Settlement org, supplier
 * and purchase org come from header fields, while material, line type and purchase type come from
 * the materialentry entry. Many of the keys come back as empty strings. Unlike the inbound,
 * receipt and return mappings, it builds its filter map locally instead of calling
 * PurCheckMappingUtils, and it selects constant placeholder columns under the shared aliases.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.sdk.scm.common.extpoint.IPurInstockCheckMappingService;

/**
 * 采购索赔单参与对账映射标准插件
 *
 */
public final class PurClaimCheckMappingServicePlugin implements IPurInstockCheckMappingService {
    @Override
    public String getEntityKey() {
        return "pur_claim";
    }

    /**
     * isPur is a boxed Boolean unboxed by the test, so a null argument throws
     * NullPointerException; true gives pur_claim and false gives scp_claim.
     */
    @Override
    public String getConditionEntryKey(Boolean isPur) {
        if (isPur) {
            return "pur_claim";
        } else {
            return "scp_claim";
        }
    }

    /**
     * Read from the header org field, whereas the other mappings read settlement org from
     * materialentry.entrysettleorg.
     */
    @Override
    public String getSettleorgKey() {
        return "org";
    }

    /**
     * 供应商字段为单据头字段（supplier）
     *
     * @return
     */
    @Override
    public String getSupplierKey() {
        return "supplier";
    }


    /**
     * 是否高级核销或发票核销字段，此处返回空
     *
     * @return
     */
    @Override
    public String getIsCheckorInvoiceKey() {
        return "";
    }

    /**
     * 高级核销单据在标准单据模式且使用阶段核销时，标记字段键，一般为writeoffflag
     *
     * @return
     */
    @Override
    public String getWriteOffFlagKey() {
        return "";
    }

    /**
     * 求和校验数量字段，此处返回空
     *
     * @return
     */
    @Override
    public String getSumCheckQtyKey() {
        return "";
    }

    /**
     * 求和校验金额字段，此处返回空
     *
     * @return
     */
    @Override
    public String getSumCheckTaxAmountKey() {
        return "";
    }

    /**
     * 采购索赔单对账时需要做物料控制，返回属性字符串
     *
     * @return
     */
    @Override
    public String getMaterialKey() {
        return "materialentry.materialid";
    }

    /**
     * 采购索赔单对账时的采购组织字段，返回字段属性
     *
     * @return
     */
    @Override
    public String getOrgKey() {
        return "purorg";
    }

    /**
     * 是否显示已核销金额，已核销数量和匹配中数量等的字段，此处返回空
     *
     * @return
     */
    @Override
    public String showmatchedKey() {
        return "";
    }

    /**
     * 是否为中心结算字段，此处返回空
     *
     * @return
     */
    @Override
    public String isCenterSettleKey() {
        return "";
    }

    /**
     * 返回对账单据类型，此处返回空
     *
     * @return
     */
    @Override
    public String getCheckTypes() {
        return "";
    }

    /**
     * Only the exact string self selects the entry line type; any other value, including null
     * because the literal is the receiver of equals, selects the purchase type.
     */
    @Override
    public String getLineTypeOrPurType(String jointSystemType) {
        if ("self".equals(jointSystemType)) {
            return "materialentry.linetype";
        } else {
            return "materialentry.purtype";
        }
    }

    @Override
    public Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey) {
        // Each outer key is a field name and its inner map pairs an operator with a value; neither
        // params nor entityKey is read.
        Map<String, Map<String, Object>> filterMap = new HashMap<>();

        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("=", "1");
        filterMap.put("processingtype", paramMap);
        Map<String, Object> cfmstatusMap = new HashMap<>(1);
        cfmstatusMap.put("=", "B");
        filterMap.put("cfmstatus", cfmstatusMap);

        // 可对账含税金额（checksumtaxamount）小于等于0的过滤条件
        String sumCheckTaxAmountKey = "checksumtaxamount";
        // The key is a fixed literal rather than the result of getSumCheckTaxAmountKey, which
        // returns empty, so this branch runs on every call and stores a prebuilt QFilter under the
        // qfilter key instead of an operator.
        if (StringUtils.isNotBlank(sumCheckTaxAmountKey)) {
            Map<String, Object> taxamountMap = new HashMap<>(1);
            QFilter qf = new QFilter(sumCheckTaxAmountKey, "<=", BigDecimal.ZERO);
            // The or joins the header total with the entry amount, so the condition holds when
            // either one is zero or negative.
            qf.or("materialentry.checktaxamount", "<=", BigDecimal.ZERO);
            taxamountMap.put("qfilter", qf);
            filterMap.put(sumCheckTaxAmountKey, taxamountMap);
        }
        return filterMap;
    }

    @Override
    public Map<String, Map<String, Object>> wrapVmiFilterMap() {
        return new HashMap<>();
    }

    /**
     * 获取索赔单对账扩展出来的selectString
     *
     * @return
     */
    @Override
    public String getSelectFieldString(StringBuilder queryStr) {
        // Appends to the caller's builder in place and returns its whole text; the constants 1 and
        // 0 fill the sumcheckqty and sumcheckamt aliases that the other mappings compute from
        // entry fields.
        queryStr.append(",").append("controlcriterion controlcriterion");
        queryStr.append(",").append("1 sumcheckqty");
        queryStr.append(",").append("0 sumcheckamt");
        queryStr.append(",").append("null businessdirect");// 索赔单没有单据去向字段,给个空值占位
        return queryStr.toString();
    }

    /**
     * 返回排序的字段字符串，多个字段用逗号分隔
     *
     * @return
     */
    @Override
    public String getOrderBys() {
        // Produces billdate DESC,billno DESC: latest bill date first, with ties ordered by
        // descending bill number.
        StringBuilder sb = new StringBuilder();
        sb.append("billdate").append(" DESC,").append("billno").append(" DESC");
        return sb.toString();
    }

}
