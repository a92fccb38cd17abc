/*
 * Converts the measuring-unit setting of a voucher template to XML and back. A fix setting stores
 * the unit's masterid, number and name, and import finds the unit again by number. A bill setting
 * stores its source field and description.
 */
package kd.fi.ai.convert.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

/**
 * 基础计量单位转换器
 * 
 * 
 */
public class MeasureUnitConverter extends AbstractConverter {


	@Override
	public Object marshal(String field, Object source, MarshallingContext context) {

		super.marshal(field, source, context);

		if (source == null) {
			return root;
		}

		VchTplMeasureUnit unit = (VchTplMeasureUnit) source;
		addChild(root, "type", unit.getSourcetype());
		if ("fix".equalsIgnoreCase(unit.getSourcetype())) {
			// getType() also serves as the entity name for this load and for the cache lookup in
			// unmarshal, so changing it changes both.
			DynamicObject mesureUnit = BusinessDataServiceHelper.loadSingle(unit.getConstid(), getType(), "id,number,name,masterid");
			if (mesureUnit != null) {
				addChild(root, "masterid", mesureUnit.getString("masterid"));
				addChild(root, "number", mesureUnit.getString("number"));
				addChild(root, "name", mesureUnit.getString("name"));

			}
		} else if ("bill".equalsIgnoreCase(unit.getSourcetype())) {
			// The source field goes under name and the description under exp, and unmarshal reads
			// them back the same way.
			addChild(root, "name", unit.getSourcefield());
			addChild(root, "exp", unit.getDescription());
		}

		return root;
	}


	@Override
	public Object unmarshal(Object source, UnmarshallingContext context) {

		VchTplMeasureUnit unit = new VchTplMeasureUnit();

		if (source == null) {
			return unit;
		}

		Element data = (Element) source;

		// Null or childless input returns an empty unit setting.
		if (data.getChildren().size() == 0) {
			return unit;
		}

		String type = getElementText(data.getChild("type"));
		unit.setSourcetype(type);


		if ("fix".equalsIgnoreCase(type)) {
			QFilter filter = new QFilter("number", "=", getElementText(data.getChild("number")));

			Map<Object, DynamicObject> mesureUnits = BusinessDataServiceHelper.loadFromCache(getType(), "id,number,name,masterid", new QFilter[]{filter});
			if (mesureUnits != null && mesureUnits.size() > 0) {

				DynamicObject mesureUnit = mesureUnits.values().toArray(new DynamicObject[0])[0];
				// constid takes the found unit's masterid, and the description is rebuilt from
				// number and name, e.g. number "kg" and name "Kilogram" give "kg Kilogram".
				unit.setConstid(mesureUnit.getLong("masterid"));
				unit.setDescription(mesureUnit.getString("number") + " " + mesureUnit.getString("name"));
			}

		} else if ("bill".equalsIgnoreCase(type)) {
			unit.setSourcefield(getElementText(data.getChild("name")));
			unit.setDescription(getElementText(data.getChild("exp")));
		}


		return unit;
	}


	@Override
	public String getType() {
		return "bd_measureunits";
	}


}
