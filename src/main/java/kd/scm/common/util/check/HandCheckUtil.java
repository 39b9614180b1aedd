/*
 * Turns source bill detail objects into row maps for a reconciliation page, caches them in the
 * page cache by each detail's group key, and later sums the cached rows into a summary grid.
 * buildMatchData and buildUnMatchData give each detail suffixed fields for matched quantity,
 * amounts and status. putCache then stores one JSON list per group plus a JSON list of the group
 * keys, and getAllDetailCache and getDetailCache read them back, so putCache has to run first.
 * buildVirtualData fills the receiving org and actual bill number from a self-join of the source
 * entity's entries. writeBackSrcBill totals confirmed quantity and amount per source entry for
 * write-back, and getVerifyRowMessage asks a remote service and the conversion tracker whether the
 * selected source bills can still be reconciled.
 */
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BatchCheckUtil;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.CheckUtils;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.MD5Util;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.cal.CalculateUtils;

/**
 * Every member is static; the only state shared between calls is what putCache leaves in the
 * IPageCache passed in, which getGroupKeyCache, getDetailCache and getAllDetailCache read back.
 */
public class HandCheckUtil {
    private static Log log = LogFactory.getLog(HandCheckUtil.class);
    /**
     * 默认最大处理行数
     */
    private static final int MAX_PUR_ENTRY_ROW = 10000;

    /**
     * The bare key stores the JSON list of group keys; the same prefix followed by the MD5 of a
     * group key stores that group's JSON row list as a big object.
     */
    private static final String ALL_PUR_ENTRY_KEY = "scm_pur_allmaterialentry";

    private static final String GROUPKEY = "groupkey";
    /**
     * Per-row field that holds getGroupKey over getMaterialGroups, for example "123-" for
     * srcentryid 123; it is written with the caller's suffix.
     */
    private static final String MATERIAL_GROUPKEY = "materialgroupkey";
    /**
     * Entry key of the summary grid that fillMatchData passes to BatchCheckUtil.fillMatchRowData.
     */
    private static final String CHECKSUM_ENTRY_KEY = "sumentryentity";
    /**
     * Columns kept from the left side of the join in getEntryIdDataMap: the entry's own id and the
     * srcinsentryid it points to.
     */
    private static String[] VIRTUAL_SELECTS = {"entryid", "srcinsentryid"};
    /**
     * Columns kept from the right side of that join: the partner entry's bill number, its
     * srcentryid and its org, which the query aliases as rcvorg.
     */
    private static String[] ACT_SELECTS = {"billno", "srcentryid", "rcvorg"};

    /**
     * 获取最大处理行数，默认 10000
     */
    public static Integer getMaxCheckRow(String formId, String paramKey) {
        // Starting from 10000 means a missing or unreadable parameter still yields a usable limit.
        Integer maxCheckRow = MAX_PUR_ENTRY_ROW;
        try {
            Object maxCheckRowObj = ParamUtil.getBillParam(formId, paramKey);
            if (Objects.nonNull(maxCheckRowObj)) {
                // The cast runs inside the try, so a parameter of any type other than Integer is
                // caught below and the default 10000 is returned, as it is for any failure inside
                // ParamUtil.
                maxCheckRow = (Integer) maxCheckRowObj;
            }
        } catch (Exception e) {
            //默认
        }
        return maxCheckRow;
    }

    public static void put2Map(String groupKey, Map<String, List<Map<String, Object>>> tempMap, Map<String, Object> mapdetail) {
        List<Map<String, Object>> list = tempMap.get(groupKey);
        // A missing group (null) or an empty list gets a fresh list; an existing list is appended
        // in place, and the put stores that same list again.
        if (CollectionUtils.isEmpty(list)) {
            list = new ArrayList<>(8);
        }
        list.add(mapdetail);
        tempMap.put(groupKey, list);
    }

    /**
     * 获取所有明细缓存
     */
    public static List<Map<String, Object>> getAllDetailCache(IPageCache pageCache) {
        List<Map<String, Object>> lists = new ArrayList<>(8);
        List<String> groupKeyCache = getGroupKeyCache(pageCache);
        // Rows come back group by group in the order of the cached key list and are concatenated,
        // so the caller sees one flat list.
        for (String groupKey : groupKeyCache) {
            // An empty key is skipped, so rows stored under an empty group key are never returned
            // here.
            if (StringUtils.isEmpty(groupKey)) {
                continue;
            }
            List<Map<String, Object>> detailCache = getDetailCache(pageCache, groupKey);
            lists.addAll(detailCache);
        }
        return lists;
    }

    /**
     * 存入缓存
     */
    public static void putCache(IPageCache pageCache, Map<String, List<Map<String, Object>>> tempMap) {
        // Each group is stored as its own big object, so one group can be read without parsing the
        // rest; the MD5 of the key gives a fixed-length cache key whatever the group key contains.
        for (Map.Entry<String, List<Map<String, Object>>> entry : tempMap.entrySet()) {
            String key      = entry.getKey();
            List<Map<String, Object>> value = entry.getValue();
            String md5Key = MD5Util.encode(key);
            pageCache.putBigObject(ALL_PUR_ENTRY_KEY + md5Key, JacksonJsonUtil.toJSON(value));
        }
        // The key list is written after the groups and replaces any earlier list. Groups from a
        // previous call that are not in tempMap are then no longer reached by getAllDetailCache,
        // though their big objects are not removed here.
        Set<String> keySet = tempMap.keySet();
        pageCache.put(ALL_PUR_ENTRY_KEY, JacksonJsonUtil.toJSON(keySet));
    }

    /**
     * 获取分解的GroupKey缓存
     */
    public static List<String> getGroupKeyCache(IPageCache pageCache) {
        String bigObject = pageCache.get(ALL_PUR_ENTRY_KEY);
        // With no key list yet, because putCache has not run on this page cache, the method
        // returns an empty list rather than null.
        if (StringUtils.isEmpty(bigObject)) {
            return new ArrayList<>(8);
        }
        return JacksonJsonUtil.fromJSONList(bigObject, String.class);
    }

