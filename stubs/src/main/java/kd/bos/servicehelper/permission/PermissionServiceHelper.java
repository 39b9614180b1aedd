/** Stand-in for the platform's permission service (the real platform is not here): every user may use every org in the store. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** Ids of the orgs the user may use for the form and permission item. */
    public static List<Long> getUserHasPermissionOrgs(long userId, String entityNum, String permItem) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", new QFilter[0], "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
