/*
 * Reads business-partner user links from bos_bizpartneruser with an enabled filter. One method
 * maps the current user to the suppliers of every partner they belong to. The other groups enabled
 * admin users by partner.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商务伙伴
 */
public class BizPartnerUtil {

    /**
     * 当前用户所属商务伙伴对应的供应商id
     */
    public static List<Long> getSupplierByUserOfBizPartner() {
        List<Object> partnerIds = new ArrayList<>();
        // Only enabled links of the current request user count, and a user linked to several
        // partners gets the suppliers of all of them.
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and(new QFilter("enable", "=", true));
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner", filter.toArray())) {
            partnerIds.add(row.getLong("bizpartner"));
        }
        List<Long> supplierIds = new ArrayList<>();
        // Returning here skips an 'in' query with an empty list, and the caller gets an empty,
        // mutable list.
        if (partnerIds.isEmpty()) {
            return supplierIds;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_supplier", "id",
                new QFilter[] { new QFilter("bizpartner", "in", partnerIds) })) {
            supplierIds.add(row.getLong("id"));
        }
        return supplierIds;
    }

    /**
     * <商务伙伴id，启用的供应商管理员userId>
     */
    public static Map<Long, List<Long>> getEnableAdminSupplierUserIdsMapByBizPartner(Set<Long> bizPartnerIds) {
        // A partner with no enabled admin gets no key in the map, so a lookup for it returns null.
        Map<Long, List<Long>> map = new HashMap<>(bizPartnerIds.size());
        QFilter filter = new QFilter("bizpartner", "in", bizPartnerIds);
        filter.and(new QFilter("isadmin", "=", true));
        filter.and(new QFilter("enable", "=", true));
        // Rows come in link id order, so each partner's user list keeps that order, and a user
        // linked twice appears twice.
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner,user", filter.toArray(), "id")) {
            map.computeIfAbsent(row.getLong("bizpartner"), k -> new ArrayList<>()).add(row.getLong("user"));
        }
        return map;
    }
}
