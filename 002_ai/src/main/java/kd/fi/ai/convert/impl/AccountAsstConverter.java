/*
 * Converts a voucher template's assistant-dimension settings (VchTplAsst) to and from an XML
 * element tree. On the way out it writes business numbers in place of internal record ids, and on
 * the way in it resolves those numbers back to ids. marshal writes an "assts" section with one
 * "asst" node per item map, then a "factors" section. unmarshal reads the same two sections back
 * into a new VchTplAsst. Each asst node's first "type" child holds a code from 1 to 5 that selects
 * how its value is stored: source field, constant, mapping, expression or a list of assistant
 * records.
 */
package kd.fi.ai.convert.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

/**
 * Both directions address children by element name, so any name written by a marshal helper must
 * match the name its unmarshal counterpart reads.
 */
public class AccountAsstConverter extends AbstractConverter {

	@Override
	public Object marshal(String field, Object source, MarshallingContext context) {
		// The base call runs before the null check, so a null source still returns root, just with
		// no children.
		super.marshal(field, source, context);
		if (source == null) {
			return root;
		}
		VchTplAsst accts = (VchTplAsst) source;
		List<AbstractVchTplItemMap> items = accts.getItemClassMaps();
		// With no item maps, neither "assts" nor "factors" is written, so any asst factors are
		// dropped too. unmarshal then sees no children and returns an empty VchTplAsst.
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
		// A new VchTplAsst is returned on every path, so null or childless input gives empty lists
		// rather than null.
		VchTplAsst accts = new VchTplAsst();
		if (source == null) {
			return accts;
		}
		Element data = (Element) source;
		if (data.getChildren().size() == 0) {
			return accts;
		}
		// Either section may be absent, and each one is read on its own.
		Element assts = data.getChild("assts");
		if (assts != null) {
			unmarshalItemClass(accts, assts.getChildren());
		}
		Element factors = data.getChild("factors");
		if (factors != null) {
			unmarshalAcctFactor(accts, factors.getChildren());
		}
		return accts;
	}

