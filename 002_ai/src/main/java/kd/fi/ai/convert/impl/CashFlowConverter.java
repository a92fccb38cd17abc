/*
 * Converts a voucher template's cash-flow setting to an XML element and back, for both the main
 * and the supplementary item. The source type picks the branch on both sides. "fix" stores
 * cash-flow item references, "mapping" stores base-data mapping references plus their field
 * mapping rows, and "exp" stores only the two expressions. Export turns stored ids into number and
 * name by loading records, and import looks the records up again by number, so the number, not the
 * exported id, ties an element to the target data. Child names written by marshal and read by
 * unmarshal must stay in step.
 */
package kd.fi.ai.convert.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VchMainDataMapping;
import kd.fi.ai.VchSupDataMapping;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

/**
 *
 * 现金流量转换器
 *
 */
public class CashFlowConverter extends AbstractConverter {

    @Override
    public Object marshal(String field, Object source, MarshallingContext context) {
        // The inherited root is written to right after this call, so the base marshal must run
        // first.
        super.marshal(field, source, context);

        // A null setting yields an element with no children, which unmarshal turns back into an
        // empty VchTplCashflow.
        if (source == null) {
            return root;
        }

        VchTplCashflow cashflow = (VchTplCashflow) source;

        // A setting without a source type is exported the same empty way, and nothing else is
        // written for it.
        if (StringUtils.isEmpty(cashflow.getSourcetype())) {
            return root;
        }

        // These six children are written for every type, and unmarshal reads them back before it
        // branches on type.
        addChild(root, "type", cashflow.getSourcetype());
        addChild(root, "cashFName", cashflow.getCashFName());
        addChild(root, "description", cashflow.getDescription());
        addChild(root, "sourceField", cashflow.getSourcefield());

        addChild(root, "description_sup", cashflow.getSupdescription());
        addChild(root, "cashFName_sup", cashflow.getSupCashName());


        // Type names are compared case-insensitively, so "FIX" and "fix" take the same branch; a
        // type that matches none of the three leaves only the common children.
        if ("fix".equalsIgnoreCase(cashflow.getSourcetype())) {
            // An id of 0 means no item is set, so no lookup is made and the masterid, number and
            // name children are left out.
            if (cashflow.getConstid() != 0) {
                // Loads the cash-flow item by its id; if no record is found the children are
                // skipped, and import then has no number to resolve.
                DynamicObject account = BusinessDataServiceHelper.loadSingle(cashflow.getConstid(), "gl_cashflowitem", "id,number,name,masterid");
                if (account != null) {
                    addChild(root, "masterid", account.getString("masterid"));
                    addChild(root, "number", account.getString("number"));
                    addChild(root, "name", account.getString("name"));

                }
            }
            // The supplementary item follows the same steps but writes its children with the _sup
            // suffix.
            if (cashflow.getSuppcfid() != 0) {
                DynamicObject account = BusinessDataServiceHelper.loadSingle(cashflow.getSuppcfid(), "gl_cashflowitem", "id,number,name,masterid");
                if (account != null) {
                    addChild(root, "masterid_sup", account.getString("masterid"));
                    addChild(root, "number_sup", account.getString("number"));
                    addChild(root, "name_sup", account.getString("name"));
                }
            }
        } else if ("mapping".equalsIgnoreCase(cashflow.getSourcetype())) {
            if (cashflow.getFieldmappingid() != 0) {
                DynamicObject mapping = BusinessDataServiceHelper.loadSingle(cashflow.getFieldmappingid(), "ai_basedatamapping", "id,number,name");
                if (mapping != null) {
                    // Here masterid carries the mapping id itself as text, e.g. an id of 1234
                    // becomes "1234"; import does not read it and resolves the mapping by number
                    // instead.
                    addChild(root, "masterid", cashflow.getFieldmappingid() + "");
                    addChild(root, "number", mapping.getString("number"));
                    addChild(root, "name", mapping.getString("name"));
                    addChild(root, "field", cashflow.getSourcefield());
                    // The expression and the field mapping rows are written only when the mapping
                    // record is found.
                    addChild(root, "exp", cashflow.getExp());

                    // Rows are nested under one vchMainDataMappings child, and each row is tagged
                    // with this mapping number.
                    marshalMainBaseMappings(cashflow.getVchMainDataMapping(), mapping.getString("number"));
                }
            }
            if (cashflow.getSupmappingid() != 0) {
                DynamicObject mapping = BusinessDataServiceHelper.loadSingle(cashflow.getSupmappingid(), "ai_basedatamapping", "id,number,name");
                if (mapping != null) {
                    addChild(root, "masterid_sup", cashflow.getSupmappingid() + "");
                    addChild(root, "number_sup", mapping.getString("number"));
                    addChild(root, "name_sup", mapping.getString("name"));
                    addChild(root, "exp_sup", cashflow.getSupexp());

                    // Supplementary rows go under vchSupDataMappings with sup-prefixed child
                    // names, so they stay apart from the main rows on the same root.
                    marshalSupBaseMappings(cashflow.getVchSupDataMapping(), mapping.getString("number"));
                }
            }

        } else if ("exp".equalsIgnoreCase(cashflow.getSourcetype())) {
            // The expression type needs no lookup, so both expressions are written as they are.
            addChild(root, "exp", cashflow.getExp());
            addChild(root, "exp_sup", cashflow.getSupexp());
        }


        return root;
    }


