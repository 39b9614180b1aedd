/*
 * Asks the permission service which organizations the current request user holds a permission item
 * on for an entity. One method checks the settle item and the other checks the view item.
 */
package kd.scm.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织权限
 */
public class OrgUtil {

    /**
     * 当前用户有结算（对账）权限的组织
     */
    public static List<Long> getHasSettlePermissionOrgs(String entityKey) {
        return PermissionServiceHelper.getUserHasPermissionOrgs(RequestContext.get().getCurrUserId(), entityKey, "settle");
    }

    /**
     * 当前用户可查看该单据的组织
     */
    public static List<Long> getUserHasPermissionOrgs(String entityKey) {
        return PermissionServiceHelper.getUserHasPermissionOrgs(RequestContext.get().getCurrUserId(), entityKey, "view");
    }
}
