/*
 * Converts a voucher template's auxiliary accounting setup to XML and back. Marshal writes an
 * "assts" element with one "asst" per item class map and a "factors" element with one "factor" per
 * dimension factor. Record ids are written as numbers so the records can be found again on import.
 * Unmarshal reads both sections and turns the numbers back into ids through base data lookups,
 * building VchTplMainItemMap entries. The "type" code of each asst picks how its value is sourced:
 * 1 source field, 2 constant, 3 mapping data, 4 formula, 5 constant set.
 */
package kd.fi.ai.convert.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.VchTplMainItemMap;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

/**
 * 
 * 辅助核算主类转换器
 *
 */
public class VchMainAsstConverter extends AbstractConverter {

	@Override
	public Object marshal(String field, Object source, MarshallingContext context) {
		super.marshal(field, source, context);
		if (source == null) {
			return root;
		}

		VchTplMainAsst accts = (VchTplMainAsst) source;

		List<AbstractVchTplItemMap> items = accts.getItemClassMaps();
		// With no item class maps, neither "assts" nor "factors" is written, even if factors
		// exist.
		if (items.size() == 0) {
			return root;
		}

		marshalItemClass(items);

		List<VchTplAsstDimFactorSource> acctFactors = accts.getAsstFactors();
		marshalAcctFactor(acctFactors);

		return root;
	}

	@Override
	public Object unmarshal(Object source, UnmarshallingContext context) {
		VchTplMainAsst accts = new VchTplMainAsst();
		if (source == null) {
			return accts;
		}

		Element data = (Element) source;
		if (data.getChildren().size() == 0) {
			return accts;
		}

		// 辅助核算维度 ，VchTplMainItemMap
		Element assts = data.getChild("assts");
		if (assts != null) {
			unmarshalItemClass(accts, assts.getChildren());
		}

		// 辅助核算属性，VchTplAsstDimFactorSource
		Element factors = data.getChild("factors");
		if (factors != null) {
			unmarshalAcctFactor(accts, factors.getChildren());
		}

		return accts;
	}

