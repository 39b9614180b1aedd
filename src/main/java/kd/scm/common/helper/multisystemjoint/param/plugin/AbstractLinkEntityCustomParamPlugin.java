/*
 * Base for scene plug-ins that the joint helper creates by class name. assembleParam copies the
 * scene's entity, link entity and value settings into fields, then calls getDynamicObjects,
 * getRefDynamicObjects and assembleJointParam in that order, each step feeding the next.
 * queryDynamicObjects lets subclasses fetch grouped rows and relies on the entity numbers that
 * assembleParam sets. The settings live in instance fields, so one instance holds one scene's
 * settings at a time.
 */
package kd.scm.common.helper.multisystemjoint.param.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * 关联实体自定义参数插件：由触发场景的单据（关联实体）找到场景实体的数据，组装对接请求
 */
public abstract class AbstractLinkEntityCustomParamPlugin {

    protected static final Log logger = LogFactory.getLog(AbstractLinkEntityCustomParamPlugin.class);

    /**
     * Set only in assembleParam; it is null before that call.
     */
    private String sceneEntityNumber;

    /**
     * Set only in assembleParam; it may be blank, in which case queries use the scene entity.
     */
    private String linkEntityNumber;

    private String linkProperty;

    private String valueProperty;

    /**
     * Starts empty and is replaced by initValuePropertyAndOptionVar.
     */
    private Set<String> valueOptions = new HashSet<>();

    /**
     * Template run by the joint helper: init from the scene's settings, then original rows, ref rows, request.
     */
    public ScMultiParamArgs assembleParam(DynamicObject scene, Long[] pkIds) {
        sceneEntityNumber = scene.getString("entity");
        linkEntityNumber = scene.getString("linkentity");
        Map<String, String> customConfigMap = new HashMap<>(4);
        // Copies the three settings into a map, so initValuePropertyAndOptionVar can also be
        // called with a config from elsewhere.
        for (String key : new String[] { "valueproperty", "valueoptions", "linkproperty" }) {
            customConfigMap.put(key, scene.getString(key));
        }
        initValuePropertyAndOptionVar(customConfigMap);
        // Fetches the original rows for the ids, then their referenced rows, then builds the
        // request, which may be null.
        return assembleJointParam(getRefDynamicObjects(getDynamicObjects(pkIds)));
    }

    /**
     * Value property, link property and the comma-separated value options from the scene's settings.
     */
    public void initValuePropertyAndOptionVar(Map<String, String> customConfigMap) {
        // Blank settings become null, and others are trimmed.
        valueProperty = blankToNull(customConfigMap.get("valueproperty"));
        linkProperty = blankToNull(customConfigMap.get("linkproperty"));
        // A new set, so options added through addValueOption before this call are dropped.
        valueOptions = new HashSet<>();
        String options = customConfigMap.get("valueoptions");
        if (options != null) {
            // Example: "A, B,,C " gives {A, B, C}.
            for (String option : options.split(",")) {
                if (!option.trim().isEmpty()) {
                    valueOptions.add(option.trim());
                }
            }
        }
    }

    public abstract List<DynamicObject> getDynamicObjects(Long[] pkIds);

    public abstract List<DynamicObject> getRefDynamicObjects(List<DynamicObject> originalData);

    protected abstract ScMultiParamArgs assembleJointParam(List<DynamicObject> refData);

    protected abstract Collection<String> getProperty();

    protected abstract Set<String> getGroupKeys();

    /**
     * The link entity's bills with the given ids, selecting getProperty(), one row per distinct getGroupKeys().
     */
    protected List<DynamicObject> queryDynamicObjects(Long[] pkIds) {
        // A blank link entity falls back to the scene entity.
        String entity = linkEntityNumber == null || linkEntityNumber.trim().isEmpty() ? sceneEntityNumber : linkEntityNumber;
        List<DynamicObject> rows = new ArrayList<>();
        // try-with-resources closes the base DataSet, which is queried by id in pkIds and ordered
        // by id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entity,
                String.join(",", getProperty()), new QFilter[] { new QFilter("id", "in", Arrays.asList(pkIds)) }, "id")) {
            // Grouping without aggregates gives one row per distinct combination of the group
            // keys, e.g. suppliers S1, S1, S2 give two rows.
            DataSet groupDataSet = dataSet.groupBy(getGroupKeys().toArray(new String[0])).finish();
            // Rows are converted into plain objects before the grouped set is closed.
            rows.addAll(ORM.create().toPlainDynamicObjectCollection(groupDataSet));
            // The grouped set is not covered by the try, so it is closed here.
            groupDataSet.close();
        }
        return rows;
    }

    public String getSceneEntityNumber() {
        return sceneEntityNumber;
    }

    public String getLinkProperty() {
        return linkProperty;
    }

    public void setLinkProperty(String linkProperty) {
        this.linkProperty = linkProperty;
    }

    public String getValueProperty() {
        return valueProperty;
    }

    public void setValueProperty(String valueProperty) {
        this.valueProperty = valueProperty;
    }

    public Set<String> getValueOptions() {
        return valueOptions;
    }

    /**
     * Adds to the current set; a later initValuePropertyAndOptionVar call replaces it.
     */
    public void addValueOption(String valueOption) {
        valueOptions.add(valueOption);
    }

    private static String blankToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