	/**
	 * For each item map, loads its assistant type by id and writes one asst node. dt is the entity
	 * that constant values are looked up in. The branches below are tried in order: a source field
	 * wins over a Long constant, a constant over a non-zero mapping id, a mapping over an
	 * expression, and an expression over the record list.
	 */
	private void marshalItemClass(List<AbstractVchTplItemMap> items) {
		DynamicObject asstType = null;
		String dt = null;
		String valueType = null;

		Element asstNodes = new Element("assts");
		addChild(root, asstNodes);
		for (AbstractVchTplItemMap item : items) {
			Element asstNode = new Element("asst");
			VchTplAgrss vchTplAgrss = item.getVchTplAgrss();
			if (StringUtils.isNotEmpty(item.getItemClass())) {
				asstType = BusinessDataServiceHelper.loadSingle(item.getItemClass(), "bd_asstacttype");
			}
			// An item whose assistant type cannot be loaded is skipped and never appears in the
			// output.
			if (asstType == null) {
				continue;
			}
			addChild(asstNode, "asstType", asstType.getString("number"));

			valueType = asstType.getString("valuetype");
			if ("1".equals(valueType)) { // 基础资料
				// For value type "1", the id of the valuesource record is the entity name later
				// used to load constant values.
				DynamicObject baseData = (DynamicObject) asstType.get("valuesource");
				dt = baseData.getString("id");
			}

			if ("2".equals(valueType)) { // 核算类别
				dt = "bos_assistantdata_detail";
			}

			addChild(asstNode, "dt", dt);

			String sourceFieldKey = item.getSourceFieldKey();

			Long mapId = item.getAsstDimMapID();

			String exp = item.getExp();

			if (StringUtils.isNotEmpty(sourceFieldKey)) {
				addChild(asstNode, "type", "1");
				addChild(asstNode, "value", item.getSourceFieldKey());
				addChild(asstNode, "desc", item.getConstName());
			} else if (Long.class.getName().equals(item.getConstType())) {
				addChild(asstNode, "type", "2");
				addChild(asstNode, "valueType", valueType);

				Element asstSonNode = new Element("asstSon");
				// A constant gets an empty default filter set, serialized as JSON.
				addChild(asstSonNode, "filterSet", SerializationUtils.toJsonString(new VchTplExpression()));

				if ("1".equals(valueType)) { // 基础资料
					if (StringUtils.isNotEmpty(item.getConstValue())) {
						DynamicObject baseData = BusinessDataServiceHelper.loadSingle(item.getConstValue(), dt);
						// If the record is missing, empty strings are written rather than failing,
						// while asstid still keeps the raw constant value.
						addChild(asstNode, "value", baseData == null ? "" : baseData.getString("number"));
						addChild(asstSonNode, "asstid", item.getConstValue());
						addChild(asstSonNode, "asstName", baseData == null ? "" : baseData.getString("name"));
					}
				} else if ("2".equals(valueType)) { // 核算维度
					if (StringUtils.isNotEmpty(item.getConstValue())) {
						DynamicObject type = (DynamicObject) asstType.get("assistanttype");
						DynamicObject baseData = BusinessDataServiceHelper.loadSingle(item.getConstValue(), dt);

						// This second "type" child comes after the "2" written above. Readers that
						// take the first "type" child still see "2".
						addChild(asstNode, "type", type.getString("number"));
						addChild(asstNode, "value", baseData == null ? "" : baseData.getString("number"));
						addChild(asstSonNode, "asstid", item.getConstValue());
						addChild(asstSonNode, "asstName", baseData == null ? "" : baseData.getString("name"));
					}
				} else if ("3".equals(valueType)) { // 自定义
					addChild(asstNode, "value", item.getConstName());
					addChild(asstNode, "desc", item.getConstValue());
				}
				Element asstSonNodes = new Element("asstSons");
				addChild(asstSonNodes, asstSonNode);
				addChild(asstNode, asstSonNodes);
			} else if (mapId != 0) {
				addChild(asstNode, "type", "3");
				if (mapId != 0) {
					// The mapping is written by number, so that type "3" in unmarshalItemClass can
					// find it again by number.
					DynamicObject mapping = BusinessDataServiceHelper.loadSingle(mapId, "ai_asstdimmaptype");
					addChild(asstNode, "value", mapping == null ? "" : mapping.getString("number"));
				}
			} else if (StringUtils.isNotEmpty(exp)) {
				addChild(asstNode, "type", "4");
				addChild(asstNode, "value", item.getExp());
				addChild(asstNode, "desc", item.getExpDesc());
			} else {
				// With no VchTplAgrss here, the node keeps only asstType and dt and has no type.
				// unmarshalItemClass then adds the item with only its class, name and a String
				// constant type set.
				if (vchTplAgrss != null) {
					List<VchTplAgrs> assitems = vchTplAgrss.getItems();
					addChild(asstNode, "type", "5");
					Element asstSonNodes = new Element("asstSons");
					for (VchTplAgrs vchTplAgrs : assitems) {
						Element asstSonNode = new Element("asstSon");
						addChild(asstSonNode, "asstid", vchTplAgrs.getAsstid());
						addChild(asstSonNode, "asstName", vchTplAgrs.getAsstName());
						addChild(asstSonNode, "asstNumber", vchTplAgrs.getAsstNumber());
						// The filter set is stored as JSON, and unmarshalItemClass parses it back
						// into a VchTplExpression.
						addChild(asstSonNode, "filterSet",
								SerializationUtils.toJsonString(vchTplAgrs.getFilterSet()));

						addChild(asstSonNodes, asstSonNode);
					}
					addChild(asstNode, asstSonNodes);
				}
			}
			addChild(asstNodes, asstNode);
		}
	}

