/*
 * Collects reconciliation-progress rows from every registered check-mapping plugin and returns
 * them as a detail list plus a summary list. It serves purchase use (isPur true) and
 * supplier-collaboration use. For each plugin, buildCondition turns the caller's filters and
 * custom parameters into a field-keyed condition map, and getSelectFieldString maps the entity's
 * columns onto the common target column names. The private getData then runs that query. The
 * public getData unions the per-plugin results, sorts them, and groups them by the fields from
 * getGroupByFields, summing decimal columns. Detail and summary rows both get a groupkey built the
 * same way, so each detail row can be matched to its summary row.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.PurTypeUtil;
import kd.scm.common.util.check.HandCheckUtil;
import kd.scm.sccore.business.CheckAvailableBasicQtyHelper;
import kd.sdk.scm.common.extpoint.IPurInstockCheckMappingService;
import kd.sdk.scm.pur.extpoint.IPurHandCheckSupport;
import kd.sdk.scm.scp.extpoint.IScpHandCheckSupport;

/**
 * 进度核对方案查询实现类
 */
public final class PurCheckServiceImpl {

    private final Log log = LogFactory.getLog(PurCheckServiceImpl.class);

    // 扩展源单字段
    private Set<String> extendFields;

    /**
     * Maps an entity key to the extension fields allowed for it. When an entity has an entry,
     * setExtendFields appends only the extendFields found in that set; otherwise every extension
     * field is appended.
     */
    private Map<String, Set<String>> extendFieldsMap;

    // 扩展根据哪个业务单分组
    private Map<String, Set<String>> extendGroups;

    // 需要移除的分组
    private Set<String> removeGroups;

    // 是否为采购，采购和供应链共用一个插件
    private Boolean isPur;

    /**
     * Stores the extension configuration by reference. isPur must be non-null, since
     * buildCondition and wrapExtendConditions unbox it. extendFields must be non-null, because
     * getExtFields iterates it without a check.
     */
    public PurCheckServiceImpl(Set<String> extendFields, Map<String, Set<String>> extendFieldsMap, Map<String, Set<String>> extendGroups, Set<String> removeGroups, Boolean isPur) {
        this.extendFields = extendFields;
        this.extendFieldsMap = extendFieldsMap;
        this.extendGroups = extendGroups;
        this.removeGroups = removeGroups;
        this.isPur = isPur;
    }

