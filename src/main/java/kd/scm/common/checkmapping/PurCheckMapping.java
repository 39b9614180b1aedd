/*
 * Turns one check-scheme record into a lookup from target-object column to source value, and keeps
 * the record's plugin name and check type. The constructor reads the record's "colsmap" rows once
 * and freezes the result. srcColMap is never filled here: it stays null until setSrcColMap is
 * called.
 */
package kd.scm.common.checkmapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;

/**
 * 核对方案
 *
 */
public final class PurCheckMapping implements java.io.Serializable {

    private static final long serialVersionUID = -3928993640222523270L;
    /**
     * 目标单据列为key，源单字段列为value
     */
    private java.util.Map<String, String> tarColMap = null;

    /**
     * Stays null after construction; only setSrcColMap assigns it.
     */
    private java.util.Map<String, String> srcColMap = null;

    /**
     * 插件
     */
    private String plugin = null;

    /**
     * 校验类型
     */
    private String checktype = null;

    public PurCheckMapping(final DynamicObject dbColsMap) {
        final DynamicObjectCollection rows = dbColsMap.getDynamicObjectCollection("colsmap");
        final String targetobjcol = "targetobjcol";
        final String sourcebillcol = "sourcebillcol";
        // Keyed by each row's target column, so if two rows share a target column the later row's
        // value overwrites the earlier one.
        final java.util.Map<String, String> tempTarBillColMap = new java.util.HashMap<String, String>(16);

        for (final DynamicObject row : rows) {
            String val = row.getString(sourcebillcol);
            // 未配置源单字段且选择值为1时，取公式中的表达式
            if (StringUtils.isBlank(val) && "1".equals(row.getString("selectvalue"))) {
                final String formula = row.getString("formula_tag");
                if (StringUtils.isBlank(formula)) {
                    // A formula row with no formula text is skipped, so its target column is
                    // absent from the map rather than mapped to blank.
                    continue;
                }
                @SuppressWarnings("unchecked")
                final java.util.Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, java.util.Map.class);
                val = formulaMap.get("expression");
                // If the expression is blank, control falls through to the plain put below, which
                // stores the blank source column instead.
                if (!StringUtils.isBlank(val)) {
                    tempTarBillColMap.put(row.getString(targetobjcol), val);
                    continue;
                }
            }

            tempTarBillColMap.put(row.getString(targetobjcol), val);
        }
        this.setPlugin(dbColsMap.getString("pluginname"));
        this.setChecktype(dbColsMap.getString("checktype"));

        // Callers of getTarColMap cannot modify this map, but setTarColMap can later replace it
        // with any map, mutable or not.
        this.tarColMap = java.util.Collections.unmodifiableMap(tempTarBillColMap);
    }

    public java.util.Map<String, String> getTarColMap() {
        return tarColMap;
    }

    public java.util.Map<String, String> getSrcColMap() {
        return srcColMap;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(final String plugin) {
        this.plugin = plugin;
    }

    public String getChecktype() {
        return checktype;
    }

    public void setChecktype(final String checktype) {
        this.checktype = checktype;
    }

    public void setTarColMap(java.util.Map<String, String> tarColMap) {
        this.tarColMap = tarColMap;
    }

    public void setSrcColMap(java.util.Map<String, String> srcColMap) {
        this.srcColMap = srcColMap;
    }
}