    /**
     * 输出主表基础资料映射
     * @param vchMainDataMapping
     * @param number
     */
    private void marshalMainBaseMappings(List<VchMainDataMapping> vchMainDataMapping, String number) {
        // The container is attached to root before it is filled, so an empty list still leaves an
        // empty vchMainDataMappings child; every row repeats the number passed in by the caller.
        Element mainElements = new org.jdom.Element("vchMainDataMappings");
        addChild(root, mainElements);
        for (VchMainDataMapping vchMainData : vchMainDataMapping) {
            Element mainElement = new org.jdom.Element("vchMainDataMapping");
            addChild(mainElement, "mainfactorkey", vchMainData.getFactorkey());
            addChild(mainElement, "mainfactorsource", vchMainData.getFactorsource());
            addChild(mainElement, "mainexpkey", vchMainData.getExpkey());
            addChild(mainElement, "mainexpdescentity", vchMainData.getExpdescentity());
            // On import this flag is true only when its text is exactly "1".
            addChild(mainElement, "isfield", vchMainData.isField());
            addChild(mainElement, "number", number);
            addChild(mainElements, mainElement);
        }
    }

    /**
     * Works like marshalMainBaseMappings for the supplementary list, with sup-prefixed child
     * names; the container is added even when the list is empty.
     */
    private void marshalSupBaseMappings(List<VchSupDataMapping> vchSupDataMapping, String number) {
        Element supElements = new org.jdom.Element("vchSupDataMappings");
        addChild(root, supElements);
        for (VchSupDataMapping vchsupData : vchSupDataMapping) {
            Element supElement = new org.jdom.Element("vchSupDataMapping");
            addChild(supElement, "supfactorkey", vchsupData.getFactorkey());
            addChild(supElement, "supfactorsource", vchsupData.getFactorsource());
            addChild(supElement, "supexpkey", vchsupData.getExpkey());
            addChild(supElement, "supexpdescentity", vchsupData.getExpdescentity());
            addChild(supElement, "isfield", vchsupData.isField());
            addChild(supElement, "number", number);
            addChild(supElements, supElement);
        }
    }