	/**
	 * Writes one "asst" per item whose item class loads as a bd_asstacttype record; other items
	 * are skipped.
	 */
	private void marshalItemClass(List<AbstractVchTplItemMap> items) {
		DynamicObject asstType = null;
		String dt = null;
		String valueType = null;

		Element asstNodes = new Element("assts");
		this.addChild(root, asstNodes);

		for (AbstractVchTplItemMap item : items) {
			Element asstNode = new Element("asst");

			VchTplAgrss vchTplAgrss = item.getVchTplAgrss();

			if (StringUtils.isNotEmpty(item.getItemClass())) {
				asstType = BusinessDataServiceHelper.loadSingle(item.getItemClass(), "bd_asstacttype");
			} else {
				asstType = null;
			}

			if (asstType == null) {
				continue;
			}

			addChild(asstNode, "asstType", asstType.getString("number"));// 辅助核算维度

			valueType = asstType.getString("valuetype");
			// For base data, dt is the id of the value source record, which names the entity that
			// holds the values; for assistant data it is always the assistant data detail entity.
			if ("1".equals(valueType)) {// 基础资料
				DynamicObject baseData = (DynamicObject) asstType.get("valuesource");
				dt = baseData.getString("id");
			}
			if ("2".equals(valueType)) {// 辅助资料
				dt = "bos_assistantdata_detail";
			}

			// Unmarshal uses dt as the entity to search when it resolves constants and
			// constant-set entries.
			addChild(asstNode, "dt", dt);

			String sourceFieldKey = item.getSourceFieldKey();
			Long mapId = item.getAsstDimMapID();
			String exp = item.getExp();

			// 来源类型：1-源头字段，2-常量，3-映射资料，4-公式，5-常量
			if (StringUtils.isNotEmpty(sourceFieldKey)) {
				addChild(asstNode, "type", "1");// 来源类型
				addChild(asstNode, "value", item.getSourceFieldKey());// 源头字段
				addChild(asstNode, "desc", item.getConstName());
			} else if (Long.class.getName().equals(item.getConstType())) {
				addChild(asstNode, "type", "2");// 来源类型
				addChild(asstNode, "valueType", valueType);

				Element asstSonNode = new Element("asstSon");
				if ("1".equals(valueType)) {
					if (StringUtils.isNotEmpty(item.getConstValue())) {
						DynamicObject baseData = BusinessDataServiceHelper.loadSingle(item.getConstValue(), dt);
						// The constant's number is written as the value, and its id goes under
						// asstSon; if the record is gone, both value and name are empty.
						addChild(asstNode, "value", baseData == null ? "" : baseData.getString("number"));// 常量值
						addChild(asstSonNode, "asstid", item.getConstValue());
						addChild(asstSonNode, "asstName", baseData == null ? "" : baseData.getString("name"));// 辅助核算的名称
					}
				} else if ("2".equals(valueType)) {
					if (StringUtils.isNotEmpty(item.getConstValue())) {
						DynamicObject type = (DynamicObject) asstType.get("assistanttype");
						DynamicObject baseData = BusinessDataServiceHelper.loadSingle(item.getConstValue(), dt);
						// This second "type" child holds the assistant data type's number;
						// getChildText returns the first match, so unmarshal still reads "2".
						addChild(asstNode, "type", type.getString("number"));// 辅助资料类型
						addChild(asstNode, "value", baseData == null ? "" : baseData.getString("number"));// 常量值
						addChild(asstSonNode, "asstid", item.getConstValue());
						addChild(asstSonNode, "asstName", baseData == null ? "" : baseData.getString("name"));// 辅助核算的名称
					}
				} else if ("3".equals(valueType)) {
					// For text constants, "value" carries the constant name and "desc" the
					// constant value; unmarshal swaps them back.
					addChild(asstNode, "value", item.getConstName());// 常量文本值
					addChild(asstNode, "desc", item.getConstValue());
				}

				Element asstSonNodes = new Element("asstSons");
				addChild(asstSonNodes, asstSonNode);

				addChild(asstNode, asstSonNodes);
			} else if (mapId != 0) {
				addChild(asstNode, "type", "3");
				if (mapId != 0) {
					DynamicObject mapping = BusinessDataServiceHelper.loadSingle(mapId, "ai_asstdimmaptype");

					// The mapping is written by number, or as an empty string if its record no
					// longer exists.
					addChild(asstNode, "value", mapping == null ? "" : mapping.getString("number"));
				}
			} else if (StringUtils.isNotEmpty(exp)) { // 公式
				addChild(asstNode, "type", "4");
				addChild(asstNode, "value", item.getExp());
				addChild(asstNode, "desc", item.getExpDesc());
			} else if (vchTplAgrss != null) {
				List<VchTplAgrs> assitems = vchTplAgrss.getItems();
				// A constant set writes one asstSon per entry, with id, name, number and the
				// filter set as JSON.
				addChild(asstNode, "type", "5");
				Element asstSonNodes = new Element("asstSons");
				for (VchTplAgrs vchTplAgrs : assitems) {
					Element asstSonNode = new Element("asstSon");
					addChild(asstSonNode, "asstid", vchTplAgrs.getAsstid());
					addChild(asstSonNode, "asstName", vchTplAgrs.getAsstName());
					addChild(asstSonNode, "asstNumber", vchTplAgrs.getAsstNumber());
					addChild(asstSonNode, "filterSet", SerializationUtils.toJsonString(vchTplAgrs.getFilterSet()));
					addChild(asstSonNodes, asstSonNode);
				}
				addChild(asstNode, asstSonNodes);
			}
			addChild(asstNodes, asstNode);
		}
	}

