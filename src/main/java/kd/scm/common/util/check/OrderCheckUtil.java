/*
 * Groups check-relation rows by one field in first-seen order, then answers per key the summed
 * quantity, a merged bill-number-and-quantity list, or the distinct bill numbers. A lookup by the
 * grouping field reads the map directly, while getQty by any other field scans every row.
 */
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrderCheckUtil {

    /**
     * 对账关联数据按分组字段分组，取匹配数量与单号
     */
    public static class GroupDataInfo {
        private final String groupField;
        /**
         * LinkedHashMap keeps groups in first-appearance order, and rows whose grouping value is
         * null form one group under the null key.
         */
        private final Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();

        public GroupDataInfo(DynamicObjectCollection relationDatas, String groupField) {
            this.groupField = groupField;
            for (DynamicObject row : relationDatas) {
                groups.computeIfAbsent(row.getString(groupField), k -> new ArrayList<>()).add(row);
            }
        }

        /**
         * On the grouping field this is a map lookup that returns an empty list for an unknown key
         * and the null-valued group for a null key; on any other field it is a full scan in which
         * a null keyValue matches nothing.
         */
        private List<DynamicObject> getRows(String keyField, String keyValue) {
            if (groupField.equals(keyField)) {
                return groups.getOrDefault(keyValue, Collections.emptyList());
            }
            List<DynamicObject> rows = new ArrayList<>();
            for (List<DynamicObject> list : groups.values()) {
                for (DynamicObject row : list) {
                    if (keyValue != null && keyValue.equals(row.getString(keyField))) {
                        rows.add(row);
                    }
                }
            }
            return rows;
        }

        public BigDecimal getQty(String keyField, String keyValue, String qtyField) {
            BigDecimal qty = BigDecimal.ZERO;
            for (DynamicObject row : getRows(keyField, keyValue)) {
                BigDecimal value = row.getBigDecimal(qtyField);
                // Null quantities are skipped, so a key with no rows, or only null quantities,
                // sums to zero.
                if (value != null) {
                    qty = qty.add(value);
                }
            }
            return qty;
        }

        /**
         * 单号:数量，按单号汇总，逗号分隔
         */
        public String getBillNoAndQty(String keyValue, String billNoField, String qtyField) {
            Map<String, BigDecimal> billQty = new LinkedHashMap<>();
            for (DynamicObject row : getRows(groupField, keyValue)) {
                BigDecimal value = row.getBigDecimal(qtyField);
                // Rows with the same bill number merge, and null quantities count as zero. For
                // example, B1 with 2 and 3 plus B2 with 1.50 gives "B1:5,B2:1.5", and
                // toPlainString keeps 100 from printing as 1E+2.
                billQty.merge(row.getString(billNoField), value == null ? BigDecimal.ZERO : value, BigDecimal::add);
            }
            StringJoiner joiner = new StringJoiner(",");
            billQty.forEach((billNo, qty) -> joiner.add(billNo + ":" + qty.stripTrailingZeros().toPlainString()));
            return joiner.toString();
        }

        /**
         * 不重复的单号，逗号分隔
         */
        public String getBillNo(String keyValue, String billNoField) {
            Map<String, Boolean> billNos = new LinkedHashMap<>();
            for (DynamicObject row : getRows(groupField, keyValue)) {
                // Map keys drop repeated numbers while keeping first-seen order, and a key with no
                // rows gives an empty string.
                billNos.put(row.getString(billNoField), Boolean.TRUE);
            }
            return String.join(",", billNos.keySet());
        }
    }
}