	/**
	 * Copies six fields of each factor verbatim with no lookups. unmarshalAcctFactor reads the
	 * same child names back.
	 */
	private void marshalAcctFactor(List<VchTplAsstDimFactorSource> acctFactors) {
		Element factorNodes = new Element("factors");
		addChild(root, factorNodes);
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
	 * Resolves each node's asstType number through the cache and sets the item's class id and
	 * name, then fills the rest by type code. A node with an empty asstType, or one whose number
	 * matches no record, is skipped.
	 */
	private void unmarshalItemClass(VchTplAsst accts, List<Element> nodes) {
		if (nodes == null || nodes.size() == 0) {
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
			AbstractVchTplItemMap item = new VchTplAcctItemMap();
			asstTypeNum = node.getChildText("asstType");
			if (StringUtils.isEmpty(asstTypeNum)) {
				continue;
			}
			asstType = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype",
					"id, name, valuesource, assistanttype",
					new QFilter[] { new QFilter("number", "=", asstTypeNum) });
			if (asstType == null) {
				continue;
			}
			item.setItemClass(asstType.getString("id"));
			item.setItemName(asstType.getString("name"));
			String valuesource = null;
			Long assitanttype = null;
			// valuesource and assitanttype are set only when both references exist. Otherwise both
			// stay null, and type "5" falls back to the lookup without a group filter.
			if (!(null == asstType.getDynamicObject("valuesource")
					|| null == asstType.getDynamicObject("assistanttype"))) {
				valuesource = asstType.getDynamicObject("valuesource").getString("id");
				assitanttype = asstType.getDynamicObject("assistanttype").getLong("id");
			}

			dt = node.getChildText("dt");

			type = node.getChildText("type");
			value = node.getChildText("value");
			desc = node.getChildText("desc");

			// String is the default constant type. Only type "2" replaces it with Long, which
			// mirrors the test in marshalItemClass.
			item.setConstType(String.class.getName());
			if (type == null) {
				accts.getItemClassMaps().add(item);
				continue;
			}
			switch (type) {
			case ("1"): // 替换字段
				item.setSourceFieldKey(value);
				item.setConstName(desc);
				break;
			case ("2"): // 常量
				valueType = node.getChildText("valueType");

				item.setConstType(Long.class.getName());
				// Type "2" needs a valueType child, because a switch on a null String throws
				// NullPointerException.
				switch (valueType) {
				case ("1"): // 基础资料
					// Value type "1" searches entity dt through the cache, while value type "2"
					// below uses the uncached loadSingle.
					baseData = BusinessDataServiceHelper.loadSingleFromCache(dt, "id,name", new QFilter[] {
							new QFilter("number", "=", value) });
					if (baseData != null) {
						item.setConstName(baseData.getString("name"));
						item.setConstValue(baseData.getString("id"));
					}
					break;
				case ("2"): // 核算类别
					baseData = BusinessDataServiceHelper.loadSingle(dt, "id,name",
							new QFilter[] { new QFilter("number", "=", value) });
					if (baseData != null) {
						item.setConstValue(baseData.getString("id"));
						item.setConstName(baseData.getString("name"));
					}
					break;
				case ("3"): // 自定义
					// marshal wrote constName as value and constValue as desc, so they are swapped
					// back here. For example, value "A" and desc "B" give constName "A" and
					// constValue "B".
					item.setConstValue(desc);
					item.setConstName(value);
					break;
				}
				break;
			case ("3"): // 映射
				baseData = BusinessDataServiceHelper.loadSingleFromCache("ai_asstdimmaptype", "id,name",
						new QFilter[] { new QFilter("number", "=", value) });
				if (baseData != null) {
					item.setAsstDimMapID(baseData.getLong("id"));
				}
				break;
			case ("4"): // 表达式
				item.setExp(value);
				item.setExpDesc(desc);
				break;
			case ("5"): // 核算属性
				VchTplAgrss vchTplAgrss = new VchTplAgrss();
				// Type "5" needs an asstSons child, because getChild returns null when it is
				// absent and getChildren would then fail.
				Element asstSons = node.getChild("asstSons");
				List<Element> sons = asstSons.getChildren();
				StringBuilder sb = new StringBuilder();
				for (Element son : sons) {
					DynamicObject dyn = null;
					// When the type's value source is bos_assistantdata_detail, the number
					// fallback is also limited to records whose group equals the assistant type
					// id.
					if ("bos_assistantdata_detail".equals(valuesource)) {
						dyn = getAsstDynamicObject(son, dt, assitanttype);
					} else {
						dyn = getAsstDynamicObject(son, dt);
					}
					if (dyn != null) {
						VchTplAgrs vchTplAgrs = new VchTplAgrs();
						vchTplAgrs.setAsstid(dyn.getString("id"));
						vchTplAgrs.setAsstName(dyn.getString("name"));
						vchTplAgrs.setAsstNumber(dyn.getString("number"));
						vchTplAgrs.setFilterSet((VchTplExpression) SerializationUtils
								.fromJsonString(son.getChildText("filterSet"), VchTplExpression.class));
						vchTplAgrss.getItems().add(vchTplAgrs);

						// The label uses the asstName text from the XML, not the loaded record,
						// and only sons that resolve to a record add to it. For example,
						// "East/West/" is trimmed to "East/West".
						sb.append(son.getChildText("asstName")).append('/');
					}
				}
				item.setVchTplAgrss(vchTplAgrss);
				if (sb.length() > 0) {
					item.setVchTplAgrssName(sb.substring(0, sb.length() - 1));
				}
			}
			accts.getItemClassMaps().add(item);
		}
	}