	/**
	 * Copies each factor's fields as plain text, with no lookups.
	 */
	private void marshalAcctFactor(List<VchTplAsstDimFactorSource> acctFactors) {
		Element factorNodes = new Element("factors");
		this.addChild(root, factorNodes);
		for (VchTplAsstDimFactorSource item : acctFactors) {
			Element factorNode = new Element("factor");
			addChild(factorNode, "type", item.getDataType());
			addChild(factorNode, "srcField", item.getSourceFieldKey());
			addChild(factorNode, "exp", item.getEntityExp());
			addChild(factorNode, "desc", item.getEntityExpDesc());
			addChild(factorNode, "name", item.getFactorName());
			addChild(factorNode, "key", item.getFactorKey());

			addChild(factorNodes, factorNode);
		}
	}

	/**
	 * Rebuilds the item class maps, skipping nodes whose asstType is empty or matches no
	 * bd_asstacttype number.
	 */
	private void unmarshalItemClass(VchTplMainAsst accts, List<Element> nodes) {
		if ((nodes == null) || (nodes.size() == 0)) {
			return;
		}

		String asstTypeNum = null;
		String dt = null;
		String type = null;
		String value = null;
		String desc = null;
		String valueType = null;

		DynamicObject asstType = null;
		DynamicObject baseData = null;

		for (Element node : nodes) {
			AbstractVchTplItemMap item = new VchTplMainItemMap();
			asstTypeNum = node.getChildText("asstType");
			if (StringUtils.isEmpty(asstTypeNum)) {
				continue;
			}
			asstType = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype", "id, name",
					new QFilter[] { new QFilter("number", "=", asstTypeNum) });
			if (asstType == null) {
				continue;
			}
			item.setItemClass(asstType.getString("id"));// 辅助核算维度Id
			item.setItemName(asstType.getString("name"));// 辅助核算维度名称
			dt = node.getChildText("dt");
			type = node.getChildText("type");
			value = node.getChildText("value");
			desc = node.getChildText("desc");

			// String is the default constant type; only type 2 switches it to Long, matching the
			// check marshal uses.
			item.setConstType(String.class.getName());
			// A node with no type is added with only its class id and name.
			if (type == null) {
				accts.getItemClassMaps().add(item);
				continue;
			}
			switch (type) {
			case "1":// 源头字段
				item.setSourceFieldKey(value);
				item.setConstName(desc);
				break;
			case "2":// 常量
				// 1-基础资料,2-辅助资料,3-文本
				valueType = node.getChildText("valueType");
				item.setConstType(Long.class.getName());
				// A type 2 node must carry valueType; a missing one makes this switch throw
				// NullPointerException.
				switch (valueType) {
				case "1":
					// The number is resolved to an id in the entity named by dt; with no match,
					// the constant stays empty.
					baseData = BusinessDataServiceHelper.loadSingleFromCache(dt, "id,name",
							new QFilter[] { new QFilter("number", "=", value) });
					if (baseData != null) {
						item.setConstName(baseData.getString("name"));// 基础资料名称
						item.setConstValue(baseData.getString("id"));// 基础资料Id
					}
					break;
				case "2":
					baseData = BusinessDataServiceHelper.loadSingle(dt, "id,name",
							new QFilter[] { new QFilter("number", "=", value) });
					if (baseData != null) {// 辅助资料
						item.setConstValue(baseData.getString("id"));// 辅助资料分录Id
						item.setConstName(baseData.getString("name"));// 辅助资料分录名称
					}
					break;
				case "3":
					item.setConstValue(desc);// 文本内容
					item.setConstName(value);// 文本名称
					break;
				default:
					break;
				}

				break;
			case "3":
				// The mapping is found by number; with no match, the mapping id is not set.
				baseData = BusinessDataServiceHelper.loadSingleFromCache("ai_asstdimmaptype", "id,name",
						new QFilter[] { new QFilter("number", "=", value) });
				if (baseData != null) {
					item.setAsstDimMapID(baseData.getLong("id"));// 映射资料id
				}
				break;
			case "4":// 公式
				item.setExp(value);// 公式编码
				item.setExpDesc(desc);// 公式名称
				break;
			case "5":// 常量
				VchTplAgrss vchTplAgrss = new VchTplAgrss();
				// A type 5 node must contain "asstSons", or getChildren is called on null.
				Element asstSons = node.getChild("asstSons");
				List<Element> sons = asstSons.getChildren();
				StringBuilder sb = new StringBuilder();
				for (Element son : sons) {
					// Entries that cannot be resolved in dt are dropped from the set.
					DynamicObject dyn = getAsstDynamicObject(son, dt);
					if (dyn == null) {
						continue;
					}
					VchTplAgrs vchTplAgrs = new VchTplAgrs();
					vchTplAgrs.setAsstid(dyn.getString("id"));
					vchTplAgrs.setAsstName(dyn.getString("name"));
					vchTplAgrs.setAsstNumber(dyn.getString("number"));
					vchTplAgrs.setFilterSet(
							SerializationUtils.fromJsonString(son.getChildText("filterSet"), VchTplExpression.class));
					vchTplAgrss.getItems().add(vchTplAgrs);

					// The display name joins the exported asstName values with '/', for example
					// "A" and "B" give "A/B/", which is trimmed to "A/B".
					sb.append(son.getChildText("asstName")).append('/');
				}
				item.setVchTplAgrss(vchTplAgrss);
				if (sb.length() > 0) {
					item.setVchTplAgrssName(sb.substring(0, sb.length() - 1));
				}
				break;
			default:
				break;
			}

			accts.getItemClassMaps().add(item);
		}
	}

	/**
	 * Returns null when the entity is empty or the son has neither asstid nor asstNumber; a
	 * non-numeric asstid makes Long.valueOf throw NumberFormatException.
	 */
	private DynamicObject getAsstDynamicObject(Element son, String entity) {
		if (StringUtils.isEmpty(entity)) {
			return null;
		}
		QFilter idFilter = null, numberFilter = null;
		if (StringUtils.isNotEmpty(son.getChildText("asstid"))) {
			idFilter = new QFilter("id", "=", Long.valueOf(son.getChildText("asstid")));
		}
		String number = son.getChildText("asstNumber");
		if (StringUtils.isNotEmpty(number)) {
			numberFilter = new QFilter("number", "=", number);
		}
		// The id is tried on its own first, so a record with that id is chosen over one that only
		// matches the number.
		DynamicObject byId = idFilter == null ? null
				: BusinessDataServiceHelper.loadSingle(entity, "id,name,number", idFilter.toArray());
		if (byId != null) {
			return byId;
		}
		QFilter filter = null;
		if (idFilter == null) {
			filter = numberFilter;
		} else {
			filter = idFilter.or(numberFilter);
		}
		if (filter == null) {
			return null;
		}
		// Without a record of that id, a record matching the number is returned.
		return BusinessDataServiceHelper.loadSingle(entity, "id,name,number", filter.toArray());
	}

	/**
	 * Each factor node is copied back field by field; a missing child leaves that field null.
	 */
	private void unmarshalAcctFactor(VchTplMainAsst accts, List<Element> nodes) {
		if ((nodes == null) || (nodes.size() == 0)) {
			return;
		}
		for (Element node : nodes) {
			VchTplAsstDimFactorSource vchTpAsst = new VchTplAsstDimFactorSource();
			vchTpAsst.setDataType(node.getChildText("type"));
			vchTpAsst.setSourceFieldKey(node.getChildText("srcField"));
			vchTpAsst.setEntityExp(node.getChildText("exp"));
			vchTpAsst.setEntityExpDesc(node.getChildText("desc"));
			vchTpAsst.setFactorName(node.getChildText("name"));
			vchTpAsst.setFactorKey(node.getChildText("key"));

			accts.getAsstFactors().add(vchTpAsst);
		}
	}

	@Override
	public String getType() {
		return "bd_vchmainasst";
	}

}
