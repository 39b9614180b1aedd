/*
 * Computes how much of each purchase order entry's base quantity is still available, combining
 * quantities stored on the order with received and inbound quantities reported by an external
 * system. queryOrderData loads flat pur_order rows, one per material entry with its id aliased as
 * orderentryid, using fields such as those from assmibleMustProperties, and the assemble methods
 * read those rows. assembleOrderBasicQty gives the gross base quantity per entry. When a system
 * parameter enables it, getErpStockBasicQty and assembleErpStockBasicQty fetch and reduce the
 * external figures, and the two available-quantity methods subtract a used quantity from the
 * gross. No state is kept between calls.
 */
package kd.scm.sccore.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.util.ParamUtil;

/**
 * 库存可用量逻辑
 */
public final class OrderAvailableStockQtyHelper {
    private static final Log log = LogFactory.getLog(OrderAvailableStockQtyHelper.class);

    /**
     * 查询订单库存数据所需字段集合
     * @return 集合
     */
    public static Collection<String> assmibleMustProperties() {
        // Lists the columns the other helpers read: iscontrolqty, basicqty, saloutbaseqtyup,
        // sumrefundbaseqty and sumrejqty for the gross quantity, and poentryid for matching
        // external figures. It also has jointdatachannelid, the default channel field, plus
        // relateoutstockbaseqty and schedulebaseqty as used-quantity properties. A HashSet keeps
        // no order and drops duplicates.
        Collection<String> properties = new HashSet<>(128);
        properties.add("material");
        properties.add("basicunit");
        properties.add("unit");
        properties.add("billno");
        properties.add("basicqty");
        properties.add("qty");
        properties.add("iscontrolqty");
        properties.add("saloutbaseqtyup");
        properties.add("relateoutstockbaseqty");
        properties.add("sumoutstockbaseqty");
        properties.add("schedulebaseqty");
        properties.add("sumreceiptbaseqty");
        properties.add("suminstockbaseqty");
        properties.add("sumrejqty");
        properties.add("sumrefundbaseqty");
        properties.add("jointdatachannelid");
        properties.add("poentryid");
        properties.add("businesstype");
        return properties;
    }

