/*
 * Static helpers for the purchase check-mapping setup. They read runtime form metadata to turn
 * header and entry controls into PurCheckMappingFieldProp rows, open a modal formula editor over a
 * bill's field tree, and query pur_check_mapping and group settings. They also compute the
 * unmatched tax amount on detail rows, validate selections that contain deduction bills, and build
 * custom and VMI filter maps. For metadata, getFormMetaData loads the form, getProEntitykey
 * isolates one entry's controls, and getProItemMap or getBillProkey walk the controls and hand
 * each field to addProItemMap, which appends to the caller's list. validateDeduction loads
 * deduction bill types, the business-type split map and the goods type id once, then checks every
 * bill against them.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.constant.InitDataConstant;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.CheckUtils;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.CurrencyUtils;
import kd.scm.common.util.caldynamic.CalDynamicImpl;

/**
 * 校验字段映射工具类
 */
public final class PurCheckMappingUtils {
	
	
	public static final String COLSMAPFIXED = "colsmap";
	/**
	 * Form number of the manual check form whose metadata getPurCheckMappingFieldProps reads.
	 */
	public static final String PUR_HANDCHECK = "pur_handcheck";
	
	
	 /**
	  *@方法名：getFormMetaData
	  *@描述：获取表单FormMetadata信息
	  *@参数：entitykey 单据标识
	  *@返回值:FormMetadata对象
	  **/
	public static FormMetadata getFormMetaData(String entitykey) {
		// Resolves the entity number to a metadata id; a blank id means the entity is unknown, and
		// null is returned so callers can skip the metadata work.
		String entityId = MetadataDao.getIdByNumber(entitykey, MetaCategory.Entity);
		if(StringUtils.isBlank(entityId)) {
			return null;
		}
		FormMetadata formmeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
		if(formmeta == null) {
			return null;
		}
		EntityMetadata entitymeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
		if(entitymeta == null) {
			return null;
		}
		// Form and entity metadata are read separately under the same id, so the entity part is
		// bound onto the form before it is returned.
		formmeta.bindEntityMetadata(entitymeta);
		return formmeta;
	}
	
	
	
	
	 /**
	  *@方法名：getProQtyOrPriceEntitykey
	  *@描述：获取表单中数值字段的key
	  *@参数：formmeta 表单元数据
	  *@返回值:List<String>
	  **/
	public static List<String> getProQtyOrPriceEntitykey(FormMetadata formmeta) {
		// Only the form's own item list is scanned, and a key is kept when the control's field is
		// a DecimalField; the keys follow item order, and the list is empty when none match.
		List<String> decimalField = new ArrayList<>(8);
		for (ControlAp<?> ap : formmeta.getItems()) {
			if(ap instanceof FieldAp) {
				FieldAp fieldAp = (FieldAp) ap;
				Field<?> field = fieldAp.getField();
				if(field instanceof DecimalField) {
					decimalField.add(fieldAp.getKey());
				}
			}
		}
		return decimalField;
	};
	
	
	
	
	 /**
	  *@方法名：getProEntitykey
	  *@描述：获取指定表体下的控件
	  *@参数：formmeta 表单元数据，entryKey 表体标识
	  *@返回值:Map<String, List<ControlAp<?>>>
	  **/
	public static Map<String, List<ControlAp<?>>> getProEntitykey(FormMetadata formmeta, String entryKey) {
		// At most one entry is put, keyed by entryKey, because only the EntryAp whose key equals
		// entryKey is stored; with no match the map is empty and getProItemMap then adds nothing.
		// entryKey must not be null, since equals is called on it.
		Map<String, List<ControlAp<?>>> map = new HashMap<>(8);
		for (ControlAp<?> ap : formmeta.getItems()) {
			if(ap instanceof FieldAp) {}
			if(ap instanceof EntryAp) {
				EntryAp entryAp = (EntryAp) ap;
				String proEntitykey = entryAp.getKey();
				if(entryKey.equals(proEntitykey)) {
					map.put(proEntitykey, entryAp.getItems());
				}
				
			}
		}
		return map;
	};
	
	
	 /**
	  *@方法名：getBillProkey
	  *@描述：表头字段mapping
	  **/
	public static void getBillProkey(FormMetadata formmeta, List<PurCheckMappingFieldProp> list, Boolean isTarget) {
		// Entry field controls are excluded so that only header fields are listed; the empty entry
		// key makes addProItemMap leave the key unprefixed.
		for (ControlAp<?> ap : formmeta.getItems()) {
			if(ap instanceof FieldAp && !(ap instanceof EntryFieldAp)) {
				String proKey = ap.getKey();
				addProItemMap("", list, ap, proKey, isTarget);
			}
		}
	}
	
	
	 /**
	  *@方法名：getProItemMap
	  *@描述：表体字段mapping
	  **/
	public static void getProItemMap(Map<String, List<ControlAp<?>>> map, List<PurCheckMappingFieldProp> list,  
			List<String> includeKey, Boolean isInclude, Boolean isTarget) {
		for (Map.Entry<String, List<ControlAp<?>>> entry : map.entrySet()) {
			List<ControlAp<?>> items = entry.getValue();
			String entryKey = entry.getKey();
			for (ControlAp<?> ap : items) {
				if(ap instanceof FieldAp && 
						(!(ap instanceof BillFormAp) && !(ap instanceof ContainerAp) 
						&& !(ap instanceof ButtonAp) && !(ap instanceof BarItemAp) 
						&& !(ap instanceof FlexPanelAp)&& !(ap instanceof VectorAp))) {
					String proKey = ap.getKey();
					// isInclude true keeps only keys in includeKey, false keeps only keys outside
					// it: with includeKey ["qty"], true yields just qty and false yields every
					// other field. A null isInclude or isTarget fails on unboxing.
					if(isInclude && includeKey.contains(proKey)) {
						addProItemMap(entryKey, list, ap, proKey, isTarget);
					} else if(!isInclude && !includeKey.contains(proKey) ) {
						addProItemMap(entryKey, list, ap, proKey, isTarget);
					}
				}
			}
		}
		
	}
	
	
	private static void addProItemMap(String entryKey, List<PurCheckMappingFieldProp> list, 
			ControlAp<?> ap, String proKey, Boolean isTarget) {
		// Target rows carry key and name in the first pair of slots; source rows carry them in the
		// second pair, with the entry key as prefix, so entryKey "sumentryentity" and proKey "qty"
		// give "sumentryentity.qty".
		if(isTarget) {
			list.add(new PurCheckMappingFieldProp(ap.getId(), proKey, ap.getName().getLocaleValue(), null, null));
		} else {
			String newProKey = proKey;
			if(StringUtils.isNotBlank(entryKey)) {
				newProKey = entryKey + "." + proKey;
			}
			list.add(new PurCheckMappingFieldProp(ap.getId(), null, null, newProKey, ap.getName().getLocaleValue()));
		}
	}
	
	
	 /**
	  *@方法名：getEntityAp
	  *@描述：获取表体
	  **/
	public static List<PurCheckMappingFieldProp> getEntityAp(FormMetadata formmeta) {
		// Builds one row per entry control that has an EntryEntity, using the entity's id rather
		// than the control id, with the entry key and name in the source slots.
		List<PurCheckMappingFieldProp> list = new ArrayList<>(8);
		List<ControlAp<?>> items = formmeta.getItems();
		for (ControlAp<?> ap : items) {
			if(ap instanceof EntryAp) {
				EntryAp entryAp = (EntryAp) ap;
				String proEntitykey = entryAp.getKey();
				String name = entryAp.getName().getLocaleValue();
				EntryEntity entry = entryAp.getEntry();
				if(entry == null) {
					continue;
				}
				String id = entry.getId();
				list.add(new PurCheckMappingFieldProp(id, null, null, proEntitykey, name));
			}
		}
		return list;
	}
	
	
	 /**
	  *@方法名：getFormulaJson
	  *@描述：获取公式文本
	  **/
	private static String getFormulaJson(IFormView view, int row) {
		return getModelValue(view, row, "formula_tag");
	}
	
	
	 /**
	  *@方法名：getModelValue
	  *@描述：获取对应的值
	  **/
	private static String getModelValue(IFormView view, int row, String fieldName) {
		// The value is cast to String, so a non-string value would throw ClassCastException; null
		// becomes "".
		Object formulaValue = view.getModel().getValue(fieldName, row);
		if(formulaValue != null) {
			return (String) formulaValue;
		}
		return "";
	}
	
	
	 /**
	  *@方法名：getFldNodes
	  *@描述：获取单据字段树的json
	  **/
	private static String getFldNodes(MainEntityType dataEntityType) {
		// Entry keys are prefixed and primary keys, base data references and their primary keys
		// are included, so the serialized tree lists every selectable property for the formula
		// form.
		PropTreeBuildOption ops = new PropTreeBuildOption();
		ops.setIncludeEntryEntityAsKeyPrefix(true);
		ops.setIncludePKField(true);
		ops.setIncludeBDRefProp(true);
		ops.setIncludeBDPropPK(true);
		TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, ops);
		