	/**
	 * Finds a record in entity by asstid first, falling back to asstNumber when the id is empty or
	 * matches nothing. Returns null if entity is empty or neither lookup matches. asstid must
	 * parse as a long, or Long.valueOf throws NumberFormatException.
	 */
	private DynamicObject getAsstDynamicObject(Element son, String entity) {
		if (StringUtils.isEmpty(entity)) {
			return null;
		}

		DynamicObject dynamicObject = null;
		if (StringUtils.isNotEmpty(son.getChildText("asstid"))) {
			QFilter idFilter = new QFilter("id", "=", Long.valueOf(son.getChildText("asstid")));
			dynamicObject = BusinessDataServiceHelper.loadSingle(entity, "id,name,number", idFilter.toArray());
		}
		if (dynamicObject != null) {
			return dynamicObject;
		}

		String number = son.getChildText("asstNumber");
		if (StringUtils.isNotEmpty(number)) {
			QFilter numberFilter = new QFilter("number", "=", number);
			dynamicObject = BusinessDataServiceHelper.loadSingle(entity, "id,name,number", numberFilter.toArray());
		}
		return dynamicObject;
	}

	/**
	 * Same id-then-number search as the two-argument overload, except that the number lookup also
	 * requires group to equal assitanttype.
	 */
	private DynamicObject getAsstDynamicObject(Element son, String entity, Long assitanttype) {
		if (StringUtils.isEmpty(entity)) {
			return null;
		}

		DynamicObject dynamicObject = null;
		if (StringUtils.isNotEmpty(son.getChildText("asstid"))) {
			QFilter idFilter = new QFilter("id", "=", Long.valueOf(son.getChildText("asstid")));
			dynamicObject = BusinessDataServiceHelper.loadSingle(entity, "id,name,number", idFilter.toArray());
		}
		if (dynamicObject != null) {
			return dynamicObject;
		}

		String number = son.getChildText("asstNumber");
		if (StringUtils.isNotEmpty(number)) {
			dynamicObject = BusinessDataServiceHelper.loadSingle(entity, "id,name,number",
					new QFilter[] { new QFilter("number", "=", number),
							new QFilter("group", "=", assitanttype) });
		}
		return dynamicObject;
	}

	/**
	 * Every node becomes a factor, and a missing child leaves the matching field null.
	 */
	private void unmarshalAcctFactor(VchTplAsst accts, List<Element> nodes) {
		if (nodes == null || nodes.size() == 0) {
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

	/**
	 * The type key is constant and no entity is loaded under it in this class.
	 */
	@Override
	public String getType() {
		return "bd_accountasst";
	}
}