    /**
     * 取数据
     * @param filterMap 筛选条件
     * @param customParams 接口参数
     * @param jointChannelData 对接渠道
     * @return 明细与汇总数据
     */
    public Map<String, Object> getData(Map<String, Map<String, Object>> filterMap, Map<String, Object> customParams, String jointChannelData) {

        // Each entry is a class name that is instantiated reflectively below. Instances that do
        // not implement IPurInstockCheckMappingService are skipped without error.
        List<String> plugins = PurCheckMappingUtils.findPurCheckMappingPlugin();
        // Resolved once and passed through every step. "self" switches on the line-type and
        // control-criterion handling; any other value, including the empty string when no channel
        // is given, takes the purchase-type path.
        String jointSystemTypeParam = getJointSystemType(jointChannelData, null);
        DataSet dataSet = null;
        for (String plugin : plugins) {
            DataSet detailDataSet = null;
            try {
                // Each plugin gets its own shallow copy of the caller's filters, because
                // buildCondition puts plugin-specific keys into the map it receives and those keys
                // must not carry over into the next plugin's query.
                Map<String, Map<String, Object>> filterParamsMap = new HashMap<>();
                filterParamsMap.putAll(filterMap);
                Object newInstance = TypesContainer.createInstance(plugin);
                if (newInstance instanceof IPurInstockCheckMappingService) {
                    IPurInstockCheckMappingService pluginService = (IPurInstockCheckMappingService) newInstance;
                    detailDataSet = getData(pluginService, filterParamsMap, customParams, jointSystemTypeParam);
                    if (detailDataSet != null) {
                        if (dataSet == null) {
                            // The first result is copied because detailDataSet itself is closed in
                            // the finally block at the end of this iteration.
                            dataSet = detailDataSet.copy();
                        } else {
                            dataSet = dataSet.union(detailDataSet);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure ends the whole call rather than skipping just that plugin. This
                // includes a NumberFormatException from a malformed id list in customParams.
                throw new KDException(new ErrorCode("exception", e.getMessage()), "", e);
            } finally {
                if (detailDataSet != null) {
                    detailDataSet.close();
                }
            }

        }
        if (dataSet == null) {
            // No plugin produced a query, so there is neither detail nor summary; callers receive
            // null, not an empty map.
            return null;
        }
        DataSet detailDataSet = null;
        DataSet groupByDataSet = null;
        DataSet finishDataSet = null;
        try {
            // Holds the base group fields plus extension groups, minus removals, then groupkey,
            // checkperiod and, for "self", controlcriterion. The same array drives both the
            // summary grouping and each row's groupkey.
            String[] groupby = getGroupByFields(extendGroups, removeGroups, jointSystemTypeParam);

            Map<String, Object> objectMap = new HashMap<>();
            ORM orm = ORM.create();

            List<String> decimalField = getDecimalFields();
            // Sorts by newest bill date first, then bill number descending. Detail rows and the
            // summary source are both taken from this sorted set.
            dataSet = dataSet.orderBy(new String[]{"billdate desc", "billno desc"});
            // A separate copy is converted to the detail collection so that dataSet remains
            // available for the grouping copy taken below.
            detailDataSet = dataSet.copy();

            DynamicObjectCollection detailList = orm.toPlainDynamicObjectCollection(detailDataSet);
            Set<String> deductBill = null;
            Map<String, Long> lineTypeByNumber = null;
            // Deduction bill types and the control-criterion-to-line-type lookup are loaded only
            // for "self". For other system types both stay null and the loop below leaves linetype
            // untouched.
            if ("self".equals(jointSystemTypeParam)) {
                deductBill = PurCheckMappingUtils.getDeductBill();
                lineTypeByNumber = LineTypeUtil.getControlcriterionLineType();
            }

            // Applied to the plain detail rows before the per-row loop; the DataSet used for the
            // summary is not affected by it.
            CheckAvailableBasicQtyHelper.assembleDetailBusinessDirect(detailList);

            for (DynamicObject detail : detailList) {

                if ("self".equals(jointSystemTypeParam)) {
                    String srcbilltype = detail.getString("srcbilltype");
                    if (deductBill != null && deductBill.contains(srcbilltype)) {
                        String controlcriterion = detail.getString("controlcriterion");
                        if (lineTypeByNumber != null) {
                            // Rows from a deduction bill type get their line type replaced by the
                            // id mapped from their control criterion. A criterion with no mapping
                            // sets linetype to null.
                            detail.set("linetype", lineTypeByNumber.get(controlcriterion));
                        }
                    }
                }

                // The key is computed while groupkey still holds the ' ' placeholder from the
                // select, the same state the summary rows are in when their keys are set below, so
                // a detail row and its summary row get equal keys.
                detail.set("groupkey", getGroupKey(detail, groupby));
                // Fills unmatchtaxamount on the detail row only; the summary is grouped from the
                // DataSet, not from these objects.
                PurCheckMappingUtils.assembleDetailUnmatchtaxamount(detail, "unmatchtaxamount", "");
            }

            // These properties decide which columns get summed: a column is summed only if it is
            // both a query column and one of the form's decimal fields.
            DataEntityPropertyCollection properties = detailList.getDynamicObjectType().getProperties();

            objectMap.put("detail", detailList);

            groupByDataSet = dataSet.copy();

            // Example: with groupby [supplier, settleorg, groupkey, checkperiod], all rows sharing
            // those four values collapse into one summary row, whose decimal columns hold their
            // totals.
            GroupbyDataSet groupBy = groupByDataSet.groupBy(groupby);
            for (IDataEntityProperty pro : properties) {
                String name = pro.getName();
                if (decimalField.contains(name)) {
                    groupBy.sum(name);
                }
            }
            finishDataSet = groupBy.finish();
            // An empty grouping result also yields null, even though the detail list was already
            // built.
            if (finishDataSet.isEmpty()) {
                return null;
            }
            // 汇总行的值
            DynamicObjectCollection sumList = orm.toPlainDynamicObjectCollection(finishDataSet);
            for (DynamicObject sumCol : sumList) {
                // 设置汇总行的分组键
                String purSumGroupKey = getGroupKey(sumCol, groupby);
                sumCol.set("groupkey", purSumGroupKey);
            }
            objectMap.put("sum", sumList);
            return objectMap;
        } finally {
            // Every set is closed here on all paths, including both early null returns.
            if (dataSet != null) {
                dataSet.close();
            }
            if (detailDataSet != null) {
                detailDataSet.close();
            }
            if (groupByDataSet != null) {
                groupByDataSet.close();
            }
            if (finishDataSet != null) {
                finishDataSet.close();
            }
        }
    }

    /**
     * Runs one plugin's query. It loads the entity's column mapping, adds the plugin's conditions
     * to filterMap, and builds the select list. It then queries the entity with the plugin's sort
     * order, returning at most the configured maximum number of rows.
     */
    private DataSet getData(IPurInstockCheckMappingService pluginService, Map<String, Map<String, Object>> filterMap, Map<String, Object> customParams, String jointSystemTypeParam) {

        String entityKey = pluginService.getEntityKey();
        log.info("###IPurInstockCheckMappingService start getData,entitykey={}", entityKey);
        // 获取字段映射
        PurCheckMapping findBillColMap = PurCheckMappingUtils.findBillColMap(entityKey);

        // buildCondition receives this key in its entityKey parameter. The receiving-org
        // permission lookup, the plugin's custom filter wrap and the extension field-existence
        // checks therefore all run against this key rather than the queried entity.
        String conditionEntryKey = pluginService.getConditionEntryKey(isPur);
        // 创建筛选过滤条件
        filterMap = buildCondition(pluginService, filterMap, customParams, conditionEntryKey, jointSystemTypeParam);

        // 拼接查询字段
        String queryString = getSelectFieldString(pluginService, filterMap, entityKey, findBillColMap, jointSystemTypeParam);

        String orderBys = pluginService.getOrderBys();

        // Read from the scp_check parameter maxcheckdata for both purchase and collaboration use.
        // It caps each plugin's query separately, so the union in the public getData can hold more
        // rows than this.
        Integer maxCheckRow = HandCheckUtil.getMaxCheckRow("scp_check", "maxcheckdata");

        log.info("###IPurInstockCheckMappingService end getData,queryString={}", queryString);
        // ORMUtil.map2QFilter turns the field-to-operator-to-value map into query filters. The
        // returned DataSet is closed by the public getData.
        DataSet dataSet = QueryServiceHelper.queryDataSet("IPurInstockCheckMappingService", entityKey, queryString, ORMUtil.map2QFilter(filterMap), orderBys, maxCheckRow);
        log.info("###IPurInstockCheckMappingService end getData,entitykey={}", entityKey);
        return dataSet;
    }

    /**
     *
     * 获取查询字段:目标单分录+分组字段+扩展字段
     * @param pluginService 插件接口
     * @param filterMap 过滤条件
     * @param entityKey 实体标识
     * @param findBillColMap 字段映射
     * @param jointSystemTypeParam 对接系统类型
     * @return 查询字段串
     */
    private String getSelectFieldString(IPurInstockCheckMappingService pluginService, Map<String, Map<String, Object>> filterMap, String entityKey, PurCheckMapping findBillColMap, String jointSystemTypeParam) {
        // Target column names here may carry a trailing 3. The loop below strips it so that, for
        // example, a mapping keyed billno3 is matched to the target field billno.
        Map<String, String> tarColMap = findBillColMap.getTarColMap();

        Map<String, String> tarColMapReSuffix = new HashMap<>(8);

        List<String> excludeKey = getExcludeKeys();

        // Returns the fixed target fields, minus the keys listed by getExcludeKeys.
        List<PurCheckMappingFieldProp> targetFieldPropFixeds = PurCheckMappingUtils.getPurCheckMappingFieldProps(excludeKey, false, true);

        Set<String> targetFields = new HashSet<>(8);

        for (PurCheckMappingFieldProp targetField : targetFieldPropFixeds) {
            String targetobjcol = targetField.getTargetobjcol();
            // Strips exactly one trailing 3: qty3 becomes qty, and a name ending in 33 keeps one
            // 3.
            if (targetobjcol.endsWith("3")) {
                targetobjcol = targetobjcol.substring(0, targetobjcol.length() - 1);
            }
            targetFields.add(targetobjcol);
        }

        StringBuilder selectFieldSb = new StringBuilder();
        // 因为已经拼接了字段 这里排除拼接字段中的动态属性 后面统一处理
        List<String> extTargetFields = getExtFields();

        for (Map.Entry<String, String> entry : tarColMap.entrySet()) {
            String key = entry.getKey();
            if (key.endsWith("3")) {
                key = key.substring(0, key.length() - 1);
            }
            tarColMapReSuffix.put(key, entry.getValue());
        }

        // 分组字段不在目标字段中时补空列
        List<String> groupbyFields = getHandCheckGroupFields(extendGroups, removeGroups, jointSystemTypeParam);

        for (String groupByField : groupbyFields) {
            if (!targetFields.contains(groupByField)) {
                // Every group field must exist as a column for the later groupBy and getGroupKey.
                // A group field with no target column is therefore selected as a null column under
                // its own name.
                selectFieldSb.append("null ").append(groupByField).append(",");
            }
        }

        for (String targetField : targetFields) {
            String targetValue = tarColMapReSuffix.get(targetField);
            // 去除动态字段非实体字段已经添加了Null别名
            if (extTargetFields.contains(targetField)) {
                continue;
            }
            // A target field with no mapping for this entity is still selected, as a null column.
            // Every plugin's result then has the same columns, so the union in getData lines up.
            if (targetValue == null) {
                selectFieldSb.append("null").append(" " + targetField).append(",");
                continue;
            }
            selectFieldSb.append(targetValue).append(" " + targetField).append(",");
        }

        // Each row is tagged with the queried entity key as srcbilltype, which getData later
        // checks against the deduction bill set.
        selectFieldSb.append("'" + entityKey + "'").append(" as srcbilltype").append(",'");
        // billdate must be present in filterMap with Date values, or this step fails. Each bound
        // is formatted yyyy-MM-dd and followed by ':', so two bounds give a string of the form
        // first:second: in the map's iteration order.
        Map<String, Object> billDateMap = filterMap.get("billdate");
        StringBuilder dateBuilder = new StringBuilder();
        for (Map.Entry<String, Object> billDate : billDateMap.entrySet()) {
            dateBuilder.append(DateUtil.date2str((Date) billDate.getValue(), "yyyy-MM-dd")).append(':');
        }
        selectFieldSb.append(dateBuilder).append("' as checkperiod").append(",");
        // groupkey and groupkey3 are selected as a single-space literal so the columns exist for
        // grouping; getData later overwrites groupkey on each row.
        selectFieldSb.append("' '").append(" ").append("groupkey").append(",");
        selectFieldSb.append("' '").append(" ").append("groupkey3");
        // Amount and price precision come from the entity's curr reference, which the queried
        // entity must expose under that name.
        selectFieldSb.append(",curr.amtprecision amtprecision,curr.priceprecision priceprecision");

        // 设置扩展的源单分录字段
        setExtendFields(entityKey, selectFieldSb);

        // The plugin receives the assembled list and returns the final select string, so it may
        // append or change columns.
        return pluginService.getSelectFieldString(selectFieldSb);
    }

    /**
     * 获取需要排除key
     * @return list
     */
    private List<String> getExcludeKeys() {
        // These keys are not taken from the fixed field props. checkperiod, groupkey, groupkey3
        // and srcbilltype (the stripped form of srcbilltype3) are written explicitly by
        // getSelectFieldString. The other keys are left out of the fixed target columns.
        List<String> excludeKeys = new ArrayList<>(8);
        excludeKeys.add("checkperiod");
        excludeKeys.add("dateto");
        excludeKeys.add("dateform");
        excludeKeys.add("srcbilltype3");
        excludeKeys.add("groupkey");
        excludeKeys.add("groupkey3");
        excludeKeys.add("checkstatus");
        excludeKeys.add("diffqty");
        excludeKeys.add("cfmqty");
        excludeKeys.add("outqty");
        excludeKeys.add("outtaxamount");
        excludeKeys.add("diffamt");
        excludeKeys.add("cfmamt");
        excludeKeys.add("operationcolumnap");
        excludeKeys.add("loccurr");
        return excludeKeys;
    }

    /**
     * 设置扩展源单链接的字段
     *
     * @param entityKey 实体标识
     * @param sb        查询字段串
     */
    private void setExtendFields(String entityKey, StringBuilder sb) {
        // Nothing is appended when no extension fields were configured.
        if (extendFields == null || extendFields.isEmpty()) {
            return;
        }
        DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityKey);
        // 按实体限定允许的扩展字段
        if (extendFieldsMap != null && extendFieldsMap.containsKey(entityKey)) {
            Set<String> allowFields = extendFieldsMap.get(entityKey);
            extendFields.forEach(t -> {
                if (allowFields.contains(t)) {
                    // checkField keeps the expression when the entity has the field. Otherwise it
                    // substitutes a null column under the same output name, so the column set
                    // stays the same across entities.
                    sb.append(",").append(checkField(t, objectType));
                }
            });
        } else {
            extendFields.forEach(t -> sb.append(",").append(checkField(t, objectType)));
        }
    }

    /**
     * 构建过滤条件
     *
     * @param filterMap 过滤条件
     * @param entityKey 实体标识
     */
    private Map<String, Map<String, Object>> buildCondition(IPurInstockCheckMappingService pluginService, Map<String, Map<String, Object>> filterMap, Map<String, Object> customParams, String entityKey, String jointSystemTypeParam) {
        // filterMap holds one operator map per field. Each put below therefore replaces any
        // earlier condition on the same field, and later steps win over earlier ones.
        String settleorgKey = pluginService.getSettleorgKey();
        String supplierKey = pluginService.getSupplierKey();
        String supplierscope = (String) customParams.get("supplier");
        if (null != supplierscope && !supplierscope.isEmpty()) {
            Map<String, Object> supplierMap = new HashMap<>(1);
            // A comma-separated id list is parsed into a de-duplicated array; for example, "1,
            // 2,2" gives ids 1 and 2. A non-numeric entry throws NumberFormatException.
            supplierMap.put("in", Arrays.stream(supplierscope.split(",")).map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet()).toArray());
            filterMap.put(supplierKey, supplierMap);
        } else if (!isPur) {
            List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
            Map<String, Object> supplierMap = new HashMap<>(1);
            supplierMap.put("in", supplierList);
            filterMap.put(supplierKey, supplierMap);
        }
        String settleorgscope = (String) customParams.get("settleorg");
        if (null != settleorgscope && !settleorgscope.isEmpty()) {
            Map<String, Object> settleOrgScopeMap = new HashMap<>(1);
            settleOrgScopeMap.put("in", Arrays.stream(settleorgscope.split(",")).map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet()).toArray());
            filterMap.put(settleorgKey, settleOrgScopeMap);
        } else {
            // Without an explicit settlement-org list, the query is limited to organizations where
            // the user holds settlement permission on pur_check or, for collaboration use, on
            // scp_check.
            String settlePermissionOrgsEntityKey = "pur_check";
            if (!isPur) {
                settlePermissionOrgsEntityKey = "scp_check";
            }
            List<Long> permissionOrgs = OrgUtil.getHasSettlePermissionOrgs(settlePermissionOrgsEntityKey);
            Map<String, Object> orgsMap = new HashMap<>(1);
            orgsMap.put("in", permissionOrgs);
            filterMap.put(settleorgKey, orgsMap);
        }

        // Each flag condition below is added only when the plugin names a field for it; entities
        // without such a field are not filtered on it.
        String ischeckorinvoiceKey = pluginService.getIsCheckorInvoiceKey();
        // 暂估应付是否核销完毕为否
        if (StringUtils.isNotBlank(ischeckorinvoiceKey)) {
            Map<String, Object> isCheckInvoiceMap = new HashMap<>(1);
            isCheckInvoiceMap.put("=", false);
            filterMap.put(ischeckorinvoiceKey, isCheckInvoiceMap);
        }

        String writeoffflagKey = pluginService.getWriteOffFlagKey();
        // 财务核销标志不为1
        if (StringUtils.isNotBlank(writeoffflagKey)) {
            Map<String, Object> isNotWriteOffMap = new HashMap<>(1);
            isNotWriteOffMap.put("!=", "1");
            filterMap.put(writeoffflagKey, isNotWriteOffMap);
        }

        String sumCheckQtyKey = pluginService.getSumCheckQtyKey();
        // 可确认数量条件
        if (StringUtils.isNotBlank(sumCheckQtyKey)) {
            Map<String, Object> qtyMap = new HashMap<>(1);
            // Keeps only rows whose field named by sumCheckQtyKey is at most zero; the tax-amount
            // condition below works the same way.
            qtyMap.put("<=", BigDecimal.ZERO);
            filterMap.put(sumCheckQtyKey, qtyMap);
        }

        String sumCheckTaxAmountKey = pluginService.getSumCheckTaxAmountKey();
        // 可确认金额条件
        if (StringUtils.isNotBlank(sumCheckTaxAmountKey)) {
            Map<String, Object> taxamountMap = new HashMap<>(1);
            taxamountMap.put("<=", BigDecimal.ZERO);
            filterMap.put(sumCheckTaxAmountKey, taxamountMap);
        }

        String materialKey = pluginService.getMaterialKey();
        // 物料分类过滤
        if (StringUtils.isNotBlank(materialKey)) {
            String materialGroup = (String) customParams.get("materialgroup");
            // 未传物料分类时不按物料过滤
            if (null != materialGroup && !materialGroup.isEmpty()) {
                Map<String, Object> materialMap = new HashMap<>(1);
                // Material groups are expanded into their materials, and the condition is placed
                // on the ids of those materials.
                materialMap.put("in", MaterialUtil.getMaterialByGroup(Arrays.stream(materialGroup.split(",")).map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet()).toArray()));
                filterMap.put(materialKey, materialMap);
            }
        }

