/*
 * Pushes a purchase order logistics status to PmSupColService.upLogisticsStatus in the pm
 * application for bills without a pm_om business type. The base
 * AbstractOrderLogisticsStatusForCosmicStdPlugin supplies the reference rows and value options.
 * This class drops pm_om bills, declares the poentryid and businesstype columns, and builds the
 * call. A call goes out only when a single status has been chosen from the configured value
 * options.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * @description 采购订单物流状态推送给ERP-Cosmic标准版本（非pm_om业务类型）
 */
public final class OrderLogisticsStatusForCosmicStdPlugin
    extends AbstractOrderLogisticsStatusForCosmicStdPlugin {

    /**
     * Filled by assembleJointParam when exactly one value option is configured. It remains null
     * before that and keeps its value across later calls on this instance.
     */
    private String uniqueValueOption;

    /**
     * Keeps the bills that BussinessTypeUtils does not classify as pm_om, the reverse of the Om
     * variant.
     */
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        List<DynamicObject> queryDynamicObjects = queryDynamicObjects(pkIds);
        List<DynamicObject> dys = queryDynamicObjects.stream()
            .filter(dy -> !BussinessTypeUtils.isPmOmBussinessType(dy.getString("businesstype")))
            .collect(Collectors.toList());
        return dys;
    }

    @Override
    protected Collection<String> getProperty() {
        // Each "path alias" entry exposes a column under the alias that getGroupKeys names.
        Set<String> propertys = new HashSet<>(1);
        propertys.add("materialentry.poentryid poentryid");
        propertys.add("businesstype.number businesstype");
        return propertys;
    }

    @Override
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("poentryid");
        groupKey.add("businesstype");
        return groupKey;
    }

    @Override
    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> orderList) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = null;
        Set<Long> logisticsIds = new HashSet<>(1024);
        // Long.parseLong throws on a null or non-numeric pobillid, and the set drops repeated ids.
        for (DynamicObject bill : orderList) {
            logisticsIds.add(Long.parseLong(bill.getString("pobillid")));
        }
        Set<String> valueOptions = this.getValueOptions();
        // Only a single option is taken as the status. For example, {X} selects X, while {X, Y} or
        // an empty set changes nothing.
        if (valueOptions.size() == 1) {
            this.uniqueValueOption = valueOptions.stream().findFirst().get();
        }
        // Without ids or a chosen status, the result stays null.
        if (!logisticsIds.isEmpty() && uniqueValueOption != null) {
            cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
            Map<String, Object> logisticsMap = new HashMap<>(2);
            // The chosen status is sent under the key "status" with no entity name, unlike the Om
            // variant.
            logisticsMap.put("status", uniqueValueOption);
            logisticsMap.put("ids", new ArrayList<>(logisticsIds));
            cosmicStdParamArgs.setCloudId("scmc");
            cosmicStdParamArgs.setAppId("pm");
            cosmicStdParamArgs.setServiceName("PmSupColService");
            cosmicStdParamArgs.setMethodName("upLogisticsStatus");
            cosmicStdParamArgs.setParamMap(logisticsMap);
        }
        // Serialization of the args, or null, happens only when info logging is enabled.
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderConfirmForEasPlugin#cosmicStdParamArgs:{}",
                SerializationUtils.toJsonString(cosmicStdParamArgs));
        }
        return cosmicStdParamArgs;
    }
}
