/*
 * Converts a voucher template's creator setting to XML and back, branching on its source type.
 * Type "fix" names a fixed user: marshal loads the bos_user by constid and writes its masterid,
 * number and name. Type "bill" takes the creator from a field expression: marshal writes the
 * description and the expression as JSON. Unmarshal reverses both branches, resolving a fixed user
 * by number rather than by id.
 */
package kd.fi.ai.convert.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;
import kd.fi.ai.util.DapFileUtil;

import org.jdom.Element;

/**
 * 凭证制单人转换器
 */
public class VchCreatorConverter extends AbstractConverter {

	@Override
	public String getType() {
		return "vchcreator";
	}

	@Override
	public Object marshal(String field, Object source, MarshallingContext context) {
		super.marshal(field, source, context);
		if (source == null) {
			return root;
		}
		VchTplCreator vchTplCreator = (VchTplCreator) source;
		addChild(root, "type", vchTplCreator.getSourcetype());
		// The comparison ignores case; for any other source type, only the "type" element is
		// written.
		if ("fix".equalsIgnoreCase(vchTplCreator.getSourcetype())) {
			// A constid of 0 means no user is set, so nothing beyond the type is written.
			if (vchTplCreator.getConstid() != 0) {
				DynamicObject creator = BusinessDataServiceHelper.loadSingle(vchTplCreator.getConstid(), "bos_user",
						"id,number,name,masterid");
				if (creator != null) {
					addChild(root, "masterid", creator.getString("masterid"));
					addChild(root, "number", creator.getString("number"));
					addChild(root, "name", creator.getString("name"));
				}
			}

		} else if ("bill".equalsIgnoreCase(vchTplCreator.getSourcetype())) {
			addChild(root, "name", vchTplCreator.getDescription());
			addChild(root, "exp", SerializationUtils.toJsonString(vchTplCreator.getFieldExp()));
		}
		return root;
	}

	@Override
	public Object unmarshal(Object source, UnmarshallingContext context) {
		VchTplCreator vchTplCreator = new VchTplCreator();
		if (source == null) {
			return vchTplCreator;
		}
		Element data = (Element) source;
		// An element with no children yields a creator with every field unset, the same as null
		// input.
		if (data.getChildren().size() == 0) {
			return vchTplCreator;
		}
		String type = getElementText(data.getChild("type"));
		vchTplCreator.setSourcetype(type);
		if ("fix".equalsIgnoreCase(type)) {
			QFilter filter = new QFilter("number", "=", getElementText(data.getChild("number")));
			// The search is limited to users visible to the org returned by DapFileUtil.getOrgId;
			// with no match, constid and description stay unset.
			QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bos_user", DapFileUtil.getOrgId());
			DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number,name,masterid",
					new QFilter[] { filter, orgFilter });
			if (user != null) {
				vchTplCreator.setConstid(user.getLong("id"));
				// The description joins number and name with a space, e.g. "U01 Clerk".
				vchTplCreator.setDescription(user.getString("number") + " " + user.getString("name"));
			}
		} else if ("bill".equalsIgnoreCase(type)) {
			String expJson = getElementText(data.getChild("exp"));
			// Parses the JSON written by marshal back into a VchTplExpression.
			vchTplCreator.setFieldExp(SerializationUtils.fromJsonString(expJson, VchTplExpression.class));
		}
		return vchTplCreator;
	}

}