        String orgKey = pluginService.getOrgKey();
        // 库存组织过滤
        if (StringUtils.isNotBlank(orgKey)) {
            String rcvOrgscope = (String) customParams.get("rcvorg");
            if (null != rcvOrgscope && !rcvOrgscope.isEmpty()) {
                Map<String, Object> rcvOrgScopeMap = new HashMap<>(1);
                rcvOrgScopeMap.put("in", Arrays.stream(rcvOrgscope.split(",")).map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet()).toArray());
                filterMap.put(orgKey, rcvOrgScopeMap);
            } else {
                // Without a receiving-org list, the organizations where the user has permission on
                // entityKey are used. entityKey here is the condition entry key passed by the
                // caller.
                List<Long> permissionOrgs = OrgUtil.getUserHasPermissionOrgs(entityKey);
                Map<String, Object> orgsMap = new HashMap<>(1);
                orgsMap.put("in", permissionOrgs);
                filterMap.put(orgKey, orgsMap);
            }
        }

        // 自定义参数对各单实现类封装
        filterMap.putAll(pluginService.wrapCustomFilterMap(customParams, entityKey));

        // 以上条件的公用
        Map<String, Object> statusMap = new HashMap<>(1);
        // billstatus is set after the plugin's custom filters, so any custom billstatus condition
        // is replaced by audited-only. The VMI filters merged next come later and can still
        // replace it.
        statusMap.put("=", BillStatusEnum.AUDIT.getVal());
        filterMap.put("billstatus", statusMap);

        // vmi
        filterMap.putAll(pluginService.wrapVmiFilterMap());

        // When the plugin names a center-settlement key, the condition is placed on the field
        // iscentersettle and excludes rows where it equals "1".
        String isCenterSettleKey = pluginService.isCenterSettleKey();
        if (StringUtils.isNotBlank(isCenterSettleKey)) {
            Map<String, Object> isCenterSettleMap = new HashMap<>(1);
            isCenterSettleMap.put("!=", "1");
            filterMap.put("iscentersettle", isCenterSettleMap);
        }

        String checkTypes = pluginService.getCheckTypes();
        if (StringUtils.isNotBlank(checkTypes)) {
            Map<String, Object> checkTypeMap = new HashMap<>(1);
            // For "self" these are line-type ids, otherwise purchase-type ids. The plugin chooses
            // the filtered field for the same system type.
            Object[] checkTypeIds = getLineTypeOrPurTypeIds(checkTypes, jointSystemTypeParam);
            checkTypeMap.put("in", checkTypeIds);
            filterMap.put(pluginService.getLineTypeOrPurType(jointSystemTypeParam), checkTypeMap);
        }

        String showmatchedKey = pluginService.showmatchedKey();
        if (StringUtils.isNotBlank(showmatchedKey)) {
            Object showMatchedString = customParams.get("showmatched");// 是否显示已完全匹配的订单
            boolean showmatched = false;
            if (showMatchedString != null) {
                // Only text that Boolean.parseBoolean reads as true, such as "true" in any case,
                // shows matched rows; null or any other value keeps the filter.
                showmatched = Boolean.parseBoolean(showMatchedString.toString());
            }

            if (!showmatched) {
                Map<String, Object> showMatchedFilter = new HashMap<>(1);
                // While matched rows are hidden, rows whose showmatchedKey field equals 0 are
                // excluded.
                showMatchedFilter.put("!=", 0);
                filterMap.put(showmatchedKey, showMatchedFilter);
            }
        }

        // 填入扩展条件
        wrapExtendConditions(filterMap, customParams, entityKey);

        // The logged map already includes the extension conditions. They were merged last, so they
        // override any earlier condition on the same field.
        log.info("###IPurInstockCheckMappingService filterMap:" + SerializationUtils.toJsonString(filterMap));
        return filterMap;
    }

    /**
     *
     * 扩展过滤条件
     *
     * @param filterMap 默认过滤条件
     * @param customParams 自定义参数
     * @param entityKey 实体标识
     */
    private void wrapExtendConditions(Map<String, Map<String, Object>> filterMap, Map<String, Object> customParams, String entityKey) {
        // entityKey must name a bill entity, since its type is cast to BillEntityType for the
        // sub-entity lookups.
        DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityKey);
        BillEntityType billEntityType = (BillEntityType) objectType;
        // 扩展参数
        if (isPur) {
            IPurHandCheckSupport defaultSupport = new PurHandCheckSupportDefaultImpl();
            // Each extension registered on this point contributes filters. Each plugin's filters
            // are checked against the entity before merging, and a later plugin overrides an
            // earlier one on the same field.
            PluginProxy<IPurHandCheckSupport> pluginProxy = PluginProxy.create(defaultSupport, IPurHandCheckSupport.class, "SCM_PUR_HANDCHECK_SUPPORT", null);
            List<IPurHandCheckSupport> handCheckPlugins = pluginProxy.getPlugins();
            if (handCheckPlugins != null && !handCheckPlugins.isEmpty()) {

                handCheckPlugins.forEach(t -> {
                    // 扩展参数
                    Map<String, Map<String, Object>> tempParams = t.getFilterMap(customParams, entityKey);
                    // 判断该实体是否存该字段 避免配置错误字段时导致无法查询到结果
                    Map<String, Map<String, Object>> existFieldConditionsParams = getExistFieldConditions(objectType, billEntityType, tempParams);
                    if (existFieldConditionsParams != null && !existFieldConditionsParams.isEmpty()) {
                        filterMap.putAll(existFieldConditionsParams);
                    }
                });
            }
        } else {
            IScpHandCheckSupport defaultSupport = new ScpHandCheckSupportDefaultImpl();
            // Same flow as the purchase branch, using the collaboration extension point instead.
            PluginProxy<IScpHandCheckSupport> pluginProxy = PluginProxy.create(defaultSupport, IScpHandCheckSupport.class, "SCM_SCP_HANDCHECK_SUPPORT", null);
            List<IScpHandCheckSupport> handCheckPlugins = pluginProxy.getPlugins();
            if (handCheckPlugins != null && !handCheckPlugins.isEmpty()) {

                handCheckPlugins.forEach(t -> {
                    // 扩展参数
                    Map<String, Map<String, Object>> tempParams = t.getFilterMap(customParams, entityKey);
                    // 判断该实体是否存该字段 避免配置错误字段时导致无法查询到结果
                    Map<String, Map<String, Object>> existFieldConditionsParams = getExistFieldConditions(objectType, billEntityType, tempParams);
                    if (existFieldConditionsParams != null && !existFieldConditionsParams.isEmpty()) {
                        filterMap.putAll(existFieldConditionsParams);
                    }
                });
            }
        }
    }

    /**
     * 过滤出实体中存在字段的条件
     *
     * @param objectType 实体类型
     * @param billEntityType 单据实体
     * @param tempParams 过滤参数
     * @return 字段存在的过滤条件
     */
    private Map<String, Map<String, Object>> getExistFieldConditions(DynamicObjectType objectType, BillEntityType billEntityType, Map<String, Map<String, Object>> tempParams) {
        // Returns null rather than an empty map for missing or empty input; the caller checks for
        // both.
        if (CollectionUtils.isEmpty(tempParams)) {
            return null;
        }
        Map<String, Map<String, Object>> params = new HashMap<>(8);
        for (Map.Entry<String, Map<String, Object>> entrySet : tempParams.entrySet()) {
            String newField = entrySet.getKey().trim();
            // A key like billentry.material is checked as property material of sub-entity
            // billentry. A key without a dot is checked against the bill header. Segments after
            // the second are ignored.
            String[] split = newField.split("\\.");
            if (split != null) {
                String fieldPrefixKey = null;
                String fieldSuffixKey = null;
                if (split.length == 1) {
                    fieldPrefixKey = split[0];
                } else if (split.length >= 2) {
                    fieldPrefixKey = split[0];
                    fieldSuffixKey = split[1];
                }

                // 判断是否存在其他实体字段值
                if (StringUtils.isNotEmpty(fieldSuffixKey)) {
                    Map<String, EntityType> entityTypeMap = billEntityType.getAllEntities();
                    EntityType entityType = entityTypeMap.get(fieldPrefixKey);
                    if (entityType != null && entityType.getProperty(fieldSuffixKey) != null) {
                        // The original, untrimmed key is kept together with its condition map
                        // unchanged.
                        params.put(entrySet.getKey(), entrySet.getValue());
                    }
                } else if (objectType.getProperty(fieldPrefixKey) != null) {
                    // 判断单头
                    params.put(entrySet.getKey(), entrySet.getValue());
                }
            }
        }
        return params;
    }

    /**
     * 获取行类型或者进货类型ID集合
     * @param checkType 核对范围
     * @param jointsystemtype 系统业务类型
     * @return 行类型或者进货类型集合
     */
    private Object[] getLineTypeOrPurTypeIds(String checkType, String jointsystemtype) {
        Object[] purTypes = null;
        List<Object> purTypeIdList = null;
        // For "self", checkType "2" selects storage line types and any other value selects
        // non-storage ones. Other system types look up purchase types by checkType.
        if ("self".equals(jointsystemtype)) {
            boolean isStorage = false;
            if ("2".equals(checkType)) {
                isStorage = true;
            }
            purTypeIdList = LineTypeUtil.getLineTypeByStorage(isStorage);
        } else {
            purTypeIdList = PurTypeUtil.getPurTypeByCheckType(checkType);
        }
        if (purTypeIdList != null && purTypeIdList.size() > 0) {
            purTypes = purTypeIdList.toArray(new Object[0]);
        }
        // null is returned when no ids were found, not an empty array.
        return purTypes;
    }

    /**
     * 检查字段是否存在
     *
     * @param field      输入字段名称
     * @param objectType 输入实体实体类
     * @return 存在时返回原字段，否则返回空值列
     */
    private String checkField(String field, DynamicObjectType objectType) {
        // Parses an expression of the form prefix.suffix alias. billentry.qty myqty is returned
        // unchanged if sub-entity billentry has qty, otherwise as " null myqty". remark is
        // returned unchanged if the header has it, otherwise as " null remark". billentry.qty
        // without an alias falls back to " null qty".
        String newField = field.trim();
        /**
         * 分离表头"."
         */
        int headDivideIndex = newField.indexOf(".");
        int aliasDivideIndex = newField.indexOf(" ");
        String fieldPrefixKey = null;
        String fieldSuffixKey = null;
        if (headDivideIndex > 0) {
            // Lookups use lower case, while a field that is found is returned exactly as passed,
            // untrimmed.
            fieldPrefixKey = newField.substring(0, headDivideIndex).toLowerCase();
            if (aliasDivideIndex > 0) {
                fieldSuffixKey = newField.substring(headDivideIndex + 1, aliasDivideIndex).toLowerCase();
            } else {
                fieldSuffixKey = newField.substring(headDivideIndex + 1).toLowerCase();
            }
        } else if (aliasDivideIndex > 0) {
            fieldPrefixKey = newField.substring(0, aliasDivideIndex).toLowerCase();
        } else {
            fieldPrefixKey = newField.toLowerCase();
        }

        // 判断是否存在其他实体字段值
        if (StringUtils.isNotEmpty(fieldPrefixKey)) {
            if (StringUtils.isNotEmpty(fieldSuffixKey)) {
                BillEntityType billEntityType = (BillEntityType) objectType;
                Map<String, EntityType> entityTypeMap = billEntityType.getAllEntities();
                EntityType entityType = entityTypeMap.get(fieldPrefixKey);
                if (entityType != null && entityType.getProperty(fieldSuffixKey) != null) {
                    return field;
                }
            } else if (objectType.getProperty(fieldPrefixKey) != null) {
                // 判断单头
                return field;
            }
        }
        if (aliasDivideIndex > 0) {
            // The fallback name is the text after the last space, matching how getExtFields
            // derives the output name.
            return " null " + newField.substring(newField.lastIndexOf(" ") + 1);
        }
        return headDivideIndex > 0 ? " null " + newField.substring(headDivideIndex + 1) : " null " + field;
    }

    /**
     * 获取扩展字段
     *
     * @return list
     */
    private List<String> getExtFields() {
        // Derives each extension field's output column name by the same rules as checkField's
        // fallback: the alias after the last space, else the part after the first dot, else the
        // untrimmed field. For example, billentry.qty myqty gives myqty and billentry.qty gives
        // qty. An empty extendFields set yields an empty list.
        List<String> extTargetFields = new ArrayList<>(8);
        for (String field : this.extendFields) {
            String newField = field.trim();
            /**
             * 分离表头"."
             */
            int headDivideIndex = newField.indexOf(".");
            int aliasDivideIndex = newField.indexOf(" ");
            if (aliasDivideIndex > 0) {
                String targetField = newField.substring(newField.lastIndexOf(" ") + 1);
                extTargetFields.add(targetField);
                continue;
            }
            String targetField = headDivideIndex > 0 ? newField.substring(headDivideIndex + 1) : field;
            extTargetFields.add(targetField);
        }
        return extTargetFields;
    }

    /**
     * Returns the jointsystemtype of the channel's joint channel type. It returns "" when no
     * channel key is given or no channel record is found. A non-null jointCacheData argument is
     * used only when jointChannelData is null.
     */
    private String getJointSystemType(String jointChannelData, DynamicObject jointCacheData) {
        String jointSystemTypeParam = "";
        if (jointChannelData != null) {
            jointCacheData = SystemJointChannelHelper.getJointChannelData(jointChannelData);
        }
        if (jointCacheData != null) {
            jointSystemTypeParam = jointCacheData.getString("jointchanneltype.jointsystemtype");
        }
        return jointSystemTypeParam;
    }

    /**
     * 获取进度核对表单需要汇总的字段
     */
    private List<String> getDecimalFields() {
        // Decimal field keys come from the pur_handcheck form, for collaboration use as well.
        // getData sums only those that also appear among the query's columns.
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData("pur_handcheck");
        return PurCheckMappingUtils.getProQtyOrPriceEntitykey(formmeta);
    }

    /**
     * Concatenates the group values, each followed by '-', with referenced objects contributing
     * their primary key. Example: supplier object key 100, settleorg object key 200, groupkey ' '
     * and checkperiod p give "100-200- -p-". A null value contributes the text null.
     */
    private String getGroupKey(DynamicObject obj, String[] groupBys) {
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
     * Starts from the base group keys, adds the output name of every extension group field found
     * on its entity, then removes each name in removeGroups.
     */
    private List<String> getHandCheckGroupFields(Map<String, Set<String>> extendFieldGroups, Set<String> removeGroups, String jointSystemTypeParam) {
        List<String> checkGroupsList = PurCheckMappingUtils.getGroupByKeys();
        if (!CollectionUtils.isEmpty(extendFieldGroups)) {
            for (Map.Entry<String, Set<String>> groupFieldSet : extendFieldGroups.entrySet()) {
                String entityKey = groupFieldSet.getKey();
                Set<String> allowFields = groupFieldSet.getValue();
                DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityKey);
                for (String field : allowFields) {
                    // A field missing from its entity yields null and is skipped rather than added
                    // to the group list.
                    String checkFieldGroup = checkFieldGroup(field, objectType);
                    if (StringUtils.isNotBlank(checkFieldGroup)) {
                        checkGroupsList.add(checkFieldGroup);
                    }
                }
            }
        }
        // 取出需要移除的groupby字段
        if (!CollectionUtils.isEmpty(removeGroups)) {
            for (String removeField : removeGroups) {
                if (checkGroupsList.contains(removeField)) {
                    // List.remove(Object) drops only the first occurrence, so a name present twice
                    // still appears once afterwards.
                    checkGroupsList.remove(removeField);
                }
            }
        }
        return checkGroupsList;
    }

    /**
     * Adds groupkey and checkperiod to the hand-check group fields. getSelectFieldString writes
     * these two columns itself, which is why it uses the shorter list.
     */
    private String[] getGroupByFields(Map<String, Set<String>> extendFieldGroups, Set<String> removeGroups, String jointSystemTypeParam) {
        List<String> checkGroupsList = getHandCheckGroupFields(extendFieldGroups, removeGroups, jointSystemTypeParam);
        checkGroupsList.add("groupkey");
        checkGroupsList.add("checkperiod");
        return getGroupBy(checkGroupsList, jointSystemTypeParam);
    }

    /**
     * Returns the token after the first space, or the whole untrimmed field when there is none,
     * provided the field exists on the header or the named sub-entity; otherwise returns null. For
     * example, billentry.project proj returns proj when billentry has project.
     */
    private String checkFieldGroup(String field, DynamicObjectType objectType) {
        String newField = field.trim();

        /**
         * 分离别名" "与表头"."
         */
        String[] splitAlias = newField.split(" ");
        String fieldPrefixKey = null;
        String fieldSuffixKey = null;
        String aliasField = null;
        if (splitAlias.length > 1) {
            String fieldStr = splitAlias[0];
            aliasField = splitAlias[1];
            String[] splitField = fieldStr.split("\\.");
            if (splitField.length > 1) {
                fieldPrefixKey = splitField[0];
                fieldSuffixKey = splitField[1];
            } else {
                fieldPrefixKey = splitField[0];
            }
        } else {
            String[] splitField = newField.split("\\.");
            if (splitField.length > 1) {
                fieldPrefixKey = splitField[0];
                fieldSuffixKey = splitField[1];
            } else {
                fieldPrefixKey = splitField[0];
            }
            aliasField = field;
        }
        // 判断是否存在其他实体字段值
        if (StringUtils.isNotEmpty(fieldPrefixKey)) {
            if (StringUtils.isNotEmpty(fieldSuffixKey)) {
                BillEntityType billEntityType = (BillEntityType) objectType;
                Map<String, EntityType> entityTypeMap = billEntityType.getAllEntities();
                EntityType entityType = entityTypeMap.get(fieldPrefixKey);
                if (entityType != null && entityType.getProperty(fieldSuffixKey) != null) {
                    return aliasField;
                }
            } else if (objectType.getProperty(fieldPrefixKey) != null) {
                // 判断单头
                return aliasField;
            }
        }
        return null;
    }

    /**
     * Mutates the given list and returns it as an array. For "self", controlcriterion is appended
     * last, so rows differing only in control criterion get separate summary rows and group keys.
     */
    private String[] getGroupBy(List<String> groupby, String jointSystemTypeParam) {
        // 根据控制标准判断进度核对内部流转跟0元码
        if ("self".equals(jointSystemTypeParam)) {
            groupby.add("controlcriterion");
        }
        return groupby.toArray(new String[0]);
    }
}