    @Override
    public Object unmarshal(Object source, UnmarshallingContext context) {

        // A fresh setting is returned for null or childless input, which matches what marshal
        // writes for a null setting or one with an empty type.
        VchTplCashflow cashflow = new VchTplCashflow();

        if (source == null) {
            return cashflow;
        }

        Element data = (Element) source;

        if (data.getChildren().size() == 0) {
            return cashflow;
        }

        // The type is stored before branching, so an unknown type still comes back with its common
        // fields set.
        String type = getElementText(data.getChild("type"));
        cashflow.setSourcetype(type);

        cashflow.setDescription(getElementText(data.getChild("description")));
        cashflow.setCashFName(getElementText(data.getChild("cashFName")));
        cashflow.setSourcefield(getElementText(data.getChild("sourceField")));

        cashflow.setSupdescription(getElementText(data.getChild("description_sup")));
        cashflow.setSupCashName(getElementText(data.getChild("cashFName_sup")));

        if ("fix".equalsIgnoreCase(type)) {

            // The exported id is not used; the item is found by number, and constid is then set
            // from that record's masterid, so it holds the target system's value.
            QFilter filter = new QFilter("number", "=", getElementText(data.getChild("number")));

            Map<Object, DynamicObject> account = BusinessDataServiceHelper.loadFromCache("gl_cashflowitem", "id,number,name,masterid",
                    new QFilter[]{filter});
            if (account != null && account.size() > 0) {

                // When several records share the number, the first value the returned map yields
                // is taken.
                DynamicObject acct = account.values().toArray(new DynamicObject[0])[0];
                cashflow.setConstid(acct.getLong("masterid"));

            }
            // The supplementary lookup runs even when the main one found nothing, so each side is
            // resolved on its own.
            QFilter filter_s = new QFilter("number", "=", getElementText(data.getChild("number_sup")));

            Map<Object, DynamicObject> account_s = BusinessDataServiceHelper.loadFromCache("gl_cashflowitem", "id,number,name,masterid",
                    new QFilter[]{filter_s});
            if (account_s != null && account_s.size() > 0) {

                DynamicObject acct = account_s.values().toArray(new DynamicObject[0])[0];
                cashflow.setSuppcfid(acct.getLong("masterid"));

            }
        } else if ("mapping".equalsIgnoreCase(type)) {
            // The mapping is looked up by number, and its id, not a masterid, goes into
            // fieldmappingid.
            QFilter filter = new QFilter("number", "=", getElementText(data.getChild("number")));
            Map<Object, DynamicObject> account = BusinessDataServiceHelper.loadFromCache("ai_basedatamapping", "id,number,name", new QFilter[]{filter});
            if (account != null && account.size() > 0) {

                DynamicObject acct = account.values().toArray(new DynamicObject[0])[0];
                cashflow.setFieldmappingid(acct.getLong("id"));

                // Field mapping rows are read only when the mapping itself is found and the
                // container child exists.
                Element vchMainDataMappings = data.getChild("vchMainDataMappings");
                if (null != vchMainDataMappings) {
                    unmarshalMainBaseMappings(cashflow, vchMainDataMappings, acct.getLong("id"));
                }
            }

            // The expression is read whether or not the mapping was found.
            cashflow.setExp(getElementText(data.getChild("exp")));


            QFilter filter_s = new QFilter("number", "=", getElementText(data.getChild("number_sup")));
            Map<Object, DynamicObject> account_s = BusinessDataServiceHelper.loadFromCache("ai_basedatamapping", "id,number,name", new QFilter[]{filter_s});
            if (account_s != null && account_s.size() > 0) {

                DynamicObject acct = account_s.values().toArray(new DynamicObject[0])[0];
                cashflow.setSupmappingid(acct.getLong("id"));

                Element vchSupDataMappings = data.getChild("vchSupDataMappings");
                if (null != vchSupDataMappings) {
                    unmarshalSupBaseMappings(cashflow, vchSupDataMappings, acct.getLong("id"));
                }
            }

            cashflow.setSupexp(getElementText(data.getChild("exp_sup")));


        } else if ("exp".equalsIgnoreCase(type)) {
            // Both expressions are copied straight from the element, with no lookup.
            cashflow.setExp(getElementText(data.getChild("exp")));
            cashflow.setSupexp(getElementText(data.getChild("exp_sup")));
        }


        return cashflow;
    }


    private void unmarshalMainBaseMappings(VchTplCashflow cashflow, Element vchMainDatas, long mappingId) {

        // An empty container adds nothing; otherwise each child becomes one row appended to the
        // setting's main list, in document order.
        List<Element> nodes = vchMainDatas.getChildren();
        if (null == nodes || nodes.isEmpty()) {
            return;
        }

        for (Element node : nodes) {
            VchMainDataMapping mainMapping = new VchMainDataMapping();
            mainMapping.setFactorkey(node.getChildText("mainfactorkey"));
            mainMapping.setFactorsource(node.getChildText("mainfactorsource"));
            mainMapping.setExpkey(node.getChildText("mainexpkey"));
            mainMapping.setExpdescentity(node.getChildText("mainexpdescentity"));

            // Only the exact text "1" sets the flag; "true", a missing child or any other text
            // gives false.
            boolean isfield = "1".equals(node.getChildText("isfield"));
            mainMapping.setField(isfield);

            cashflow.getVchMainDataMapping().add(mainMapping);
        }
    }

    private void unmarshalSupBaseMappings(VchTplCashflow cashflow, Element vchSupDatas, long mappingId) {

        // Same handling as the main rows, but rows are appended to the supplementary list and read
        // from sup-prefixed children.
        List<Element> nodes = vchSupDatas.getChildren();
        if (null == nodes || nodes.isEmpty()) {
            return;
        }

        for (Element node : nodes) {
            VchSupDataMapping supMapping = new VchSupDataMapping();
            supMapping.setFactorkey(node.getChildText("supfactorkey"));
            supMapping.setFactorsource(node.getChildText("supfactorsource"));
            supMapping.setExpkey(node.getChildText("supexpkey"));
            supMapping.setExpdescentity(node.getChildText("supexpdescentity"));

            boolean isfield = "1".equals(node.getChildText("isfield"));
            supMapping.setField(isfield);

            cashflow.getVchSupDataMapping().add(supMapping);
        }
    }


    @Override
    public String getType() {
        return "cashflow";
    }
}
