/*
 * Decides whether a business type is collaborative by the prefix of its number, and finds the ids
 * of bd_biztype records whose numbers start with given prefixes. The checks accept an id, a loaded
 * DynamicObject or a number string, and they chain in that order. An id is loaded from cache, the
 * object's number field is read, and IsBizType does the startsWith test. The id lookups build a
 * like-filter per prefix and query only the id column.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 业务类型工具类
 */
public class BussinessTypeUtils {
    /**
     * 一般采购业务类型编码 110
     */
    public static final String BIZTYPE_GENERAL_110 = "110";
    /**
     * 商品采购业务类型编码 140
     */
    public static final String BIZTYPE_GOODS_140 = "140";
    /**
     * om采购协同业务类型编码前缀 604
     */
    public static final String BIZTYPE_PMOM_604 = "604";
    /**
     * 微信采购协同业务类型编码,e.g. WX110
     */
    public static final String BIZTYPE_CPOM_WX110 = "WX110";
    
    /**
     * 单据受理单 113
     */
    public static final String BIZTYPE_ACCEPT_113 = "113";
    
    /**
     * 单据受理单 112
     */
    public static final String BIZTYPE_ACCEPT_112 = "112";
    
    /**
     * 是否omm协同业务类型
     * 如果编码以604 或WX110开头，认为是omm协同业务类型编码
     */
    public static boolean isOmBussinessType(String bussnissTypeNumber) {
        // A blank number gives false. Otherwise a match on either prefix is enough, so "604001"
        // and "WX1105" are true while "WX12" is false.
        return StringUtils.isNotBlank(bussnissTypeNumber)?bussnissTypeNumber.startsWith(BIZTYPE_PMOM_604)
                || bussnissTypeNumber.startsWith(BIZTYPE_CPOM_WX110):false;
    }

    /**
     * 是否om协同业务类型
     */
    public static boolean checkOmBussinessType(DynamicObject bussnissType) {
        // This short-circuits, so the WX110 check runs only when the number does not start with
        // 604.
        return checkIsPmOmBussinessType(bussnissType) || checkIsCpOmBussinessType(bussnissType);
    }

    /**
     * 是否项目中心采购协同业务类型
     */
    public static boolean checkIsPmOmBizTypeId(Long bussnissTypeId) {
        return checkBizTypeId(bussnissTypeId,BIZTYPE_PMOM_604);
    }

    /**
     * 是否项目中心采购协同业务类型
     */
    public static boolean checkIsPmOmBussinessType(DynamicObject bussnissType) {
        return checkBussinessType(bussnissType,BIZTYPE_PMOM_604);
    }

    /**
     * 是否项目中心采购协同业务类型
     */
    public static boolean isPmOmBussinessType(String bussnissTypeNumber) {
        return IsBizType(bussnissTypeNumber,BIZTYPE_PMOM_604);
    }

    /**
     * 是否微信采购协同业务类型
     */
    public static boolean checkIsCpOmBizTypeId(Long bussnissTypeId) {
        return checkBizTypeId(bussnissTypeId,BIZTYPE_CPOM_WX110);
    }

    /**
     * 是否微信采购协同业务类型
     */
    public static boolean checkIsCpOmBussinessType(DynamicObject bussnissType) {
        return checkBussinessType(bussnissType,BIZTYPE_CPOM_WX110);
    }

    /**
     * 是否微信采购协同业务类型
     */
    public static boolean isIsCPOmBussinessType(String bussnissTypeNumber) {
        return IsBizType(bussnissTypeNumber,BIZTYPE_CPOM_WX110);
    }

    /**
     * 业务类型ID验证
     *
     * @param bussnissTypeId    业务类型主键
     * @param prefix            业务类型标记
     */
    public static boolean checkBizTypeId(Long bussnissTypeId, String prefix){
        // A null id returns false without reading the cache.
        if (!Objects.isNull(bussnissTypeId)) {
            // If this yields null, checkBussinessType returns false.
            DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bussnissTypeId, "bd_biztype");
            return checkBussinessType(bizType, prefix);
        }
        return false;
    }

    /**
     * 业务类型检查
     *
     * @param bussnissType   业务类型
     * @param prefix         业务类型标记
     */
    public static boolean checkBussinessType(DynamicObject bussnissType, String prefix) {
        if (bussnissType == null) {
            return false;
        }
        // Only the number field decides the result, and the match is case-sensitive because
        // String.startsWith compares characters exactly.
        String number = bussnissType.getString("number");
        return IsBizType(number, prefix);
    }

    /**
     * 是否业务类型
     *
     * @param bizTypeNumber  业务类型编码
     * @param prefix         业务类型编码前缀
     */
    public static boolean IsBizType(String bizTypeNumber, String prefix) {
        // A blank number always gives false, and a null prefix with a non-blank number throws
        // NullPointerException.
        return StringUtils.isNotBlank(bizTypeNumber) ? bizTypeNumber.startsWith(prefix) : false;
    }

    /**
     * 获取项目或机会采购协同业务类型
     */
    public static List<Long> getPmOmBussnissTypeIds() {
        return getBussnissTypeIdsBySuffix(BIZTYPE_PMOM_604);
    }

    /**
     * 获取项目中心和微信采购协同业务类型
     */
    public static List<Long> getOmBussnissTypeIds() {
        // Both prefixes go into one query, so the result is a single list of ids rather than two
        // lists to merge.
        List<String> list = new ArrayList<String>();
        list.add(BIZTYPE_PMOM_604);
        list.add(BIZTYPE_CPOM_WX110);
        return getBussnissTypeIdsByPrefixes(list);
    }

    private static List<Long> getBussnissTypeIdsByPrefixes(List<String> prefixes) {
        List<Long> ids = new ArrayList<Long>();
        // With a null or empty prefix list, no condition is added to this always-true base, so the
        // query is unrestricted and returns every bd_biztype id.
        QFilter qf = QFilter.of("1=1");
        if (prefixes != null) {
            for (int i = 0; i < prefixes.size(); i++) {
                String prefix = prefixes.get(i);
                // The first prefix is joined to the base with and, and each later one with or. For
                // ["604","WX110"] this gives number like '604%', then or number like 'WX110%'.
                if (i == 0) {
                    qf.and("number", "like", prefix + "%");
                } else {
                    qf.or("number", "like", prefix + "%");
                }
            }
        }
        // Only the id column is selected. Each row's id is copied into a new list, so an empty
        // result gives an empty list, never null.
        DynamicObjectCollection bizTypes = QueryServiceHelper.query("bd_biztype", "id", new QFilter[]{qf});
        for (DynamicObject dy : bizTypes) {
            ids.add(dy.getLong("id"));
        }
        return ids;
    }

    /**
     * 根据业务类型编码前缀获取业务类型ID
     *
     * @param prefix 业务类型编码前缀
     */
    public static List<Long> getBussnissTypeIdsBySuffix(String prefix) {
        // Wraps the single prefix in a list so it shares the query path with getOmBussnissTypeIds.
        // A null prefix becomes a list holding null and produces a like filter on "null%".
        List<String> list = new ArrayList<String>();
        list.add(prefix);
        return getBussnissTypeIdsByPrefixes(list);
    }
}
