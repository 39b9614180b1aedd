/*
 * Reports automatic confirmation of purchase orders with a pm_om business type back to the pm
 * application. getDynamicObjects keeps only those bills, and initValuePropertyAndOptionVar sets
 * the watched field to cfmstatus with the option "E". getRefDynamicObjects turns the collected
 * purchase order entry ids into distinct (pobillid, cfmstatus) pairs read from the scene entity.
 * assembleJointParam then builds one call to OmPurOrderOpmService.writeBackStatus for the distinct
 * order ids. The query in getRefDynamicObjects reads the value property and options set during
 * initialization.
 */
package kd.scm.sccore.multijoint.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractLinkEntityCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * @description 采购订单自动确认状态推送给ERP-Cosmic标准版本（pm_om业务类型）
 */
public final class OrderAutoConfirmStatusForCosmicStdByOmPlugin extends AbstractLinkEntityCustomParamPlugin {

    /**
     * Loads bills through the base class's queryDynamicObjects and keeps those whose businesstype
     * number BussinessTypeUtils classifies as pm_om. The non-Om confirm plugin applies the negated
     * test.
     */
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {

        List<DynamicObject> queryDynamicObjects = queryDynamicObjects(pkIds);
        List<DynamicObject> dys = queryDynamicObjects.stream()
            .filter(dy -> BussinessTypeUtils.isPmOmBussinessType(dy.getString("businesstype")))
            .collect(Collectors.toList());
        return dys;
    }

    /**
     * Each entry has the form "path alias". The aliases poentryid and businesstype are the names
     * read from each row later and used as group keys.
     */
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(1);
        propertys.add("materialentry.poentryid poentryid");
        propertys.add("businesstype.number businesstype");
        return propertys;
    }

    /**
     * These names must match the aliases declared in getProperty.
     */
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("poentryid");
        groupKey.add("businesstype");
        return groupKey;
    }

    @Override
    public void initValuePropertyAndOptionVar(Map<String, String> customConfigMap) {
        super.initValuePropertyAndOptionVar(customConfigMap);
        // The value property and option feed the filter in getRefDynamicObjects. Only scene rows
        // whose cfmstatus is among the value options, which include "E", are returned.
        this.setValueProperty("cfmstatus");
        this.addValueOption("E");
    }

    public List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData) {
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = new ArrayList<>(1024);

        Set<String> linkValues = new HashSet<>(1024);
        for (DynamicObject data : originalData) {
            String poEntryId = data.getString("poentryid");
            // Null, empty and "0" entry ids are skipped, so entries with no poentryid value add
            // nothing to the query.
            if (poEntryId != null && !poEntryId.isEmpty() && !"0".equalsIgnoreCase(poEntryId)) {
                linkValues.add(poEntryId);
            }
        }
        // When configuration sets no link property, it defaults to the entry's poentryid path,
        // which is the field matched against the collected ids.
        if (getLinkProperty() == null) {
            setLinkProperty("materialentry.poentryid");
        }
        // With no usable ids, no query runs and an empty list is returned.
        if (!linkValues.isEmpty()) {
            // 采购订单分录select pobillid,cfmstatus
            try (DataSet dataSet =
                QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), this.getSceneEntityNumber(),
                    "cfmstatus,materialentry.pobillid pobillid", new QFilter[] {
                        new QFilter(this.getLinkProperty(), "in", linkValues).and(new QFilter(this.getValueProperty(),
                            "in", this.getValueOptions())) },
                    "id")) {
                // Grouping with no aggregates keeps one row per distinct (pobillid, cfmstatus)
                // pair, so three entries of one order, all with cfmstatus E, become one row.
                // try-with-resources closes the source DataSet, and the grouped one is closed here
                // after its rows are added to the list.
                DataSet groupDataSet = dataSet.groupBy(new String[] { "pobillid", "cfmstatus" }).finish();
                dynamicObjects.addAll(orm.toPlainDynamicObjectCollection(groupDataSet));
                groupDataSet.close();
            }
        }
        return dynamicObjects;
    }

    /**
     * Long.parseLong throws on a null or non-numeric pobillid. The set drops duplicate order ids.
     * If the set is empty, no args are built and null is returned after logging.
     */
    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> orderList) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = null;
        Set<Long> confirmIds = new HashSet<>(1024);
        for (DynamicObject bill : orderList) {
            confirmIds.add(Long.parseLong(bill.getString("pobillid")));
        }
        if (!confirmIds.isEmpty()) {
            cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
            Map<String, Object> paramMap = new HashMap<>(2);
            paramMap.put("entity", "pm_om_purorderbill");
            // The status sent is the value of ConfirmStatusEnum.ALERT, not the cfmstatus read from
            // the scene rows; the entity name travels with the ids.
            paramMap.put("confirmstatus", ConfirmStatusEnum.ALERT.getVal());
            paramMap.put("ids", new ArrayList<>(confirmIds));
            cosmicStdParamArgs.setCloudId("scmc");
            cosmicStdParamArgs.setAppId("pm");
            cosmicStdParamArgs.setServiceName("OmPurOrderOpmService");
            cosmicStdParamArgs.setMethodName("writeBackStatus");
            cosmicStdParamArgs.setParamMap(paramMap);
        }
        // Serializes the args, or null when nothing was built, only when info logging is enabled.
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderConfirmForEasPlugin#cosmicStdParamArgs:{}",
                SerializationUtils.toJsonString(cosmicStdParamArgs));
        }
        return cosmicStdParamArgs;
    }

}