    /**
     * 查询订单库存数据
     * @param qFilter 订单过滤条件接口参数
     * @param entityFields 需要返回的字段字符串
     * @param orderBysParam 排序
     * @param customParamMap 自定义参数集合
     * @return 订单数据集合
     */
    public static List<DynamicObject> queryOrderData(QFilter qFilter, String entityFields, String orderBysParam, Map<String, String> customParamMap) {
        // A null or blank sort falls back to id.
        ORM orm = ORM.create();
        if (orderBysParam == null || orderBysParam.trim().isEmpty()) {
            orderBysParam = "id";
        }

        List<DynamicObject> jointBills = new ArrayList<>(1024);
        // The entry id is aliased orderentryid and placed before the requested fields, so
        // entityFields is appended after a comma and each row is one material entry. The
        // try-with-resources closes the DataSet after its rows are copied into the list.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(OrderAvailableStockQtyHelper.class.getName(), "pur_order", "materialentry.id orderentryid," + entityFields, new QFilter[]{qFilter}, orderBysParam)) {
            jointBills.addAll(orm.toPlainDynamicObjectCollection(dataSet));
        }
        return jointBills;
    }

    /**
     * 组装订单可用基础量
     * @param orders 订单bill
     * @return 订单可用基础量Map(key：订单orderentryId,value:订单可用基础量)
     */
    public static Map<Long, BigDecimal> assembleOrderAvailableBasicCustomQty(List<DynamicObject> orders, Map<String, String> customParamMap) {
        Map<Long, BigDecimal> orderAvailableBasicQtyMap = new HashMap<>(1024);
        Map<String, BigDecimal> erpOrderQtyMap = new HashMap<>(1024);
        // External quantities are fetched only when this system parameter is on; otherwise the
        // external map stays empty and each entry's external quantity counts as zero.
        Boolean callErpStockQty = ParamUtil.getBooleanParam("eae607fb000143ac","availablestockqty");
        if (callErpStockQty) {
            erpOrderQtyMap.putAll(assembleErpStockBasicQty(orders, customParamMap));
        }
        // The quantity already used on the order side is read from the property named by
        // valueproperty, which defaults to relateoutstockbaseqty.
        String valueProperty = customParamMap.getOrDefault("valueproperty","relateoutstockbaseqty");
        Map<Long, BigDecimal> orderBasicQtyMap = assembleOrderBasicQty(orders, customParamMap);
        for (DynamicObject order : orders) {
            Long entryId = order.getLong("orderentryid");
            // 订单可用基准量
            BigDecimal orderAvailableBasicQty = orderBasicQtyMap.getOrDefault(entryId, BigDecimal.ZERO);
            // erp基准量
            String poentryid = order.getString("poentryid");
            BigDecimal erpBasicQty = erpOrderQtyMap.getOrDefault(poentryid, BigDecimal.ZERO);
            // 可用量取大值
            BigDecimal valuePropertyBasicQty = order.getBigDecimal(valueProperty);
            // Example: gross 110, order-side used 40, external 60; the larger used value, 60, is
            // subtracted, giving 50. No floor is applied, so a used quantity above the gross gives
            // a negative result, keyed by orderentryid.
            BigDecimal maxUsedBasicQty = valuePropertyBasicQty.compareTo(erpBasicQty) >= 0 ? valuePropertyBasicQty : erpBasicQty;
            orderAvailableBasicQtyMap.put(entryId, orderAvailableBasicQty.subtract(maxUsedBasicQty));
        }
        return orderAvailableBasicQtyMap;
    }

    /**
     * 组装订单可用基础量
     * @param orders 订单bill
     * @return 订单可用基础量Map(key：订单poentryid string,value:订单可用基础量)
     */
    public static Map<String, BigDecimal> assembleOrderAvailableBasicQty(List<DynamicObject> orders) {
        Map<String, BigDecimal> orderAvailableBasicQtyMap = new HashMap<>(1024);
        Map<String, BigDecimal> erpOrderQtyMap = new HashMap<>(1024);
        // With an empty custom map, the gross uses basicqty (not the validator scene) and the
        // default key and channel fields apply.
        Map<String, String> customParamMap = new HashMap<>(16);
        Boolean callErpStockQty = ParamUtil.getBooleanParam("eae607fb000143ac","availablestockqty");
        if (callErpStockQty) {
            erpOrderQtyMap.putAll(assembleErpStockBasicQty(orders, customParamMap));
        }

        Map<Long, BigDecimal> orderBasicQtyMap = assembleOrderBasicQty(orders, customParamMap);
        for (DynamicObject order : orders) {
            Long entryId = order.getLong("orderentryid");
            //订单可用基准量
            BigDecimal orderAvailableBasicQty = orderBasicQtyMap.getOrDefault(entryId, BigDecimal.ZERO);
            //erp基准量
            String poentryid = order.getString("poentryid");
            BigDecimal erpBasicQty = erpOrderQtyMap.getOrDefault(poentryid, BigDecimal.ZERO);
            // Only the external quantity is subtracted here, floored at zero: gross 110 with
            // external 30 gives 80, and with external 120 gives 0. Results are keyed by poentryid,
            // so when rows share a poentryid the last one wins.
            BigDecimal availableBasicQty = orderAvailableBasicQty.compareTo(erpBasicQty) >= 0 ? orderAvailableBasicQty.subtract(erpBasicQty) : BigDecimal.ZERO;
            orderAvailableBasicQtyMap.put(poentryid, availableBasicQty);
        }
        return orderAvailableBasicQtyMap;
    }

    /**
     * 组装订单基础量
     * @param orders 订单bill
     * @return 订单基础量Map(key：订单orderentryId,value:订单基础量)
     */
    public static Map<Long, BigDecimal> assembleOrderBasicQty(List<DynamicObject> orders, Map<String, String> customParamMap) {
        Map<Long, BigDecimal> orderBasicQtyMap = new HashMap<>(1024);
        // 获取的值区分来源
        String valueScene = customParamMap.get("getvaluescene");
        for (DynamicObject order : orders) {
            boolean iscontrolqty = order.getBoolean("iscontrolqty");
            BigDecimal basicqty = order.getBigDecimal("basicqty");
            // Under the validator scene, an entry with iscontrolqty uses saloutbaseqtyup in place
            // of basicqty.
            if (iscontrolqty && "validator".equals(valueScene)) {
                basicqty = order.getBigDecimal("saloutbaseqtyup");
            }
            //已退货基本数量
            BigDecimal sumrefundbaseqty = order.getBigDecimal("sumrefundbaseqty");
            //退货驳回数量合计 sumrejqty
            BigDecimal sumrejqty = order.getBigDecimal("sumrejqty");
            // Gross is base plus returned plus rejected-return quantity; for example 100 + 5 + 2
            // gives 107.
            BigDecimal orderBasicQty = basicqty.add(sumrefundbaseqty).add(sumrejqty);
            //订单分录id
            Long entryId = order.getLong("orderentryid");
            orderBasicQtyMap.put(entryId, orderBasicQty);
        }
        return orderBasicQtyMap;
    }

    /**
     * 组装外部系统库存基础量
     * @param orders 订单bill
     * @return 外部系统库存基础量Map(key：订单分录标识,value:外部系统库存基础量)
     */
    private static Map<String, BigDecimal> assembleErpStockBasicQty(List<DynamicObject> orders, Map<String, String> customParamMap) {
        // Reduces each external entry to the larger of its inbound and received quantities, e.g.
        // inbound 30 and received 45 give 45. Both values are non-null because getErpStockBasicQty
        // defaults them to zero.
        Map<String, Map<String, BigDecimal>> messageMap = getErpStockBasicQty("manualqueryorderavailableqty", orders, customParamMap);
        Map<String, BigDecimal> erpOrderQtyMap = new HashMap<>(1024);
        if (!messageMap.isEmpty()) {
            for (Map.Entry<String, Map<String, BigDecimal>> entry : messageMap.entrySet()) {
                String entryKey = entry.getKey();
                Map<String, BigDecimal> entryValue = entry.getValue();
                // 入库的基准量
                BigDecimal inBaseQtySum = entryValue.get("inBaseQtySum");
                // 收货的基准量
                BigDecimal receiveBaseQtySum = entryValue.get("receiveBaseQtySum");
                // 取入库和收货的最大基准量
                BigDecimal maxErpStockBasicQty = inBaseQtySum.compareTo(receiveBaseQtySum) >= 0 ? inBaseQtySum : receiveBaseQtySum;
                erpOrderQtyMap.put(entryKey, maxErpStockBasicQty);
            }
        }
        return erpOrderQtyMap;
    }

    /**
     * 从外部系统获取基础量
     * @param executeSceneNumber 手工执行的场景编号
     * @param executeBills 手动执行对应场景使用的数据
     * @return 外部系统基础量 (key:订单单据分录Id，value:(key:erp已收数量,已入库数量,value:数量))
     */
    public static Map<String, Map<String, BigDecimal>> getErpStockBasicQty(String executeSceneNumber, List<DynamicObject> executeBills, Map<String, String> customParamMap) {
        //收货和入库基准量集合
        Map<String, Map<String, BigDecimal>> stockQtyMap = new HashMap<>(1024);
        Map<String, Map<String, String>> messageMap = new HashMap<>(1024);
        // Key and channel field names come from the custom map, defaulting to id and
        // jointdatachannelid.
        String keyField = customParamMap.getOrDefault("keyField","id");
        String jointChannelField = customParamMap.getOrDefault("jointChannelField","jointdatachannelid");
        try {
            MultiDataHandleResult dataHandleResult = ScMultiDataHandleServiceHelper.executeManualSceneHandle(
                    executeSceneNumber, executeBills, keyField, jointChannelField, customParamMap);
            String messageJsonString = dataHandleResult.getMessage();
            // The handler's message is parsed as JSON whose values are objects holding quantity
            // strings, read below by name.
            messageMap.putAll(SerializationUtils.fromJsonString(messageJsonString, Map.class));
            if (log.isInfoEnabled()) {
                log.info("PurAvailableStockBasicQtyHelper#getErpStockBasicQty#messageMap:{}", SerializationUtils.toJsonString(messageMap));
            }
        }catch (RuntimeException runtimeException){
            if (log.isWarnEnabled()) {
                log.warn(String.valueOf(runtimeException.getMessage()));
            }
        }

        if (!messageMap.isEmpty()) {
            for (Map.Entry<String, Map<String, String>> entry : messageMap.entrySet()) {
                String entryKey = entry.getKey();
                Map<String, String> entryValue = entry.getValue();
                String receiveBaseQtySumString = entryValue.get("receiveBaseQtySum");
                String inBaseQtySumString = entryValue.get("inBaseQtySum");
                // 收货的基准量
                BigDecimal receiveBaseQtySum = BigDecimal.ZERO;
                // 入库的基准量
                BigDecimal inBaseQtySum = BigDecimal.ZERO;
                // A missing quantity stays zero; a present one is parsed with new BigDecimal,
                // which throws NumberFormatException on non-numeric text.
                if (receiveBaseQtySumString != null) {
                    receiveBaseQtySum = new BigDecimal(receiveBaseQtySumString);
                }
                if (inBaseQtySumString != null) {
                    inBaseQtySum = new BigDecimal(inBaseQtySumString);
                }
                Map<String, BigDecimal> stepBasicQty = new HashMap<>(2);
                stepBasicQty.put("receiveBaseQtySum", receiveBaseQtySum);
                stepBasicQty.put("inBaseQtySum", inBaseQtySum);
                stockQtyMap.put(entryKey, stepBasicQty);
            }
        }
        if (log.isInfoEnabled()) {
            log.info("PurAvailableStockBasicQtyHelper#getErpStockBasicQty#stockQtyMap:{}", SerializationUtils.toJsonString(stockQtyMap));
        }
        return stockQtyMap;
    }


    /**
     * 获取目标单据使用的可用基础数量的属性字段
     * @param targetEntity 正常流向的单据标识
     * @return 属性字符串
     */
    public static String getTargetWriteBasicQtyProperty(String targetEntity){
        //根据目标单据标识，返回相应的基础数量属性
        String property;
        // Delivery-schedule entities map to schedulebaseqty; sale-out entities and any other key
        // get relateoutstockbaseqty. A null targetEntity throws NullPointerException from the
        // string switch.
        switch (targetEntity) {
            case "pur_deliveryschedule":
            case "scp_scheduledelivery":
                property = "schedulebaseqty";
                break;
            case "scp_saloutstock":
            case "pur_saloutstock":
                property = "relateoutstockbaseqty";
                break;
            default:
                property = "relateoutstockbaseqty";
                break;
        }
        return property;
    }
}
