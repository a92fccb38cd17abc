/*
 * Converts a template's voucher type list to and from XML, identifying each voucher type by its
 * number rather than its id. marshal writes a "vchtypes" element with one "vchtype" child per
 * item, holding the number and the filter as JSON. unmarshal collects those numbers and loads
 * matching gl_vouchertype records within the base-data scope of DapFileUtil.getOrgId(). It then
 * rebuilds items with each record's id and name.
 */
package kd.fi.ai.convert.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;
import kd.fi.ai.util.DapFileUtil;

import org.jdom.Element;

public class VchTypesConverter extends AbstractConverter {

	private static final Log log = LogFactory.getLog(VchTypesConverter.class);

	@Override
	public Object marshal(String field, Object object, MarshallingContext context) {

		super.marshal(field, object, context);
		// A null input yields root with no children, which unmarshal turns into an empty
		// VchTplVoucherTypes.
		if (null == object) {
			return root;
		}
		VchTplVoucherTypes voucherTypes = (VchTplVoucherTypes) object;
		List<VchTplVoucherType> items = voucherTypes.getItems();
		// An empty item list writes no "vchtypes" element at all.
		if (items.size() > 0) {
			marshalVchTypes(items);
		}
		return root;
	}

	private void marshalVchTypes(List<VchTplVoucherType> items) {
		Element vchtypeNodes = new Element("vchtypes");
		addChild(root, vchtypeNodes);
		for (VchTplVoucherType item : items) {
			Element vchtypeNode = new Element("vchtype");
			// The stored number is preferred; otherwise the number is looked up by loading the
			// record by id. If no record is found, the node is written without a number.
			if (StringUtils.isNotEmpty(item.getVchGrpNumber())) {
				addChild(vchtypeNode, "number", item.getVchGrpNumber());
			} else {
				DynamicObject dyn = BusinessDataServiceHelper.loadSingle(Long.valueOf(item.getVchGrpId()),
						"gl_vouchertype");
				if (dyn != null) {
					addChild(vchtypeNode, "number", dyn.getString("number"));
				}
			}
			addChild(vchtypeNode, "filterSet",
					SerializationUtils.toJsonString(item.getFilterSet()));
			addChild(vchtypeNodes, vchtypeNode);

		}

	}

	@Override
	public Object unmarshal(Object object, UnmarshallingContext context) {
		VchTplVoucherTypes voucherTypes = new VchTplVoucherTypes();
		if (null == object) {
			return voucherTypes;
		}
		Element data = (Element) object;
		if (data.getChildren().size() == 0) {
			return voucherTypes;
		}
		VCHTemplate vchTemplate = (VCHTemplate) context.get("vchTemplate");
		Element vchtypes = data.getChild("vchtypes");
		List<Element> nodes = vchtypes.getChildren();
		// Filters are keyed by number. If a number appears twice, the map keeps the last filter
		// while numbers keeps both entries, so both rebuilt items get that last filter.
		Map<String, String> map = new HashMap<>(nodes.size());
		List<String> numbers = new ArrayList<>(nodes.size());
		for (Element node : nodes) {
			numbers.add(node.getChildText("number"));
			map.put(node.getChildText("number"), node.getChildText("filterSet"));
		}

		QFilter filter = new QFilter("number", "in", numbers);
		QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", DapFileUtil.getOrgId());
		// The org base-data filter limits the result to voucher types visible to the current org,
		// so numbers defined only elsewhere are not found.
		Map<Object, DynamicObject> dyns = BusinessDataServiceHelper.loadFromCache("gl_vouchertype",
				new QFilter[] { filter, acctFilter });
		log.info("--DAP--vouchertype:number:" + numbers + ";DapFileUtil.getOrgId:" + DapFileUtil.getOrgId()
				+ ";dyn:" + dyns.size());
		// Both lookup maps are keyed by number, so if two loaded records share a number, whichever
		// is iterated last wins.
		Map<String, Long> numberIdMap = new HashMap<>(dyns.size());
		Map<String, String> numberNameMap = new HashMap<>(dyns.size());
		for (Map.Entry<Object, DynamicObject> entry : dyns.entrySet()) {
			DynamicObject dyn = entry.getValue();
			numberIdMap.put(dyn.getString("number"), dyn.getLong("id"));
			numberNameMap.put(dyn.getString("number"), dyn.getString("name"));

		}

		// The loop follows the file's order and silently drops unknown numbers. For example, file
		// numbers [A, B] with only A loaded give one item, A.
		for (String number : numbers) {
			if (numberIdMap.containsKey(number)) {
				VchTplVoucherType voucherType = new VchTplVoucherType();
				voucherType.setVchGrpId(numberIdMap.get(number).longValue());
				voucherType.setVchGrpNumber(number);
				voucherType.setVchGrpName(new LocaleString(numberNameMap.get(number)));
				voucherType.setFilterSet((VchTplExpression) SerializationUtils
						.fromJsonString(map.get(number), VchTplExpression.class));
				voucherTypes.getItems().add(voucherType);

			}

		}
		log.info("--DAP--voucherTypes:" + voucherTypes.getItems().size());

		return voucherTypes;
	}

	@Override
	public String getType() {
		return "vouchertypes";
	}

}
