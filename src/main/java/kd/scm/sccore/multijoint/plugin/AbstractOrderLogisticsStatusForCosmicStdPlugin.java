package kd.scm.sccore.multijoint.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractLinkEntityCustomParamPlugin;

/**
 * 采购订单物流状态推送：按订单分录关联找到物流状态为配置值的订单（pobillid）
 */
public abstract class AbstractOrderLogisticsStatusForCosmicStdPlugin extends AbstractLinkEntityCustomParamPlugin {

    /**
     * The order's logistics status and the PO entry link, unless the scene's settings name others.
     */
    @Override
    public void initValuePropertyAndOptionVar(Map<String, String> customConfigMap) {
        super.initValuePropertyAndOptionVar(customConfigMap);
        if (getValueProperty() == null) {
            setValueProperty("logisticsstatus");
        }
        if (getLinkProperty() == null) {
            setLinkProperty("materialentry.poentryid");
        }
    }

    /**
     * One row per distinct (pobillid, logistics status) of the orders linked by PO entry id whose status is an
     * option; null, empty and "0" ids are skipped, and with none left no query runs.
     */
    @Override
    public List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData) {
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        Set<String> linkValues = new HashSet<>();
        for (DynamicObject data : originalData) {
            String poEntryId = data.getString("poentryid");
            if (poEntryId != null && !poEntryId.isEmpty() && !"0".equals(poEntryId)) {
                linkValues.add(poEntryId);
            }
        }
        if (!linkValues.isEmpty()) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    getSceneEntityNumber(), getValueProperty() + ",materialentry.pobillid pobillid",
                    new QFilter[] { new QFilter(getLinkProperty(), "in", linkValues)
                            .and(new QFilter(getValueProperty(), "in", getValueOptions())) }, "id")) {
                DataSet groupDataSet = dataSet.groupBy(new String[] { "pobillid", getValueProperty() }).finish();
                dynamicObjects.addAll(ORM.create().toPlainDynamicObjectCollection(groupDataSet));
                groupDataSet.close();
            }
        }
        return dynamicObjects;
    }
}
