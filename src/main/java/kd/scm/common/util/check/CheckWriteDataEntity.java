/*
 * Serializable holder that collects the data one write-back check needs: purchase order entry ids
 * with per-source quantities, entry to bill and entry object maps, target and source entity keys,
 * sales-out bill numbers, ids and entry ids, summed sales write-back amounts, and per-entity
 * property maps. The constructor creates every collection, so getters return non-null until a
 * setter replaces one; the single-item adders re-create a sales list or the amount map if it was
 * set to null. Quantities for the same purchase and source entry are overwritten, while sales
 * write-back values for the same key are added up.
 */
package kd.scm.common.util.check;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;

public class CheckWriteDataEntity implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Gains one element per setWriteData call, so a purchase entry id written several times
	 * appears several times here.
	 */
	private List<Object> poEntryIdList = null;
    private Map<String, DynamicObject> entryId_entryObjMap = null;
    //<采购订单明细主键id，<源明细主键id，数量>>
    private Map<String, Map<String, BigDecimal>> writeDataMap = null;
    
    // <明细主键id，源头单据id>
    private Map<String, String> entryId_billIdMap = null;
    
    // 目标实体标识
    private String tarEntityKey = null;
    
    // 源头实体标识
    private String srcEntityKey = null;
    
	// 销售订单单据编号集合
    private List<String> saloutBillNoList = null;
	// 销售订单单据主键list
	private List<String> saloutBillIdList = null;
    // 销售订单分录主键list
	private  List<String> saloutBillEntryIdList = null;
	// 销售回写值集合，相同key的值累加
	private HashMap<String,BigDecimal> saloutWriteBackMap= null;

	// 存储对应单据实体对应字段的集合
    private final Map<String, Map<String, String>> writePropertyMap;
    
    public CheckWriteDataEntity() {
    	  poEntryIdList = new ArrayList<>(1024);
          entryId_entryObjMap = new HashMap<String, DynamicObject>(1024);
          writeDataMap = new HashMap<>(1024);
          entryId_billIdMap = new HashMap<String, String>(1024);
          saloutBillNoList = new ArrayList<>(1024);
          saloutBillIdList = new ArrayList<>(1024);
          saloutBillEntryIdList = new ArrayList<>(1024);
          saloutWriteBackMap = new HashMap<>(1024);
          writePropertyMap = new HashMap<>(1024);
    }
    
    
    public Map<String, String> getWritePropertyMap(String entityKey) {
		return writePropertyMap.get(entityKey);
	}


	public void putWritePropertyMap(String entityKey, Map<String, String> writePropertyDimMap) {
		this.writePropertyMap.put(entityKey, writePropertyDimMap);;
	}

	/**
     * 采购订单明细主键id
     */
    public List<Object> getPoEntryIdList() {
    	if(poEntryIdList.isEmpty()){
    		
    	}
        // The returned list is a read-only view: callers cannot add to it, but later setWriteData
        // calls still show through it.
        return Collections.unmodifiableList(poEntryIdList);
    }

    /**
     * set 采购订单明细主键id
     * @param poEntryIdList
     */
    public void setPoEntryIdList(List<Object> poEntryIdList) {
        // The given list is kept as it is, and later setWriteData calls append to it.
        this.poEntryIdList = poEntryIdList;
    }

    /**
     * 明细主键id关联明细对象集合
     */
    public Map<String, DynamicObject> getEntryIdEntryObjMap() {
        return this.entryId_entryObjMap;
    }

    /**
     * set 明细主键id关联明细对象集合
     * @param entryId_entryObjMap
     */
    public void setEntryIdEntryObjMap(Map<String, DynamicObject> entryId_entryObjMap) {
        this.entryId_entryObjMap = entryId_entryObjMap;
    }
    
    /**
     * 写入数据集合
     */
    public Map<String, Map<String, BigDecimal>> getWriteDataMap() {
        return writeDataMap;
    }
    
    /**
     * 若poEntryId已存在，返回对应map，不存在返回null
     */
    public Map<String, BigDecimal> getWriteDataMap(String poEntryId) {
        return writeDataMap.get(poEntryId);
    }

    /**
     * 写入集合
     * @param writeDataMap
     */
    public void setWriteDataMap(Map<String, Map<String, BigDecimal>> writeDataMap) {
        this.writeDataMap = writeDataMap;
    }
    
    /**
     * 写入集合
     * @param poEntryId
     * @param srcEntryId
     * @param qty
     */
    public void setWriteData(String poEntryId, String srcEntryId, BigDecimal qty){
    	// Only the two ids are checked; a null qty is stored as given.
    	if(null == poEntryId || null == srcEntryId){
    		throw new KDBizException(ResManager.loadKDString("poEntryId,srcEntryId不能为空。",
    				"CheckWriteDataEntity_0", "scm-common", new Object[0]));
    	}
    	
    	// The inner map is reused when present and the put below is what registers a newly created
    	// one; for example setWriteData("p1","s1",2) then ("p1","s1",3) leaves p1 mapped to {s1=3}
    	// and poEntryIdList holding p1 twice.
    	Map<String, BigDecimal>  srcEntryId_qtyMap = this.writeDataMap.get(poEntryId);
    	if(null == srcEntryId_qtyMap){
    		srcEntryId_qtyMap = new HashMap<>(8);
    	}
    	
    	srcEntryId_qtyMap.put(srcEntryId, qty);
    	this.writeDataMap.put(poEntryId, srcEntryId_qtyMap);
    	poEntryIdList.add(poEntryId);
    }
    
    /**
     * 获取源头单据id
     */
    public Map<String, String> getEntryIdBillIdMap() {
        return entryId_billIdMap;
    }
    
    /**
     * 获取对应 EntryId 的源数据 ID
     * @param entryId
     */
    public String getSrcBillId(String entryId) {
        return entryId_billIdMap.get(entryId);
    }
    
    /**
     * 设置源头单据id
     * @param entryId
     * @param billId
     */
    public void setEntryIdBillIdMap(String entryId,String billId) {
        this.entryId_billIdMap.put(entryId, billId);
    }


    /**
     * 获取目标实体标识value
     * @return tarEntityKey value
     */
    public String getTarEntityKey() {
        return tarEntityKey;
    }

    /**
     * set 目标实体标识value
     * @param tarEntityKey
     */
    public void setTarEntityKey(String tarEntityKey) {
        this.tarEntityKey = tarEntityKey;
    }
    
    /**
     * 获取源头实体标识value
     */
    public String getSrcEntityKey() {
        return srcEntityKey;
    }

    /**
     * set 源头实体标识
     * @param srcEntityKey
     */
    public void setSrcEntityKey(String srcEntityKey) {
        this.srcEntityKey = srcEntityKey;
    }
    
    public List<String> getSaloutBillNoList() {
    	return saloutBillNoList;
    }

    public void setSaloutBillNoList(List<String> saloutBillNoList) {
    	this.saloutBillNoList = saloutBillNoList;
    }
    
    public void setSaloutBillNoListOne(String saloutBillNo) {
        if(null == this.saloutBillNoList){
        	this.saloutBillNoList = new ArrayList<>(1024);
        }
		// 判断：saloutBillNo不为空
		if(StringUtil.isNotEmpty(saloutBillNo)) {
			this.saloutBillNoList.add(saloutBillNo);
		}
    }
    public List<String> getSaloutBillIdList() {
		return saloutBillIdList;
	}

    public void setSaloutBillIdList(List<String> saloutBillIdList) {
		this.saloutBillIdList = saloutBillIdList;
	}
    public void setSaloutBillIdListOne(String saloutBillId) {
        if(null == this.saloutBillIdList){
        	this.saloutBillIdList = new ArrayList<>(1024);
        }
		// 判断：saloutBillId不为空 且 不为0
		if(StringUtil.isNotEmpty(saloutBillId) && !"0".equals(saloutBillId)) {
			this.saloutBillIdList.add(saloutBillId);
		}
    }
    public List<String> getSaloutBillEntryIdList() {
        return saloutBillEntryIdList;
    }

    public void setSaloutBillEntryIdList(List<String> saloutBillEntryIdList) {
        this.saloutBillEntryIdList = saloutBillEntryIdList;
    }
    
    public void setSaloutBillEntryIdListOne(String saloutBillEntryId) {
        if(null == this.saloutBillEntryIdList){
        	this.saloutBillEntryIdList = new ArrayList<>(1024);
        }
        // 判断：saloutBillEntryId不为空 且 不为0
		if(StringUtil.isNotEmpty(saloutBillEntryId) && !"0".equals(saloutBillEntryId)) {
			this.saloutBillEntryIdList.add(saloutBillEntryId);
		}
    }

	/**
	 * Each value passes its own filter independently, so the three lists can differ in length; for
	 * example ("SO1","0","5") adds SO1 and 5 but no bill id, and list positions no longer line up.
	 */
	public void setSaloutBillInfoList(String saloutBillNo, String saloutBillId,String saloutBillEntryId) {
		this.setSaloutBillNoListOne(saloutBillNo);
		this.setSaloutBillIdListOne(saloutBillId);
		this.setSaloutBillEntryIdListOne(saloutBillEntryId);
	}


	public HashMap<String,BigDecimal> getSaloutWriteBackMap() {
		return saloutWriteBackMap;
	}

	/**
	 * Returns null both when the map was set to null and when the key has no value.
	 */
	public BigDecimal getSaloutWriteBackMapOneVal(String key){
    	if(null==this.saloutWriteBackMap){
    		return null;
		}
		return this.saloutWriteBackMap.get(key);
	}

	public void setSaloutWriteBackMap(HashMap<String,BigDecimal> saloutWriteBackMap) {
    	this.saloutWriteBackMap = saloutWriteBackMap;
	}

	/**
	 * A null value is ignored, otherwise it is added to any existing value; for example putting
	 * 1.5 then 2 under the same key stores 3.5.
	 */
	public void setSaloutWriteBackMapOne(String key, BigDecimal val) {
		if(null==val){
			return;
		}
		if(null==this.saloutWriteBackMap){
			this.saloutWriteBackMap = new HashMap<>(1024);
		}
		if(null!=this.saloutWriteBackMap.get(key)){
			val=val.add(this.saloutWriteBackMap.get(key));
		}
		this.saloutWriteBackMap.put(key,val);
	}
}