    /**
     * 获取各groupKey的明细缓存
     */
    public static List<Map<String, Object>> getDetailCache(IPageCache pageCache, String groupKey) {
        // The key must be hashed the same way as in putCache, or the lookup misses and an empty
        // list comes back.
        String md5Key = MD5Util.encode(groupKey);
        String bigObject = pageCache.getBigObject(ALL_PUR_ENTRY_KEY + md5Key);
        if (StringUtils.isEmpty(bigObject)) {
            return new ArrayList<>(8);
        }
        // Rows come back as untyped maps parsed from JSON, so callers convert field values before
        // doing arithmetic, as fillMatchData does.
        return JacksonJsonUtil.fromJSONList(bigObject, Map.class);
    }

    /**
     * 构建匹配后的数据
     */
    public static void buildMatchData(final AbstractFormDataModel model, final IPageCache pageCache, final List<DynamicObject> purDetailList, final DynamicObjectCollection relationDatas,
                                      final String entryKey, final String[] groupKeys, final String suffix) {
        // Nothing is cached for an empty list, so the page cache keeps whatever an earlier call
        // stored.
        if (purDetailList == null || purDetailList.size() == 0) {
            return;
        }
        // 是否显示已匹配数据的标识
        String showMatchedString = pageCache.get("showmatched");
        // parseBoolean is true only for the text "true" in any letter case. A missing or empty
        // flag, or any other text, hides rows whose unmatched quantity is zero.
        boolean showmatched = Boolean.FALSE;
        if (showMatchedString != null && !showMatchedString.isEmpty()) {
            showmatched = Boolean.parseBoolean(showMatchedString);
        }

        String[] materialGroupKeys = getMaterialGroups();
        // Field names come from the first detail only, so every detail in the list is read with
        // that one key set.
        Map<String, String> keyMap = DynamicObjectUtil.getDynamicObjectKeyMap(purDetailList.get(0));

        // 创建页面用的分录对应属性的map
        Map<String, String> propertiesMap = getPurEntryKeyProperties(model, entryKey);
        // 发货单分组后的数据
        OrderCheckUtil.GroupDataInfo groupData = null;
        // Without relation data every row gets match quantity zero, an empty match detail and an
        // empty bill number. Any non-zero qty then yields status "2" and a diffqty of -qty.
        if (relationDatas != null) {
            // Relation rows are indexed by their srcentryid, so each detail can find the rows that
            // point at its own entryid.
            groupData = new OrderCheckUtil.GroupDataInfo(relationDatas, "srcentryid");
        }
        // 获取单据物料名称信息
        Map<Object, DynamicObject> materialDys = getMaterialsByIds(purDetailList);

        // 放入的集合
        Map<String, List<Map<String, Object>>> tempMap = new HashMap<>(8);
        for (DynamicObject detail : purDetailList) {
            if (null == detail) {
                continue;
            }
            BigDecimal unMatchQty = detail.getBigDecimal("unmatchqty");
            // 当待匹配数量为0，且未选择显示已匹配的数量情况，不在页面展示
            if (!showmatched && unMatchQty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            Map<String, Object> mapdetail = new HashMap<String, Object>(8);
            for (String key : keyMap.keySet()) {
                // Only fields that exist on the page entry under the suffixed name are copied;
                // other detail properties are left out of the row map.
                if (null != propertiesMap.get(key + suffix)) {
                    mapdetail.put(key + suffix, detail.get(key));
                }
            }
            // The cache bucket comes from the detail's own groupkey field, while materialgroupkey
            // is a separate per-row key built from srcentryid.
            String groupKey = detail.getString(GROUPKEY);
            String materialGroupKey = getGroupKey(detail, materialGroupKeys);
            mapdetail.put(MATERIAL_GROUPKEY + suffix, materialGroupKey);
            String srcEntryId = "";
            // 单据数量
            BigDecimal qty = BigDecimal.ZERO;
            if (detail != null) {
                srcEntryId = detail.getString("entryid");
                qty = detail.getBigDecimal("qty");
            }
            // 取得匹配数量
            BigDecimal matchQty = BigDecimal.ZERO;
            if (groupData != null) {
                // The relation quantity for this detail is found by matching the relation rows'
                // srcentryid against the detail's entryid.
                matchQty = groupData.getQty("srcentryid", srcEntryId, "qty");
            }
            // For a negative detail the match quantity is negated so both sides carry the same
            // sign. For example, qty -5 with 5 reported gives matchQty -5, diffqty 0 and status
            // "1".
            if (qty.compareTo(BigDecimal.ZERO) < 0) {
                matchQty = matchQty.multiply(new BigDecimal("-1"));
            }

            setMaterialName(suffix, materialDys, detail, mapdetail);
            // 匹配汇总数量
            mapdetail.put("outqty" + suffix, matchQty);
            // 确认数量
            mapdetail.put("cfmqty" + suffix, matchQty);
            // 差异数量
            mapdetail.put("diffqty" + suffix, matchQty.subtract(qty));
            // 发货单信息
            String matchDetail = "";
            if (groupData != null) {
                matchDetail = groupData.getBillNoAndQty(srcEntryId, "billno", "salQty");
            }
            // 匹配明细
            if (matchDetail != null && matchDetail.length() > 255) {
                // Both the match detail text and the bill number text are cut to their first 255
                // characters before being stored on the row.
                matchDetail = matchDetail.substring(0, 255);
            }
            mapdetail.put("matchdetail" + suffix, matchDetail);
            // 发货单号
            String sendBillNo = "";
            if (groupData != null) {
                sendBillNo = groupData.getBillNo(srcEntryId, "billno");
            }
            // 发货单号
            if (sendBillNo != null && sendBillNo.length() > 255) {
                sendBillNo = sendBillNo.substring(0, 255);
            }
            mapdetail.put("outbillno" + suffix, sendBillNo);
            // 核对状态，完全匹配时为全部交货
            if (matchQty.compareTo(qty) == 0) {
                // compareTo ignores scale, so 5.00 matched against 5 still gives status "1"; any
                // other difference, over or under, gives "2".
                mapdetail.put("checkstatus" + suffix, "1");
            } else {
                mapdetail.put("checkstatus" + suffix, "2");
            }
            // 发货金额 差异金额 确认金额
            recalTaxAmountToMap(mapdetail, detail, qty, matchQty, suffix);

            // Rows are only bucketed by groupkey here; the page cache is written once, after the
            // loop.
            put2Map(groupKey, tempMap, mapdetail);
        }
        // 将查询的数据放进缓存
        putCache(pageCache, tempMap);
    }

    /**
     * 构建待对账的数据并放进缓存
     */
    public static void buildUnMatchData(AbstractFormDataModel model, IPageCache pageCache, List<DynamicObject> purDetailList, String entryKey, String[] groupKeys, String suffix) {
        if (purDetailList == null || purDetailList.size() == 0) {
            return;
        }
        // 是否显示已匹配数据的标识
        String showMatchedString = pageCache.get("showmatched");
        boolean showmatched = Boolean.FALSE;
        if (showMatchedString != null && !showMatchedString.isEmpty()) {
            showmatched = Boolean.parseBoolean(showMatchedString);
        }

        // Row building follows buildMatchData, but no relation rows are consulted, so every shown
        // row is treated as fully matched.
        String[] materialGroupKeys = getMaterialGroups();
        Map<String, String> keyMap = DynamicObjectUtil.getDynamicObjectKeyMap(purDetailList.get(0));
        // 创建页面用的分录对应属性的map
        Map<String, String> propertiesMap = getPurEntryKeyProperties(model, entryKey);

        // 放入的集合
        Map<String, List<Map<String, Object>>> tempMap = new HashMap<>(8);
        // 获取单据物料名称信息
        Map<Object, DynamicObject> materialDys = getMaterialsByIds(purDetailList);

        for (DynamicObject detail : purDetailList) {
            if (null == detail) {
                continue;
            }
            BigDecimal unMatchQty = detail.getBigDecimal("unmatchqty");
            // 当待匹配数量为0，且未选择显示已匹配的数量情况，不在页面展示
            if (!showmatched && unMatchQty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            Map<String, Object> mapdetail = new HashMap<String, Object>(8);
            for (String key : keyMap.keySet()) {
                if (null != propertiesMap.get(key + suffix)) {
                    mapdetail.put(key + suffix, detail.get(key));
                }
            }
            setMaterialName(suffix, materialDys, detail, mapdetail);
            String groupKey = detail.getString(GROUPKEY);
            String materialGroupKey = getGroupKey(detail, materialGroupKeys);
            mapdetail.put(MATERIAL_GROUPKEY + suffix, materialGroupKey);
            // 单据数量
            BigDecimal qty = BigDecimal.ZERO;
            if (detail != null) {
                // qty is passed below as both the bill quantity and the match quantity.
                // recalTaxAmountToMap therefore keeps the stored taxamount and writes a zero
                // difference, and no outqty or diffqty is set on these rows.
                qty = detail.getBigDecimal("qty");
            }
            // 按单据数量全部匹配的情况填充金额
            recalTaxAmountToMap(mapdetail, detail, qty, qty, suffix);
            // 确认数量
            mapdetail.put("cfmqty" + suffix, qty);
            // 核对状态，完全匹配时为全部交货
            mapdetail.put("checkstatus" + suffix, "1");
            put2Map(groupKey, tempMap, mapdetail);
        }
        // 将查询的数据放进缓存
        putCache(pageCache, tempMap);
    }

    /**
     * 设置物料名称
     */
    private static void setMaterialName(String suffix, Map<Object, DynamicObject> materialDys, DynamicObject detail, Map<String, Object> mapdetail) {
        // A name already on the detail wins, and the bd_material name is only a fallback. If
        // neither exists, no materialname key is written.
        if (StringUtils.isNotBlank(detail.getString("materialname"))) {
            mapdetail.put("materialname" + suffix, detail.getString("materialname"));
        } else {
            Long materialId = detail.getLong("material");
            if (materialId != null) {
                // materialDys comes from getMaterialsByIds over the same list, so a miss here
                // means the id was not returned from bd_material.
                DynamicObject materialDy = materialDys.get(materialId);
                if (materialDy != null) {
                    mapdetail.put("materialname" + suffix, materialDy.getString("name"));
                }
            }
        }
    }

    private static Map<Object, DynamicObject> getMaterialsByIds(List<DynamicObject> purDetailList) {
        Set<Long> materialIdSet = new HashSet<>(8);
        for (DynamicObject detail : purDetailList) {
            // The set removes duplicate ids, so each material is requested once however many
            // details share it.
            long materialId = detail.getLong("material");
            materialIdSet.add(materialId);
        }
        if (CollectionUtils.isNotEmpty(materialIdSet)) {
            QFilter qf = new QFilter("id", "in", materialIdSet.toArray());
            // Only id, number and name are loaded, through the cache-backed loader. The result is
            // keyed by primary key, which setMaterialName looks up with the detail's material id.
            return BusinessDataServiceHelper.loadFromCache("bd_material",
                    "id,number,name", new QFilter[]{qf});
        }
        // Reached only when the set is empty; returning an empty map keeps setMaterialName free of
        // null checks on the map.
        return new HashMap<>(1);
    }

    /**
     * 汇总明细数量金额并录入至汇总行
     */
    public static void fillMatchData(IDataModel model, List<Map<String, Object>> detailCache, String suffix, boolean isPurApp) {
        Map<String, BigDecimal> qtyData = new HashMap<>();
        Map<String, BigDecimal> taxAmtData = new HashMap<>();
        String qtyKey = null;
        String taxAmountKey = null;
        // isPurApp chooses which pair of fields is summed: outqty and outtaxamount when true,
        // inqty and intaxamount otherwise. The same key names are then handed to fillMatchRowData.
        if (!isPurApp) {
            qtyKey = "inqty";
            taxAmountKey = "intaxamount";
        } else {
            qtyKey = "outqty";
            taxAmountKey = "outtaxamount";
        }

        log.info("###batchCheck 构造发货汇总数据，数据大小：" + detailCache.size());

        for (Map<String, Object> detail : detailCache) {
            // Rows without a suffixed groupkey, or with an empty one, are left out of every total.
            Object groupKeyObj = detail.get("groupkey" + suffix);
            if (groupKeyObj == null) {
                continue;
            }
            String groupKey = (String) groupKeyObj;
            if (StringUtils.isEmpty(groupKey)) {
                continue;
            }
            // 当前明细数量
            BigDecimal qty = CommonUtil.getBigDecimalPro(detail.get(qtyKey + suffix));
            // 当前明细金额
            BigDecimal taxamt = CommonUtil.getBigDecimalPro(detail.get(taxAmountKey + suffix));

            // 按分组累计数量
            BigDecimal qtyDataBd = qtyData.get(groupKey);
            if (qtyDataBd != null) {
                // For example, two rows in group A with qty 3 and 2 and taxamount 30 and 20 end as
                // A=5 in qtyData and A=50 in taxAmtData.
                qtyData.put(groupKey, qtyDataBd.add(qty));
            } else {
                qtyData.put(groupKey, qty);
            }
            // 按分组累计金额
            BigDecimal taxAmtDataBd = taxAmtData.get(groupKey);
            if (taxAmtDataBd != null) {
                taxAmtData.put(groupKey, taxAmtDataBd.add(taxamt));
            } else {
                taxAmtData.put(groupKey, taxamt);
            }
        }
        log.info("###batchCheck 构造发货汇总数据，汇总数据：" + taxAmtData);
        // BatchCheckUtil writes the per-group totals into the sumentryentity grid, using the field
        // keys chosen above.
        BatchCheckUtil.fillMatchRowData(model, qtyData, taxAmtData, CHECKSUM_ENTRY_KEY, "", qtyKey, taxAmountKey, "1", isPurApp);
    }

    /**
     * A fresh one-element array is returned on each call, so getGroupKey builds keys of the form
     * "<srcentryid>-".
     */
    private static String[] getMaterialGroups() {
        return new String[]{"srcentryid"};
    }

    public static String getGroupKey(DynamicObject obj, String[] groupBys) {
        if (null == obj) {
            return null;
        }
        // Each field adds its value and a trailing '-', so fields a and b holding 7 and 9 give
        // "7-9-". A DynamicObject contributes its primary key, and a null field contributes
        // "null-".
        StringBuilder sb = new StringBuilder();
        for (String group : groupBys) {
            if (obj.get(group) instanceof DynamicObject) {
                sb.append(((DynamicObject) obj.get(group)).getPkValue()).append('-');
            } else {
                sb.append(obj.get(group)).append('-');
            }
        }
        return sb.toString();
    }

    /**
     * 将 金额 差异金额 确认金额计算后放入map内
     */
    private static void recalTaxAmountToMap(Map<String, Object> mapdetail, DynamicObject detail, BigDecimal qty,
                                            BigDecimal matchQty, String suffix) {
        // 发货金额
        BigDecimal taxAmount = detail.getBigDecimal("taxamount");
        // 差异金额
        BigDecimal diffAmount = BigDecimal.ZERO;

        // 单据数量与匹配数量不一致时，按匹配数量重新计算金额
        if (qty.compareTo(matchQty) != 0) {
            // Both precisions fall back to 6 when the detail's field is zero or negative. The unit
            // price is rounded half up to its precision before the amount is recomputed from
            // matchQty, that price and the dctrate discount.
            int amtPrecision = 6;
            int pricePrecision = 6;
            if (detail.getInt("amtprecision") > 0) {
                amtPrecision = detail.getInt("amtprecision");
            }
            if (detail.getInt("priceprecision") > 0) {
                pricePrecision = detail.getInt("priceprecision");
            }
            BigDecimal taxPrice = detail.getBigDecimal("taxprice");
            taxPrice = taxPrice.setScale(pricePrecision, RoundingMode.HALF_UP);
            BigDecimal dcRate = detail.getBigDecimal("dctrate");
            // diffamt is the recomputed amount minus the stored one. If the stored taxamount is
            // 125 and the recomputed amount is 100, diffamt is -25 and both outtaxamount and
            // cfmamt become 100.
            BigDecimal matchAmount = CalculateUtils.calTaxAmountByDiscountPercent(matchQty, taxPrice, dcRate, amtPrecision);
            // 差异金额
            diffAmount = matchAmount.subtract(taxAmount);
            taxAmount = matchAmount;
        }
        // When the quantities are equal, the stored amount is used unchanged and diffamt stays
        // zero.
        mapdetail.put("outtaxamount" + suffix, taxAmount);
        // 确认金额
        mapdetail.put("cfmamt" + suffix, taxAmount);
        // 差异金额
        mapdetail.put("diffamt" + suffix, diffAmount);
    }

    /**
     * 获取分录对应属性的键值对
     */
    private static Map<String, String> getPurEntryKeyProperties(AbstractFormDataModel model, String entryKey) {
        // Reads the property names of the page entry's row type; the map serves only as a set of
        // names for filtering the copied fields.
        List<String> entryProperties = DynamicObjectUtil.getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());
        // A capacity of size / 0.75 lets every name fit under the default load factor without a
        // resize.
        Map<String, String> propertiesMap = new HashMap<>((int) (entryProperties.size() / 0.75));
        for (String property : entryProperties) {
            propertiesMap.put(property, property);
        }
        return propertiesMap;
    }

    /**
     * 为指定来源单据类型的明细填充收货组织及实际单据号
     */
    public static void buildVirtualData(List<Map<String, Object>> allDetails, String entityKey, String suffix) {
        if (CollectionUtils.isEmpty(allDetails)) {
            return;
        }
        List<String> poEntryIdList = new ArrayList<>();
        for (Map<String, Object> detail : allDetails) {
            // String.valueOf turns a missing type into the text "null" instead of throwing.
            String srcBillType = String.valueOf(detail.get("srcbilltype" + suffix));
            if (!entityKey.equals(srcBillType)) {
                continue;
            }
            Object poentryId = detail.get("poentryid" + suffix);
            if (poentryId != null) {
                // The cast requires poentryid to be held as a String in the cached map.
                poEntryIdList.add((String) poentryId);
            }
        }
        // The query selects by poentryid, but the returned map is keyed by each source entry's own
        // entryid, and that entryid is what the second loop looks up.
        Map<String, DynamicObject> entryId_dataMap = getEntryIdDataMap(entityKey, poEntryIdList);
        if (entryId_dataMap == null || entryId_dataMap.size() == 0) {
            return;
        }
        for (Map<String, Object> detail : allDetails) {
            String srcBillType = String.valueOf(detail.get("srcbilltype" + suffix));
            if (!entityKey.equals(srcBillType)) {
                continue;
            }
            String entryId = String.valueOf(detail.get("entryid" + suffix));
            DynamicObject data = entryId_dataMap.get(entryId);
            if (null == data) {
                continue;
            }
            Object rcvOrg = data.get("rcvorg");
            // If the org is missing or its text is "0", the row is left untouched, so invorg and
            // actbillno are set together or not at all.
            if (null != rcvOrg && !rcvOrg.toString().equals("0")) {
                detail.put("invorg" + suffix, rcvOrg);
                detail.put("actbillno" + suffix, data.get("billno"));
            }
        }
    }

    private static Map<String, DynamicObject> getEntryIdDataMap(String entityKey, List<String> poEntryIdList) {
        Map<String, DynamicObject> entryId_dataMap = new HashMap<>();
        DynamicObjectCollection dataCols = null;
        DataSet joinedData = null;
        DataSet srcinsentryidDataSet = null;
        DataSet srcentryidDataSet = null;
        try {
            // The two queries share one select list, so both DataSets have the same columns; org
            // is aliased as rcvorg.
            StringBuilder selectFields = new StringBuilder();
            selectFields.append("billno,org rcvorg,materialentry.id entryid,materialentry.srcentryid srcentryid")
                    .append(",materialentry.srcinsentryid srcinsentryid");
            // Left side: entries for the given poentryids that carry a srcinsentryid. Null, empty
            // and single-space values are all excluded.
            QFilter filter = new QFilter("materialentry.poentryid", "in", poEntryIdList);
            filter.and(QFilter.of("materialentry.srcinsentryid is not null"));
            filter.and(QFilter.of("materialentry.srcinsentryid!=''"));
            filter.and(QFilter.of("materialentry.srcinsentryid!=' '"));
            srcinsentryidDataSet = QueryServiceHelper.queryDataSet("srcinsentryidBuildVirtualData", entityKey,
                    selectFields.toString(),
                    new QFilter[]{filter}, null);
            // Right side: entries for the same poentryids that carry a srcentryid, with the same
            // three exclusions.
            QFilter srcentryidFilter = new QFilter("materialentry.poentryid", "in", poEntryIdList);
            srcentryidFilter.and(QFilter.of("materialentry.srcentryid is not null"));
            srcentryidFilter.and(QFilter.of("materialentry.srcentryid!=''"));
            srcentryidFilter.and(QFilter.of("materialentry.srcentryid!=' '"));
            srcentryidDataSet = QueryServiceHelper.queryDataSet("srcentryidBuildVirtualData", entityKey,
                    selectFields.toString(),
                    new QFilter[]{srcentryidFilter}, null);
            // A left join on left.srcinsentryid = right.srcentryid pairs each entry with the entry
            // that points back at it, and takes the partner's bill number and org. A left row with
            // no partner keeps null right-side values, so its rcvorg is null and callers skip it.
            JoinDataSet joinDataSet = srcinsentryidDataSet.join(srcentryidDataSet, JoinType.LEFT);
            joinDataSet.on("srcinsentryid", "srcentryid");
            joinDataSet.select(VIRTUAL_SELECTS, ACT_SELECTS);
            joinedData = joinDataSet.finish();
            // The joined rows are copied into a plain collection here, before the finally block
            // closes all three DataSets.
            dataCols = ORM.create().toPlainDynamicObjectCollection(joinedData);
        } finally {
            if (null != srcinsentryidDataSet) {
                srcinsentryidDataSet.close();
            }
            if (null != srcentryidDataSet) {
                srcentryidDataSet.close();
            }
            if (null != joinedData) {
                joinedData.close();
            }
        }

        // If either query or the join threw, the exception has already propagated, so dataCols is
        // set whenever this line runs.
        if (dataCols.size() == 0) {
            return entryId_dataMap;
        }
        for (DynamicObject dataCol : dataCols) {
            Object srcInsEntryId = dataCol.get("srcinsentryid");
            // srcinsentryid is checked again after trimming, so only rows whose value holds
            // non-space text are keyed. When an entryid appears twice, the last row wins.
            if (null != srcInsEntryId && srcInsEntryId.toString().trim().length() != 0) {
                entryId_dataMap.put(String.valueOf(dataCol.get("entryid")), dataCol);
            }
        }
        return entryId_dataMap;
    }

    /**
     * Does the same lookup as the list overload, but reads and writes the model's entry rows
     * through fixed field names ending in 4 instead of a caller suffix.
     */
    public static void buildVirtualData(IDataModel model, String entityKey, String entryKey) {
        DynamicObjectCollection cols = model.getEntryEntity(entryKey);
        if (cols == null || cols.size() == 0) {
            return;
        }
        List<String> poEntryIdList = new ArrayList<>();
        for (DynamicObject col : cols) {
            String srcBillType = col.getString("srcbilltype4");
            if (!entityKey.equals(srcBillType)) {
                continue;
            }
            poEntryIdList.add(col.getString("poentryid4"));
        }
        Map<String, DynamicObject> entryId_dataMap = getEntryIdDataMap(entityKey, poEntryIdList);
        if (entryId_dataMap == null || entryId_dataMap.size() == 0) {
            return;
        }
        // Writes happen only after the lookup returned data; an empty result returns before
        // beginInit, so the model is never left in init mode by that path.
        model.beginInit();
        for (int i = 0; i < cols.size(); i++) {
            String srcBillType = cols.get(i).getString("srcbilltype4");
            if (!entityKey.equals(srcBillType)) {
                continue;
            }
            String entryId = cols.get(i).getString("entryid4");
            DynamicObject data = entryId_dataMap.get(entryId);
            if (null == data) {
                continue;
            }
            Object rcvOrg = data.get("rcvorg");
            if (null != rcvOrg && !rcvOrg.toString().equals("0")) {
                // setValue targets row i, the same index used to read the row, so rows skipped by
                // type keep their values.
                model.setValue("invorg4", rcvOrg, i);
                model.setValue("actbillno4", data.get("billno"), i);
            }
        }
        model.endInit();
    }


    /**
     * 将对账金额数量回写至源单
     *
     * @param checkObjs 对账单
     */
    public static void writeBackSrcBill(final DynamicObject[] checkObjs, String operate, String entryKey, String suffix) {
        // 数量为负数的源单id
        List<Long> negativeBillIdList = new ArrayList<>(1024);
        // These accumulators are created once and cleared at the start of each check bill, so
        // every write-back call sees only that bill's rows.
        List<Long> billIdList = new ArrayList<>();
        List<Long> entryIdList = new ArrayList<>();
        Map<Long, BigDecimal> confirmQtyMap = new HashMap<Long, BigDecimal>();
        Map<Long, BigDecimal> confirmAmtMap = new HashMap<Long, BigDecimal>();
        Set<String> srcBillTypeSet = new HashSet<>();
        for (DynamicObject checkObj : checkObjs) {
            negativeBillIdList.clear();
            billIdList.clear();
            entryIdList.clear();
            confirmQtyMap.clear();
            confirmAmtMap.clear();
            srcBillTypeSet.clear();
            // 分录
            DynamicObjectCollection entrys = checkObj.getDynamicObjectCollection(entryKey);

            // 按源单分录id累计数量和金额
            for (DynamicObject entry : entrys) {

                String srcBillIdStr = entry.getString("srcbillid" + suffix);
                String srcEntryIdStr = entry.getString("srcentryid" + suffix);
                String srcBillType = entry.getString("srcbilltype" + suffix);
                // A row is kept only when its source type is non-empty and CheckUtils recognises
                // it through isPurInstock or isPurReciept. All other rows add nothing to the
                // totals.
                if (!CheckUtils.isPurInstock(srcBillType) && !CheckUtils.isPurReciept(srcBillType) || null == srcBillType || srcBillType.isEmpty()) {
                    continue;
                }
                // The type set decides how many write-back calls follow: one per distinct type
                // found on this bill.
                srcBillTypeSet.add(entry.getString("srcbilltype" + suffix));
                // 源单单据Id
                if (srcBillIdStr != null && !srcBillIdStr.trim().isEmpty()) {
                    // Bill and entry ids go into lists, so a source bill referenced by several
                    // rows appears several times.
                    billIdList.add(Long.valueOf(srcBillIdStr));
                }
                // 源单分录id
                if (srcEntryIdStr != null && !srcEntryIdStr.trim().isEmpty()) {
                    Long srcEntryId = Long.valueOf(srcEntryIdStr);
                    entryIdList.add(srcEntryId);
                    // 数量
                    BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("qty" + suffix)).abs();
                    // 金额
                    BigDecimal taxAmount = CommonUtil.getBigDecimalPro(entry.get("taxamount" + suffix)).abs();

                    // Quantity and amount are written back as absolute values. A negative quantity
                    // is recorded only by adding its source bill id to negativeBillIdList. For
                    // example, two rows for entry 5 with qty -3 and 2 accumulate to 5, and their
                    // bill id is listed as negative.
                    // 单据数量
                    if (CommonUtil.getBigDecimalPro(entry.get("qty" + suffix)).compareTo(BigDecimal.ZERO) < 0) {
                        // 数量小于0时记录源单id
                        negativeBillIdList.add(Long.valueOf(srcBillIdStr));
                    }
                    // 相同源单分录确认数量累计
                    if (confirmQtyMap.get(srcEntryId) != null) {
                        confirmQtyMap.put(srcEntryId, qty.add(confirmQtyMap.get(srcEntryId)));
                    } else {
                        confirmQtyMap.put(srcEntryId, qty);
                    }
                    if (confirmAmtMap.get(srcEntryId) != null) {
                        confirmAmtMap.put(srcEntryId, taxAmount.add(confirmAmtMap.get(srcEntryId)));
                    } else {
                        confirmAmtMap.put(srcEntryId, taxAmount);
                    }
                }
            }

            // Each type's call receives the full id lists and totals of this bill, not only the
            // rows of that type.
            for (String srcBillType : srcBillTypeSet) {
                BatchCheckUtil.writeBackSrcBill(srcBillType, billIdList, entryIdList, confirmQtyMap, confirmAmtMap, operate,
                        negativeBillIdList);
            }
        }
    }