		return SerializationUtils.toJsonString(billTreeNode);
	}
	
	
	 /**
	  *@方法名：showForm
	  *@描述：启动公式定制
	  **/
	public static void showForm(AbstractFormPlugin plugin, IFormView view, IPageCache pageCache, 
			String sourcebillEntityName, String entryKey, int row) {
		// The row's formula_tag text is sent back as the current formula, so the editor opens with
		// the existing content.
		String formulaJson = getFormulaJson(view, row);
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(sourcebillEntityName);
		String fldNodes = getFldNodes(dataEntityType);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getCustomParams().put("entitynumber", sourcebillEntityName);
		showParameter.getCustomParams().put("treenodes", fldNodes);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("pur_formula");
		// The callback id is entryKey plus "_formula_callback", for example
		// "sumentryentity_formula_callback", which lets the plugin tell which entry's formula
		// dialog closed.
		CloseCallBack closeCallBack = new CloseCallBack(plugin, entryKey + "_formula_callback");
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.getCustomParams().put("formula", formulaJson);
		view.showForm(showParameter);
	}
	
	
	
	public static PurCheckMapping findBillColMap(String formId) {
		if(StringUtils.isBlank(formId)) {
			return null;
		}
		// Only an enabled mapping whose source bill equals formId is read, from the cache; a blank
		// formId or no match gives null.
		QFilter filter = new QFilter("sourcebill", "=", formId);
		filter.and("isenable", "=", '1');
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("pur_check_mapping", 
				filter.toArray());
		return obj == null ? null : new PurCheckMapping(obj);
	}
	
	
	public static Set<String> getDeductBill() {
		Set<String> list = new HashSet<>(8);
		QFilter filter = new QFilter("isenable", "=", '1');
		// Check type '2' marks the source bills that validateDeduction treats as deduction bills.
		filter.and("checktype", "=", '2');
		DynamicObjectCollection objs = QueryServiceHelper.query("pur_check_mapping", "sourcebill,checktype",
				filter.toArray());
		for (DynamicObject obj : objs) {
			String sourcebill = obj.getString("sourcebill");
			list.add(sourcebill);
		}
		return list;
	}
	
	
	public static List<String> findPurCheckMappingPlugin(){
		List<String> plugins = new ArrayList<>(8);
		QFilter filter = new QFilter("isenable", "=", '1');
		// Enabled mappings are read in ascending number order, so the plugin names are returned in
		// that order.
		DynamicObject[] purCheckMappings = BusinessDataServiceHelper
				.load("pur_check_mapping",
					"id,isenable,pluginname",
					filter.toArray(),
					"number asc");
		for(DynamicObject dy:purCheckMappings) {
			String pluginStr = dy.getString("pluginname");
			plugins.add(pluginStr);
		}
		return plugins;
	}
	
	
	public static List<String> getGroupByKeys() {
		// Only the newest group config row is read (createtime descending, limit 1); with no row
		// the result is an empty list.
		DynamicObjectCollection dys = QueryServiceHelper.query("pur_check_group_config", "groupby", 
				null, "createtime desc", 1);
		String groupbykey = "";
		if(!CollectionUtils.isEmpty(dys)) {
			groupbykey = dys.get(0).getString("groupby");
		}
		List<String> checkGroupsList = new ArrayList<>();
		if(StringUtils.isNotBlank(groupbykey)) {
			// The groupby text is comma separated and empty segments are dropped: "a,,b" gives
			// ["a","b"]. Segments are not trimmed.
			String[] split = groupbykey.split(",");
			List<String> checkGroups = Arrays.asList(split);
			List<String> filterGroupbyField = checkGroups.stream().filter(f -> !"".equals(f))
					.collect(Collectors.toList());
			checkGroupsList.addAll(filterGroupbyField);
		}
		return checkGroupsList;
	}
	
	
	
	
	/**
	 * 
	 * 获取映射列表中指定字段
	 * isInclude 是否包含指定字段
	 * isTarget 是否指定目标字段
	 */
	public static List<PurCheckMappingFieldProp> getPurCheckMappingFieldProps(
			List<String> fixedEntryKey, Boolean isInclude, Boolean isTarget) {
		// Fields come from materialentryentity3 first and then sumentryentity, both of
		// pur_handcheck; the list is empty when that form's metadata cannot be loaded.
		List<PurCheckMappingFieldProp> fieldPropFixeds = new ArrayList<>(8);
		FormMetadata formmeta = getFormMetaData(PUR_HANDCHECK);
		if(null != formmeta) {
			Map<String, List<ControlAp<?>>> materialentryentity3 = 
					getProEntitykey(formmeta, "materialentryentity3");
			Map<String, List<ControlAp<?>>> sumentryentity = 
					getProEntitykey(formmeta,"sumentryentity");
			getProItemMap(materialentryentity3, fieldPropFixeds, 
					fixedEntryKey, isInclude, isTarget);
			getProItemMap(sumentryentity, fieldPropFixeds, 
					fixedEntryKey, isInclude, isTarget);
		}
		return fieldPropFixeds;
	}
	
	
	/**
	 * 采购入库明细的不可开票价税合计金额统一计算
	 * 后续更多的计算处理请加在该方法里面
	 */
	public static void assembleDetailUnmatchtaxamount(DynamicObject purDetail, String unmatchtaxamountKey, String suffix) {
		// 只对采购入库和采购收货来源的明细计算
		String srcBillType = purDetail.getString("srcbilltype"+suffix);
		// Rows from any other source bill type return unchanged and keep their current unmatched
		// value.
		if(!CheckUtils.isPurInstock(srcBillType)  && !CheckUtils.isPurReciept(srcBillType)) {
			return;
		}
		CalDynamicImpl cal = new CalDynamicImpl();
		//金额精度
		int scaleamount = CurrencyUtils.getAmtPrecision(purDetail, suffix);
		//单价精度
		int scaleprice = CurrencyUtils.getPircePrecision(purDetail, suffix);
		//计税类型
		String taxtype = purDetail.getString("taxtype"+suffix);
		String inputamount = purDetail.getString("inputamount"+suffix);
		String type = "";
		// The calculator receives "amount" only when inputamount is "amount"; otherwise it
		// receives an empty string.
		if("amount".equals(inputamount)) {
			type = "amount";
		}
		BigDecimal cfmAmt = CommonUtil.getBigDecimalPro(purDetail.get("taxamount"+suffix));
		BigDecimal tax = CommonUtil.getBigDecimalPro(purDetail.get("tax"+suffix));
		// The amount excluding tax is derived from the confirmed tax-inclusive amount: taxamount
		// 113 and tax 13 give 100.
		BigDecimal amount = cfmAmt.subtract(tax);
		// Every field name is bound with the suffix, so the same calculation runs on rows whose
		// fields carry different suffixes.
		cal.initField("qty"+suffix, "discounttype"+suffix, "dctrate"+suffix, "taxrate"+suffix, 
				"taxprice"+suffix,  "price"+suffix, "unmatchqty"+suffix);
		BigDecimal unmatchTaxAmount = cal.getUnmatchTaxAmount(purDetail, scaleamount, scaleprice, taxtype, type, cfmAmt, amount);
		purDetail.set(unmatchtaxamountKey, unmatchTaxAmount);
	}
	
	
	/**
	 * 不同业务类型拆分，获取
	 * key:基础资料上的业务类型，value：拆分单据的业务类型
	 */
	public static Map<Long, Long> getSplitBusinessTypes() {
		Map<Long, Long> splitBusinessTypes = new HashMap<Long, Long>(8); 
		
		// The first pass maps every business type number to its id, so the second pass can look up
		// the target types by number.
		QFilter baseFilter = QFilter.of("1=1");
		String baseSelectFields = "number,name";
		Map<String, Long> baseBusinessTypes = new HashMap<>(8);
		DynamicObject[] baseDatas = BusinessDataServiceHelper.load("bd_biztype", baseSelectFields, new QFilter[] {baseFilter});
		for (DynamicObject bizType : baseDatas) {
			String number = bizType.getString("number");
			Long baseBusinessTypeId = (Long)bizType.getPkValue();
			baseBusinessTypes.put(number, baseBusinessTypeId);
		}
		for (DynamicObject bizType : baseDatas) {
			String businessTypeNumber = bizType.getString("number");
			Long baseBusinessTypeId = (Long)bizType.getPkValue();
			// Each type id is mapped to the id of the type numbered 140, 604 or WX110 when
			// IsBizType matches, otherwise to 110. A target number with no record maps to null.
			if(BussinessTypeUtils.IsBizType(businessTypeNumber, "140")) {
				splitBusinessTypes.put(baseBusinessTypeId, baseBusinessTypes.get("140")); 
			} else if(BussinessTypeUtils.IsBizType(businessTypeNumber, "604")) {
				splitBusinessTypes.put(baseBusinessTypeId, baseBusinessTypes.get("604")); 
			} else if(BussinessTypeUtils.IsBizType(businessTypeNumber, "WX110")) {
				splitBusinessTypes.put(baseBusinessTypeId, baseBusinessTypes.get("WX110")); 
			} else {
				splitBusinessTypes.put(baseBusinessTypeId, baseBusinessTypes.get("110")); 
			}
		}
		return splitBusinessTypes;
	}
	
	
	/**
	 * 获取商品类采购业务类型id，不存在时返回0
	 */
	public static Long getGoodBusinessTypes() {
		// Looks up the type numbered 140 and returns 0L when it does not exist.
		QFilter baseFilter = QFilter.of("1=1");
		baseFilter.and("number", "=", "140");
		String baseSelectFields = "number,name";
		DynamicObject baseDatas = BusinessDataServiceHelper.loadSingle("bd_biztype", baseSelectFields, new QFilter[] {baseFilter});
		if(baseDatas != null) {
			return (Long)baseDatas.getPkValue();
		}
		return 0L;
	}
	
	/**
	 * 含抵扣项单据规则校验：可开票价税合计不能为负数；物料需一致；业务类型不能混选
	 */
	public static StringBuilder validateDeduction(List<DynamicObject> checkDynamicList, String entitykey, String suffix) {
		// The lookups run once for all bills; every failing rule appends a localized line, so an
		// empty builder means the selection passed.
		StringBuilder sb = new StringBuilder();
		Set<String> deductBill = getDeductBill();
		Map<Long, Long> splitBusinessTypes = getSplitBusinessTypes();
		Long goodBusinessTypes = getGoodBusinessTypes();
		for (DynamicObject bill : checkDynamicList) {
			Boolean isContainDeduction = false;
			BigDecimal sumUnmatchamt = BigDecimal.ZERO;
			List<Long> instockMaterials = new ArrayList<>(8);
			Boolean isGoodBusinessTypes = false;
			DynamicObjectCollection entryCols = bill.getDynamicObjectCollection(entitykey);
			//包含委外、商品和物料（验收/资产）三类单据不能混选
			Set<Long> businessTypeIds = new HashSet<>(8);
			for (DynamicObject row : entryCols) {
				String srcbilltype = row.getString("srcbilltype"+suffix);
				BigDecimal unmatchamt = row.getBigDecimal("unmatchamt"+suffix);
				// Every row's unmatched amount goes into the sum, deduction rows included.
				// Deduction rows then skip the material and business type collection through
				// continue.
				sumUnmatchamt = sumUnmatchamt.add(unmatchamt);
				long materialId = getMaterialId(row, suffix);
				if (deductBill.contains(srcbilltype)) {
					isContainDeduction = true;
					continue;
				} else {
					if (materialId != 0) {
						instockMaterials.add(materialId);
					}
				}
				Long businessTypeId = row.getLong("businesstype_in"+suffix);
				// The split map turns each row's business type into its group id; a type missing
				// from the map adds null, which still counts as a distinct value in the set.
				Long splitBusinessTypeId = splitBusinessTypes.get(businessTypeId);
				businessTypeIds.add(splitBusinessTypeId);
				
				if(goodBusinessTypes.equals(splitBusinessTypeId)) {
					isGoodBusinessTypes = true;
				}
			}
			
			
			//[存在抵扣项时，校验物料是否一致；校验可开票价税合计是否为负数]
			if (isContainDeduction) {
				// The comparison is less than or equal, so a sum of exactly zero is also reported.
				if (sumUnmatchamt.compareTo(BigDecimal.ZERO) <= 0) {
					sb.append(ResManager.loadKDString("存在抵扣项，可开票价税合计汇总值不能为负数，请您重新选择。", "PurCheckMappingUtils_1", "scm-sccore-common", new Object[0]))
					.append(System.lineSeparator());
				}
				
				// Second pass: each deduction row with a material that no stock row carries
				// produces a message naming its inbillno.
				for (DynamicObject row : entryCols) {
					String srcbilltype = row.getString("srcbilltype"+suffix);
					String inbillno = row.getString("inbillno"+suffix);
					long materialId = getMaterialId(row, suffix);
					if (deductBill.contains(srcbilltype) && materialId != 0L) {
						if (!instockMaterials.contains(materialId)) {
							sb.append(ResManager.loadKDString("所选索赔单{0}的物料与库存单据不一致，请重新选择。", "PurCheckMappingUtils_2", "scm-sccore-common", new Object[] {inbillno}))
							.append(System.lineSeparator());
						}
					}
				}
				
				// More than one business type group among the non-deduction rows means the groups
				// are mixed.
				if(businessTypeIds.size() > 1) {
					sb.append(ResManager.loadKDString("存在抵扣项，业务类型为委外采购、商品类采购和物料（验收/资产）类不能同时下推对账单，请您重新选择。", "PurCheckMappingUtils_3", "scm-sccore-common", new Object[0]))
					.append(System.lineSeparator());
				}
			}
			
			/**
			 * 商品类采购明细的可开票价税合计汇总值不能为负数
			 */
			if(isGoodBusinessTypes && sumUnmatchamt.compareTo(BigDecimal.ZERO) <= 0) {
				sb.append(ResManager.loadKDString("商品类采购可开票价税合计汇总值不能为负数，请您重新选择。", "PurCheckMappingUtils_4", "scm-sccore-common", new Object[0]))
				.append(System.lineSeparator());
			}
			
		}
		return sb;
	}
	
	
	public static long getMaterialId(DynamicObject row, String suffix) {
		// The material value may be a loaded object or a raw Long id; a null value gives 0, and
		// any other type fails the cast.
		Object materialObj = row.get("material"+suffix);
		long materialId = 0L;
		if (materialObj != null) {
			if(materialObj instanceof DynamicObject) {
				materialId = ((DynamicObject)materialObj).getLong("id");
			} else {
				materialId = (Long)materialObj;
			}
		}
		return materialId;
	}
	
	
	public static void getCustomSearchSelects(StringBuilder selectFieldSb) {
		if (selectFieldSb != null) {
			// The result starts with ",", and each mapped field not already present is appended as
			// "expr alias,". Then the last comma is removed: "id" becomes
			// "id,materialentry.warehouse warehouse", and when every field is present the builder
			// shrinks to "" and nothing is added.
			StringBuilder result = new StringBuilder(",");
			Map<String, String[]> customSearchMap = getCustomSearchMap("materialentry");
			if (customSearchMap != null) {
				Set<Map.Entry<String, String[]>> entries = customSearchMap.entrySet();
				for (Map.Entry<String, String[]> entry : entries) {
					if (entry.getValue() != null && entry.getValue().length > 1) {
						if (selectFieldSb.indexOf(entry.getValue()[0]) < 0) {
							result.append(entry.getValue()[0]).append(" ").append(entry.getKey()).append(",");
						}
					}
				}
			}
			result.deleteCharAt(result.lastIndexOf(","));
			selectFieldSb.append(result);
		}
	}
	
	public static Map<String, String[]> getCustomSearchMap(String entityKey) {
		// Each entry maps a search key to a pair: element 0 is the field path and element 1 is the
		// filter operator.
		Map<String, String[]> customSearchMap = new HashMap<>();
		customSearchMap.put("warehouse", new String[] { entityKey + ".warehouse", "in" });
		return customSearchMap;
	}
	
	
	/**
	 * 过滤自定义字段
	 */
	public static Map<String, Map<String, Object>> wrapCustomFilterMap(Map<String, Object> params, String entityKey) {
		Map<String, Map<String, Object>> filterMap = new HashMap<>();
		Map<String, String[]> customSearchMap = getCustomSearchMap("materialentry");
		if (customSearchMap != null) {
			Set<Map.Entry<String, String[]>> entries = customSearchMap.entrySet();
			if (params != null) {
				for (Map.Entry<String, String[]> entry : entries) {
					Map<String, Object> warehouseMap = new HashMap<>(1);
					switch (entry.getKey()) {
					case "warehouse":
						// The warehouse parameter is a comma-separated id list, parsed into a
						// distinct Long set: "1, 2,2" gives "materialentry.warehouse" → {"in" →
						// [1,2]}. Text that is not a number throws NumberFormatException.
						String info = (String) params.get(entry.getKey());
						if (StringUtils.isNotBlank(info)) {
							warehouseMap.put(entry.getValue()[1],
									Arrays.stream(info.split(",")).map(s -> Long.parseLong(s.trim()))
											.collect(Collectors.toSet()).toArray());
						}
						break;
					default:
						Object infoValue = params.get(entry.getKey());
						// For other keys, the parameter passes through unchanged when its string
						// form is not blank.
						if (null != infoValue && StringUtils.isNotBlank(String.valueOf(infoValue))) {
							warehouseMap.put(entry.getValue()[1], infoValue);
						}
						break;
					}
					// Only keys that yielded a condition are stored, so with no usable parameters
					// the result map is empty.
					if (!warehouseMap.isEmpty()) {
						filterMap.put(entry.getValue()[0], warehouseMap);
					}
				}
			}
		}
		return filterMap;
	}
	
	/**
	 * 关联vmi采购状态 标志
	 * @return
	 */
	public static Map<String, Map<String, Object>> wrapVmiFilterMap(){
		Map<String, Map<String, Object>> filterMap = new HashMap<>();
		Map<String, Object> vmiMap = new HashMap<>(1);
		Set<Long> biztypeSet = new HashSet<>(2);
		biztypeSet.add(InitDataConstant.BUSINESSTYPE_REVMI_ID);
		biztypeSet.add(InitDataConstant.BUSINESSTYPE_VMI_ID);
		// Rows pass when their business type is neither VMI nor re-VMI, or when it is one of them
		// and vmisettle is "1".
		QFilter qfilter = new QFilter("businesstype","not in",biztypeSet);
		QFilter vmisettleFilter = new QFilter("businesstype","in",biztypeSet)
				.and(new QFilter("vmisettle","=","1"));
		qfilter.or(vmisettleFilter);
		// The combined QFilter is stored under "qfilter" inside the entry keyed "vmisettle".
		vmiMap.put("qfilter",qfilter);
		filterMap.put("vmisettle",vmiMap);
		return filterMap;
	}
}
