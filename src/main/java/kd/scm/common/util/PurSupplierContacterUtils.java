/*
 * Finds the mobile contact person for each bill from its supplier's business partner and writes it
 * back onto the bill. A first pass collects suppliers whose loaded reference has no business
 * partner, so they can be fetched from cache in one batch; a second pass resolves each bill's
 * partner id through getBizpartnerid and maps bill id to partner id. The enabled admin users of
 * those partners are then fetched in one call, the first user per partner is kept, and the
 * matching scp_bizperson records are loaded and set into the two given fields.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description 获取供应商手机联系人
 */
public class PurSupplierContacterUtils {
    
	/**
	 * 获取启用的供应商管理员，设置为单据的手机联系人
	 * 
	 * @param entities 单据实体集合
	 * @param property 手机联系人字段
	 * @param property_id 手机联系人id字段
	 */
	public static void setSupplierContacter(ExtendedDataEntity[] entities,String property,String property_id){
		
		Map<Long,Long> billIdofBizpartnerMap = new HashMap(entities.length);
		DynamicObject dataEntity;
		DynamicObject bizpartner;
		DynamicProperty supplierlinkPro = null;
		Long bizpartnerid = null;
		
		// One new id is reserved per entity, by position, before the loop; it is used only when
		// that bill's id is still 0, so saved bills leave their reserved id unused.
		long[] genGlobalLongIds = DB.genGlobalLongIds(entities.length);
		List<Object> supplierIds = new ArrayList(8);
		for(ExtendedDataEntity entity:entities){
			dataEntity = entity.getDataEntity();
			bizpartner = dataEntity.getDynamicObject("bizpartner");
			
			if(bizpartner == null) {
				DynamicObject supplier = dataEntity.getDynamicObject("supplier");
				if(supplier == null) {
					continue;
				}
				bizpartner = supplier.getDynamicObject("bizpartner");
				if(bizpartner == null) {
					// Only suppliers whose loaded reference has no bizpartner are queued, so the
					// cache load below skips suppliers that already carry one.
					supplierIds.add(supplier.getPkValue());
				}
			}
		}
		Map<Object, DynamicObject> suppliersFromCache = null;
		if(!CollectionUtils.isEmpty(supplierIds)) {
			suppliersFromCache = BusinessDataServiceHelper.loadFromCache(supplierIds.toArray(), "bd_supplier");
		}
		for(int i=0;i<entities.length;i++){
			dataEntity = entities[i].getDataEntity();
			// The contact property is looked up once, on the first entity's type, and serves only
			// to stop the method when that type has no such field.
			if(i == 0&&supplierlinkPro==null){	
				supplierlinkPro = dataEntity.getDynamicObjectType().getProperty(property);
			}
			
			 bizpartnerid = getBizpartnerid(dataEntity, suppliersFromCache);
			
			if(bizpartnerid == null){
				continue;
			}
			// An unsaved bill needs an id here because the final pass finds the bill's partner by
			// dataEntity id; for example a new bill at index 2 gets genGlobalLongIds[2] and is
			// keyed by it.
			long id=dataEntity.getLong("id");
			if(id==0){
				// 主键为空时，先生成主键
				dataEntity.set("id", genGlobalLongIds[i]);
			}
			
			billIdofBizpartnerMap.put(dataEntity.getLong("id"), bizpartnerid);
		}
		
		if(CollectionUtils.isEmpty(billIdofBizpartnerMap)){
			return;
		}
		
		if(supplierlinkPro==null)
			return;

		// 批量确定管理员
		// <商务伙伴id，供应商管理员userId>
		Map<Long, List<Long>> adminSupUserId = BizPartnerUtil.getEnableAdminSupplierUserIdsMapByBizPartner(new HashSet(billIdofBizpartnerMap.values()));
		
		Map<Long, Long> adminUserIdByBizpartner = new HashMap(8);
		Set<Entry<Long, List<Long>>> keyVals = adminSupUserId.entrySet();
		List<Long> userIds = null;
		// Only the first enabled admin user of each partner is used; partners with an empty user
		// list get no entry and their bills are left unchanged.
		for(Entry<Long, List<Long>> entry : keyVals){
		    userIds = entry.getValue();
		    if(!CollectionUtils.isEmpty(userIds)){
		        adminUserIdByBizpartner.put(entry.getKey(), userIds.get(0));
		    }
		}
		
		if(CollectionUtils.isEmpty(adminUserIdByBizpartner)){
			return;
		}
		Long adminUserId;

		// 获取手机联系人
		QFilter filter = new QFilter("scpuser", "in", adminUserIdByBizpartner.values().toArray());
		DynamicObject[] supUsers = BusinessDataServiceHelper.load("scp_bizperson", "id,name,number,scpuser", new QFilter[] { filter });
		if(supUsers==null)
			return ;
		
		
		for(ExtendedDataEntity entity:entities){
			dataEntity = entity.getDataEntity();
			bizpartnerid = billIdofBizpartnerMap.get(dataEntity.getLong("id"));
			if(bizpartnerid==null){
				continue;
			}
			adminUserId = adminUserIdByBizpartner.get(bizpartnerid);
			if(adminUserId==null){
				continue ;
			}
			DynamicObject supUser ;
			Long supUserId;
			// Every loaded person is checked against the admin user, so if several persons point
			// to the same scpuser the last match in the array is what the bill keeps.
			for(DynamicObject bizPerson:supUsers){
			    supUser = bizPerson.getDynamicObject("scpuser");
			    supUserId = (Long)supUser.getPkValue();
				if(supUserId.equals(adminUserId )){
					dataEntity.set(property_id, bizPerson.getPkValue());
					dataEntity.set(property, bizPerson);
				}
			}
		}
		
	}

	/**
	 * 获取商务伙伴id：先取单据的商务伙伴，再取供应商的商务伙伴
	 */
	private static Long getBizpartnerid(DynamicObject dataEntity, Map<Object, DynamicObject> suppliersFromCache) {
		// Tries three sources in order: the bill's bizpartner, the supplier reference's
		// bizpartner, then the cached supplier record's bizpartner; it returns null when no
		// supplier exists or the cache has no record for it.
		Long bizpartnerid = null;
		DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
		if(bizpartner != null) {
			bizpartnerid = bizpartner.getLong("id");
		}else {
			DynamicObject supplier = dataEntity.getDynamicObject("supplier");
			if(supplier == null) {
				return bizpartnerid;
			}
	
			bizpartner = supplier.getDynamicObject("bizpartner");
			if(bizpartner != null) {
				bizpartnerid = bizpartner.getLong("id");
			}else {
				if(suppliersFromCache == null) {
					return bizpartnerid;
				}
				DynamicObject supplierDy = suppliersFromCache.get(supplier.getPkValue());
				if(supplierDy == null) {
					return bizpartnerid;
				}
				bizpartner = supplierDy.getDynamicObject("bizpartner");
				if(bizpartner != null) {
					bizpartnerid = bizpartner.getLong("id");
				}
			}
		}
		return bizpartnerid;
	}

}
