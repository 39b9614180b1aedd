/*
 * Lists the ids of all materials whose group is one of the given group ids, in one query against
 * bd_material. The filter matches the group field directly.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialUtil {

    /**
     * 物料分类下的物料id
     */
    public static List<Long> getMaterialByGroup(Object[] groupIds) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id",
                new QFilter[] { new QFilter("group", "in", groupIds) })) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
