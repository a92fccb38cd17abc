/*
 * Save plugin for base-data mappings that, when the transaction begins, writes a text summary into
 * each entry row. For each record, fieldmapentry rows that have both entityid and fieldkey form a
 * map from field key to entity id. Map values whose key starts with assistsouce and whose id
 * matches an assistant data group loaded for datatype 1 rows are replaced by [2] followed by the
 * group number. Each entryentity row then gets bdinfoimport set to comma-joined value:number
 * pairs.
 */
package kd.fi.ai.datamapping.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.datamapping.validate.BaseDataMappingCashflowSaveValidator;

/**
 * 单据类型对应现金流量项目保存操作。
 *
 */
public class BaseDataMappingSaveOp extends AbstractOperationServicePlugIn {

	/** 核算维度取值来源-核算项目基础数据组 */
	private static final String BOS_ASSISTANTDATAGROUP = "bos_assistantdatagroup";
	/** 核算维度取值来源-核算项目基础数据上面带到关联表单中的字段 */
	private static final String SELECT_FIELDS = "id,number";

	/**
	 * <p>
	 * 描述:添加校验器
	 * </p>
	 * @param e 参数
	 * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#onAddValidators(kd.bos.entity.plugin.AddValidatorsEventArgs)
	 * @return void
	 */
	public void onAddValidators(AddValidatorsEventArgs e) {

		// Only BaseDataMappingCashflowSaveValidator is added, and the inherited method is not
		// called.
		e.addValidator(new BaseDataMappingCashflowSaveValidator());
	}

	/**
	 * 事务开启，保存前对保存数据进行处理。<br>
	 * <font color="red">注意:ORM持久层持久化会根据字段的update属性进行判定，如果字段属性的update属性值为false,则认定其没有被修改</font><br>
	 * 1、生成核算字段取数来源组合信息<br>
	 * 
	 * <p>
	 * 描述:事务开启
	 * </p>
	 * 
	 * @param e 参数
	 * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#beginOperationTransaction(kd.bos.entity.plugin.args.BeginOperationTransactionArgs)
	 * @return void
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		for (DynamicObject dynamicObject : e.getDataEntities()) {
			DynamicObjectCollection filedcollection = dynamicObject.getDynamicObjectCollection("fieldmapentry");
			DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection("entryentity");
			// A record missing either collection, or with either one empty, is left unchanged.
			if (null != filedcollection && !filedcollection.isEmpty()) {
				if (null != entryCollection && !entryCollection.isEmpty()) {
					// Maps fieldkey to entityid. A repeated fieldkey keeps the last entityid.
					Map<String, String> entryFieldMap = new HashMap<>(filedcollection.size());
					// 字段类型
					Map<String, Long> assisFieldMap = new HashMap<>(16);
					String entityId = null;
					String fieldTypeKey = null;
					for (DynamicObject filedDynamic : filedcollection) {
						entityId = filedDynamic.getString("entityid");
						fieldTypeKey = filedDynamic.getString("fieldkey");
						// Rows missing entityid or fieldkey are skipped entirely.
						if (!StringUtils.isEmpty(entityId) && !StringUtils.isEmpty(fieldTypeKey)) {
							entryFieldMap.put(fieldTypeKey, entityId);
							if ("1".equals(filedDynamic.getString("datatype"))) {
								// Long.valueOf throws NumberFormatException when a datatype 1
								// entityid is not numeric.
								assisFieldMap.put(fieldTypeKey, Long.valueOf(entityId));
							}
						}
					}
					if (!assisFieldMap.isEmpty()) {
						// All referenced groups are loaded in one call, keyed by their ids.
						Map<Object, DynamicObject> assisGroupMap = BusinessDataServiceHelper.loadFromCache(BOS_ASSISTANTDATAGROUP, SELECT_FIELDS,
								new QFilter[] { new QFilter("id", "in", assisFieldMap.values()) });
						// 将数量中的字段 assisSouce_*表示的key对应的value（核算项目的id）更新为number值
						for (Map.Entry<String, String> ety : entryFieldMap.entrySet()) {
							if (ety.getKey().startsWith("assistsouce")) {
								assisGroupMap.values().forEach(p->{
									// Compared as strings because entityid is a string. For
									// example, entityid 123 with group number G01 becomes [2]G01.
									if (p.getString("id").equals(ety.getValue())) {
										ety.setValue("[2]" + p.getString("number"));
									}
								});
							}
						}
					}
					StringBuffer bdInfoImport = null;
					DynamicObject dybdData = null;
					for (DynamicObject entryObject : entryCollection) {
						// A new buffer per row keeps each row's summary separate.
						bdInfoImport = new StringBuffer();
						for (Map.Entry<String, String> ety : entryFieldMap.entrySet()) {
							String assNumber = "";
							dybdData = entryObject.getDynamicObject(ety.getKey());
							// A missing base data value, or one with a blank number, gives an
							// empty number, so the pair still appears as value:.
							if (null != dybdData) {
								assNumber = StringUtils.isBlank(dybdData.getString("number")) ? "" : dybdData.getString("number");
							}
							// Example: {material: bd_material, assistsouce1: [2]G01} with material
							// M1 and no assistsouce1 gives bd_material:M1,[2]G01:, with pairs in
							// the map's iteration order.
							bdInfoImport.append(ety.getValue());
							bdInfoImport.append(':');
							bdInfoImport.append(assNumber);
							bdInfoImport.append(',');
						}
						if (bdInfoImport.length() > 0) {
							// Removes the trailing comma. With no pairs the string stays empty.
							bdInfoImport.deleteCharAt(bdInfoImport.length() - 1);
						}
						entryObject.set("bdinfoimport", bdInfoImport.toString());
					}
				}
			}
		}
	}
}