    /**
     * 校验所选明细的源单是否仍可生成对账单
     *
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    public static Map<String, Object> getVerifyRowMessage(List<DynamicObject> cols, String suffix) {
        // The result starts as success with an empty message, and the checks below only change it.
        Map<String, Object> resultMap = new HashMap<>(3);
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        // All checks run only when hasCQScmConfig returns true; otherwise success is returned at
        // once.
        if (ApiConfigUtil.hasCQScmConfig()) {
            Set<Long> acceptEntryIds = new HashSet<>(cols.size());
            Set<Long> acceptBillIds = new HashSet<>(cols.size());
            Set<Long> rcvEntryIds = new HashSet<>(cols.size());
            Set<Long> rcvBillIds = new HashSet<>(cols.size());
            Set<Long> inEntryIds = new HashSet<>(cols.size());
            Set<Long> inBillIds = new HashSet<>(cols.size());
            Set<Long> pmomInEntryIds = new HashSet<>(cols.size());
            Set<Long> pmomInBillIds = new HashSet<>(cols.size());
            Set<Long> returnEntryIds = new HashSet<>(cols.size());
            Set<Long> returnBillIds = new HashSet<>(cols.size());
            Set<Long> recReturnEntryIds = new HashSet<>(cols.size());
            Set<Long> recReturnBillIds = new HashSet<>(cols.size());
            // 明细分录id与来源分录id的对应关系
            Map<Long, Long> verifyEntryIdsOfSrcEntryid = new HashMap<>(cols.size());
            for (DynamicObject obj : cols) {
                String srcbilltype = obj.getString("srcbilltype" + suffix);
                // The linetype property is looked up on the row's type, so it is optional. Without
                // it, receipt and receipt-return rows go to the groups that do not use acceptance.
                DynamicProperty lineTypeProp = obj.getDynamicObjectType().getProperty("linetype" + suffix);
                if (StringUtils.isNotBlank(srcbilltype)) {
                    String inOrRcvEntryId = obj.getString("srcentryid" + suffix);
                    String inOrRecBillId = obj.getString("srcbillid" + suffix);
                    String entryid = obj.getString("entryid" + suffix);
                    DynamicObject bizType = obj.getDynamicObject("businesstype_in" + suffix);
                    // 排除掉商品业务类型
                    if (checkIsGoodsBizType(bizType)) {
                        // Rows of a goods business type are left out of every group and out of the
                        // id mapping.
                        continue;
                    }
                    // Receipt rows whose line type has the acceptance flag are checked against
                    // pm_puracceptbill; all other receipt rows are checked against
                    // im_purreceivebill.
                    if ("pur_receipt".equals(srcbilltype)
                            || "scp_receipt".equals(srcbilltype)) {
                        if (lineTypeProp != null) {
                            DynamicObject value = (DynamicObject) lineTypeProp.getValue(obj);
                            // 拼装是否验收了对象
                            if (value != null && value.getBoolean("acceptance")) {
                                if (StringUtils.isNotBlank(inOrRcvEntryId)) {
                                    acceptEntryIds.add(Long.valueOf(inOrRcvEntryId));
                                }
                                if (StringUtils.isNotBlank(inOrRecBillId)) {
                                    acceptBillIds.add(Long.valueOf(inOrRecBillId));
                                }
                            } else {
                                if (StringUtils.isNotBlank(inOrRcvEntryId)) {
                                    rcvEntryIds.add(Long.valueOf(inOrRcvEntryId));
                                }
                                if (StringUtils.isNotBlank(inOrRecBillId)) {
                                    rcvBillIds.add(Long.valueOf(inOrRecBillId));
                                }
                            }
                        } else {
                            if (StringUtils.isNotBlank(inOrRcvEntryId)) {
                                rcvEntryIds.add(Long.valueOf(inOrRcvEntryId));
                            }
                            if (StringUtils.isNotBlank(inOrRecBillId)) {
                                rcvBillIds.add(Long.valueOf(inOrRecBillId));
                            }
                        }
                    } else if ("pur_instock".equals(srcbilltype)
                            || "scp_instock".equals(srcbilltype)) {
                        // Inbound rows whose business type passes
                        // BussinessTypeUtils.checkOmBussinessType are checked against
                        // im_mdc_omcmplinbill; other inbound rows against im_purinbill.
                        if (BussinessTypeUtils.checkOmBussinessType(bizType)) {
                            if (StringUtils.isNotBlank(inOrRcvEntryId)) {
                                pmomInEntryIds.add(Long.valueOf(inOrRcvEntryId));
                            }
                            if (StringUtils.isNotBlank(inOrRecBillId)) {
                                pmomInBillIds.add(Long.valueOf(inOrRecBillId));
                            }
                        } else {
                            if (StringUtils.isNotBlank(inOrRcvEntryId)) {
                                inEntryIds.add(Long.valueOf(inOrRcvEntryId));
                            }
                            if (StringUtils.isNotBlank(inOrRecBillId)) {
                                inBillIds.add(Long.valueOf(inOrRecBillId));
                            }
                        }
                    } else if ("pur_return".equals(srcbilltype)
                            || "scp_return".equals(srcbilltype)) {
                        // Return rows are checked against im_purinbill, the same entity as
                        // ordinary inbound rows, but as a separate group.
                        if (StringUtils.isNotBlank(inOrRcvEntryId)) {
                            returnEntryIds.add(Long.valueOf(inOrRcvEntryId));
                        }
                        if (StringUtils.isNotBlank(inOrRecBillId)) {
                            returnBillIds.add(Long.valueOf(inOrRecBillId));
                        }
                    } else if ("pur_receipt_return".equals(srcbilltype)
                            || "scp_receipt_return".equals(srcbilltype)) {
                        // Receipt returns split like receipts: rows with the acceptance flag join
                        // the acceptance group, and the others are checked against
                        // im_purreceivebill.
                        if (lineTypeProp != null) {
                            DynamicObject value = (DynamicObject) lineTypeProp.getValue(obj);
                            // 拼装是否验收了对象
                            if (value != null && value.getBoolean("acceptance")) {
                                if (StringUtils.isNotBlank(inOrRcvEntryId)) {
                                    acceptEntryIds.add(Long.valueOf(inOrRcvEntryId));
                                }
                                if (StringUtils.isNotBlank(inOrRecBillId)) {
                                    acceptBillIds.add(Long.valueOf(inOrRecBillId));
                                }
                            } else {
                                if (StringUtils.isNotBlank(inOrRcvEntryId)) {
                                    recReturnEntryIds.add(Long.valueOf(inOrRcvEntryId));
                                }
                                if (StringUtils.isNotBlank(inOrRecBillId)) {
                                    recReturnBillIds.add(Long.valueOf(inOrRecBillId));
                                }
                            }
                        } else {
                            if (StringUtils.isNotBlank(inOrRcvEntryId)) {
                                recReturnEntryIds.add(Long.valueOf(inOrRcvEntryId));
                            }
                            if (StringUtils.isNotBlank(inOrRecBillId)) {
                                recReturnBillIds.add(Long.valueOf(inOrRecBillId));
                            }
                        }
                    }
                    // The mapping is kept for every typed, non-goods row, including types that
                    // matched no group. cosmicUpdateResultMessage looks it up by the row's
                    // entryid.
                    if (StringUtils.isNotBlank(entryid) && StringUtils.isNotBlank(inOrRcvEntryId)) {
                        verifyEntryIdsOfSrcEntryid.put(Long.valueOf(entryid), Long.valueOf(inOrRcvEntryId));
                    }
                }
            }

            // Every check below writes into the same resultMap, and a failure from any of them
            // stands. A group is checked only when both its bill-id set and its entry-id set are
            // non-empty.
            if (!rcvEntryIds.isEmpty() && !rcvBillIds.isEmpty()) {
                verifyUpdateResultMessage(resultMap, "im_purreceivebill", rcvBillIds);
                cosmicUpdateResultMessage(resultMap, "im_purreceivebill", rcvBillIds, rcvEntryIds, verifyEntryIdsOfSrcEntryid);
            }
            if (!acceptEntryIds.isEmpty() && !acceptBillIds.isEmpty()) {
                verifyUpdateResultMessage(resultMap, "pm_puracceptbill", acceptBillIds);
                cosmicUpdateResultMessage(resultMap, "pm_puracceptbill", acceptBillIds, acceptEntryIds, verifyEntryIdsOfSrcEntryid);
            }
            if (!inBillIds.isEmpty() && !inEntryIds.isEmpty()) {
                verifyUpdateResultMessage(resultMap, "im_purinbill", inBillIds);
                cosmicUpdateResultMessage(resultMap, "im_purinbill", inBillIds, inEntryIds, verifyEntryIdsOfSrcEntryid);
            }

            if (!pmomInBillIds.isEmpty() && !pmomInEntryIds.isEmpty()) {
                verifyUpdateResultMessage(resultMap, "im_mdc_omcmplinbill", pmomInBillIds);
                cosmicUpdateResultMessage(resultMap, "im_mdc_omcmplinbill", pmomInBillIds, pmomInEntryIds, verifyEntryIdsOfSrcEntryid);
            }

            if (!returnBillIds.isEmpty() && !returnEntryIds.isEmpty()) {
                verifyUpdateResultMessage(resultMap, "im_purinbill", returnBillIds);
                cosmicUpdateResultMessage(resultMap, "im_purinbill", returnBillIds, returnEntryIds, verifyEntryIdsOfSrcEntryid);
            }

            if (!recReturnBillIds.isEmpty() && !recReturnEntryIds.isEmpty()) {
                verifyUpdateResultMessage(resultMap, "im_purreceivebill", recReturnBillIds);
                cosmicUpdateResultMessage(resultMap, "im_purreceivebill", recReturnBillIds, recReturnEntryIds, verifyEntryIdsOfSrcEntryid);
            }

        }
        return resultMap;
    }

    /**
     * Asks the remote isVerifying service whether these bills are being verified. A true reply
     * marks failure, while false leaves resultMap as it is, so an earlier failure stands.
     */
    private static void verifyUpdateResultMessage(Map<String, Object> resultMap, final String entityNumber, Set<Long> billIds) {
        try {
            Boolean verifyStatus = (Boolean) DispatchServiceHelper.invokeBizService(
                    "fi", "ap", "CheckVerifyResultService", "isVerifying",
                    new Object[]{entityNumber, billIds});
            // A null reply fails to unbox and lands in the catch, which reports the retry message.
            if (verifyStatus) {
                resultMap.put("succed", Boolean.FALSE);
                String message = ResManager.loadKDString("选择的数据已经失效，无法生成对账单，请刷新后再操作", "HandCheckUtil_1", "scm-common");
                resultMap.put("message", message);
            }
        } catch (Exception e) {
            resultMap.put("succed", Boolean.FALSE);
            String message = ResManager.loadKDString("检查数据是否可以生成对账单发生异常，请稍后再试", "HandCheckUtil_0", "scm-common");
            resultMap.put("message", message);
        }
    }

