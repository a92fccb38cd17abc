/*
 * Converts a voucher due-date setting to XML and back. A fixed date with no expression is stored
 * as one date child in yyyy-MM-dd form. Every other setting is stored as a list of rows whose
 * field expression and filter set are JSON strings. unmarshal applies a matching test to choose
 * which form to read.
 */
package kd.fi.ai.convert.impl;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

/**
 *
 * 到期日转换器
 *
 */
public class ExpireDateConverter extends AbstractConverter {

    @Override
    public Object marshal(String field, Object source, MarshallingContext context) {

        super.marshal(field, source, context);

        if (source == null) {
            return root;
        }

        VchExpireDate expireDate = (VchExpireDate) source;

        addChild(root, "type", expireDate.getSourcetype());
        // The display text goes under name and comes back through setDateName.
        addChild(root, "name", expireDate.getDescriptionString());

        // All three tests must hold for the date form: type fix, a date set, and an empty
        // expression; a fix type without a date still falls to the row form.
        if ("fix".equalsIgnoreCase(expireDate.getSourcetype()) && expireDate.getConstDate() != null && StringUtils.isEmpty(expireDate.getExp())) {

            addChild(root, "date", formatDate(expireDate.getConstDate(), "yyyy-MM-dd"));

        } else {
            Element expireDateRows = new Element("daterows");
            for (VchFormulaFilterSetRow row : expireDate.getItems()) {
                Element expireDateRow = new Element("item");

                // Each row's two parts are serialized to JSON separately, so they can be rebuilt
                // as VchTplExpression objects on import.
                addChild(expireDateRow, "fieldexp", SerializationUtils.toJsonString(row.getFieldExp()));
                addChild(expireDateRow, "filterset", SerializationUtils.toJsonString(row.getFilterSet()));

                addChild(expireDateRows, expireDateRow);

            }
            // The daterows child is added even when there are no rows; import reads daterows
            // without a null check whenever the date form does not apply.
            addChild(root, expireDateRows);
        }


        return root;
    }


    @Override
    public Object unmarshal(Object source, UnmarshallingContext context) {


        VchExpireDate expireDate = new VchExpireDate();

        // Null or childless input returns an empty setting.
        if (source == null) {
            return expireDate;
        }

        Element data = (Element) source;

        if (data.getChildren().size() == 0) {
            return expireDate;
        }

        String type = getElementText(data.getChild("type"));
        expireDate.setSourcetype(type);
        expireDate.setDateName(getElementText(data.getChild("name")));


        // Mirrors the export test: a fix type with date text and no exp text reads the date back
        // with the same pattern.
        if ("fix".equalsIgnoreCase(type) && getElementText(data.getChild("date")) != null && StringUtils.isEmpty(getElementText(data.getChild("exp")))) {

            String date = getElementText(data.getChild("date"));
            expireDate.setConstDate(formatDate(date, "yyyy-MM-dd"));
        } else {
            Element daterows = data.getChild("daterows");
            List<Element> nodes = daterows.getChildren();

            for (Element node : nodes) {
                VchFormulaFilterSetRow row = new VchFormulaFilterSetRow();

                String fieldExpStr = node.getChildText("fieldexp");
                VchTplExpression fieldExp = new VchTplExpression();
                // An empty or missing string leaves a new blank expression, so a row never holds a
                // null part.
                if (StringUtils.isNotEmpty(fieldExpStr)) {
                    fieldExp = (VchTplExpression) SerializationUtils.fromJsonString(fieldExpStr, VchTplExpression.class);
                }
                row.setFieldExp(fieldExp);

                String filterSetStr = node.getChildText("filterset");
                VchTplExpression filterSet = new VchTplExpression();
                if (StringUtils.isNotEmpty(filterSetStr)) {
                    filterSet = (VchTplExpression) SerializationUtils.fromJsonString(filterSetStr, VchTplExpression.class);
                }
                row.setFilterSet(filterSet);


                expireDate.getItems().add(row);
            }

        }
        return expireDate;
    }


    @Override
    public String getType() {
        return "expiredate";
    }
}
