/*
 * Converts the business groups of a VCHTemplate to XML and back. marshal writes one "group"
 * element per group, holding its id, seq and JSON filter, followed by one "tpl_entry" element per
 * entry from the entry converter. unmarshal rebuilds each group from its "group" element and
 * passes all of that group's "tpl_entry" children as one list to the entry converter, which
 * returns the entry list. Group ids are replaced by new random UUIDs on unmarshal.
 */
package kd.fi.ai.convert.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

public class VchTplGroupConverter extends AbstractConverter {

	private final static String TPL_ENTRY = "tpl_entry";

	@Override
	public String getType() {
		return "tpl_group";
	}

	@Override
	public Object marshal(String field, Object source, MarshallingContext context) {
		super.marshal(field, source, context);
		VCHTemplate vchTemplate = (VCHTemplate) source;
		List<VchTplBizGroup> entrys = vchTemplate.getBizGroups();
		// A template with no groups, null or empty, gives a root with no "group" children.
		if (entrys == null || entrys.size() == 0) {
			return root;
		}
		for (VchTplBizGroup bizGroup : entrys) {
			Element group = new Element("group");
			marshalGroup(group, bizGroup, context);
			for (VchTplEntry entry : bizGroup.getVchEntrys()) {
				addChild(group, (Element) context.marshall(TPL_ENTRY, TPL_ENTRY, entry));
			}
			addChild(root, group);
		}
		return root;
	}

	@Override
	public Object unmarshal(Object source, UnmarshallingContext context) {
		Element tplGrpup = (Element) source;
		List<Element> children = tplGrpup.getChildren("group");
		List<VchTplBizGroup> groups = new ArrayList<VchTplBizGroup>(children.size());
		VchTplBizGroup group = null;
		for (Element child : children) {
			group = new VchTplBizGroup();
			unmarshalGroup(child, group, context);
			// The entry converter is given a List of elements, not a single Element, and returns
			// the whole entry list for this group.
			group.setVchEntrys((List<VchTplEntry>) context.unmarshall(TPL_ENTRY, child.getChildren(TPL_ENTRY)));
			group.setId(UUID.randomUUID().toString());
			groups.add(group);
		}
		return groups;
	}

	private void marshalGroup(Element root, VchTplBizGroup bizGroup, MarshallingContext context) {
		addChild(root, "id", bizGroup.getId());
		addChild(root, "seq", bizGroup.getSeq());
		addChild(root, "filterSet", SerializationUtils.toJsonString(bizGroup.getFilterSet()));
	}

	private void unmarshalGroup(Element root, VchTplBizGroup bizGroup, UnmarshallingContext context) {
		// seq must be an integer string. A missing or non-numeric value makes parseInt throw.
		bizGroup.setSeq(Integer.parseInt(getElementText(root.getChild("seq"))));
		String filter = getElementText(root.getChild("filterSet"));
		// An empty filter text leaves the group's filter unset instead of parsing it.
		if (StringUtils.isNotEmpty(filter)) {
			bizGroup.setFilterSet(SerializationUtils.fromJsonString(filter, VchTplExpression.class));
		}
	}
}