    private static void cosmicUpdateResultMessage(Map<String, Object> resultMap, final String entityNumber,
                                                  Set<Long> billIds, Set<Long> entryIds, Map<Long, Long> verifyEntryIds) {
        String message = ResManager.loadKDString("选择的数据已经失效，无法生成对账单，请刷新后再操作", "HandCheckUtil_1", "scm-common");
        log.info("kd.scm.common.util.check.HandCheckUtil.cosmicUpdateResultMessage#billIds" + billIds);
        log.info("kd.scm.common.util.check.HandCheckUtil.cosmicUpdateResultMessage#entryIds" + entryIds);
        log.info("kd.scm.common.util.check.HandCheckUtil.cosmicUpdateResultMessage#verifyEntryIds" + verifyEntryIds);
        // Loads, through the conversion tracker, the target rows downstream of the given source
        // bills and entries of entityNumber's billentry. Each BFRow carries its own id (getId) and
        // its source id (getSId).
        List<BFRow> targetRows = BFTrackerServiceHelper.loadTargetRowIds(
                entityNumber, "billentry",
                billIds.toArray(new Long[0]), entryIds.toArray(new Long[0]), OperateOption.create());
        // Fails when there are no target rows, or fewer target rows than source entries. Otherwise
        // each target row whose source entry was selected is compared with the source entry
        // recorded for that row's id. A mismatch sets failure, and a match sets success only
        // while no earlier check or row has failed. Rows whose id is not in verifyEntryIds change
        // nothing.
        if (targetRows.size() < entryIds.size() || targetRows.isEmpty()) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", message);
        } else {
            for (BFRow bfRow : targetRows) {
                // Target rows whose source entry is outside the selected set are ignored.
                if (entryIds.contains(bfRow.getSId().getEntryId())) {
                    // The target row's own entry id is looked up in the map from selected detail
                    // id to recorded source entry id. This confirms the detail still traces back
                    // to the same source row.
                    Long checkSEntry = verifyEntryIds.get(bfRow.getId().getEntryId());
                    Long sEntryId = bfRow.getSId().getEntryId();
                    if (checkSEntry != null && !checkSEntry.equals(sEntryId)) {
                        resultMap.put("succed", Boolean.FALSE);
                        resultMap.put("message", message);
                    } else if (checkSEntry != null && checkSEntry.equals(sEntryId)
                            && !Boolean.FALSE.equals(resultMap.get("succed"))) {
                        resultMap.put("succed", Boolean.TRUE);
                        resultMap.put("message", "");
                    }
                }
            }
        }
    }

    /**
     * 商品类业务类型校验，编码以140开头视为商品类
     */
    private static boolean checkIsGoodsBizType(DynamicObject bizType) {
        // A null type, or one with a blank number, counts as non-goods, so such rows stay in the
        // checks.
        if (!Objects.isNull(bizType)
                && StringUtils.isNotBlank(bizType.getString("number"))) {
            return bizType.getString("number").startsWith("140");
        }
        return false;
    }
}
