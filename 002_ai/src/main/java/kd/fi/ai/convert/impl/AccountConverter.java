/*
 * Converts a voucher template's account setting (VchTplAccts) to and from an XML element,
 * branching on the source type: fix, mapping, exp or conditionexp. Marshalling writes account
 * numbers and names alongside, or in place of, ids. Unmarshalling turns those numbers back into
 * ids by querying bd_accountview or ai_accountmaptype, limited to the current org's base-data
 * scope and, for accounts, to the template's account table. Both directions finish with the factor
 * list kept under a factors child. Unmarshalling needs a VCHTemplate stored under "vchTemplate" in
 * the context for the fix and conditionexp cases.
 */
package kd.fi.ai.convert.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplAcccounts;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;
import kd.fi.ai.util.DapFileUtil;

import org.jdom.Element;

/**
 * 会计科目转化器
 * 根据 sourcetype 判断是哪类场景
 */
public class AccountConverter extends AbstractConverter{
    /**
     * Adds to the inherited root element in a fixed order: type first, then the children for that
     * source type, then factors. A null source or an empty source type returns root with nothing
     * added here.
     */
    @Override
    public Object marshal(String field, Object source, MarshallingContext context) {
        super.marshal(field, source, context);
        if(source == null) {
            return root;
        }
        VchTplAccts accts = (VchTplAccts)source;
        // 未设置来源类型时不输出内容
        if(StringUtils.isEmpty(accts.getSourcetype())){
            return root;
        }
        // Collects mapping id to mapping number for the mapping case, and is passed on to
        // marshalAcctFactor.
        Map<String, String> mapNumMap = new HashMap<>();
        addChild(root, "type", accts.getSourcetype());
        // Source types match case-insensitively. An unrecognised type still writes type and
        // factors, but no account data.
        if ("fix".equalsIgnoreCase(accts.getSourcetype())){
            // 固定科目
            DynamicObject account = BusinessDataServiceHelper.loadSingle(accts.getConstid(), "bd_accountview", "id,number,name,masterid");
            // If the fixed account id no longer loads, only the type node is written, so unmarshal
            // finds no number and adds no account.
            if(account != null) {
                addChild(root, "masterid", account.getString("masterid"));
                addChild(root, "number", account.getString("number"));
                addChild(root, "name", account.getString("name"));
            }
        } else if ("mapping".equalsIgnoreCase(accts.getSourcetype())){
            // 科目映射
            DynamicObject mapping = BusinessDataServiceHelper.loadSingle(accts.getMappingid(), "ai_accountmaptype", "id,number,name");
            if(mapping != null) {
                addChild(root, "id", accts.getMappingid() + "");
                addChild(root, "number", mapping.getString("number"));
                addChild(root, "name", mapping.getString("name"));
                mapNumMap.put(accts.getMappingid() + "", mapping.getString("number"));
            }
        } else if ("exp".equalsIgnoreCase(accts.getSourcetype())){
            // 科目表达式
            addChild(root, "name", accts.getAcctName());
            addChild(root, "exp", accts.getExp());
        } else if ("conditionexp".equalsIgnoreCase(accts.getSourcetype())){
            // 科目条件
            addChild(root, "name", accts.getAcctName());
            VchTplAcccounts vchTplAcccounts = accts.getVchTplAcccounts();
            if(vchTplAcccounts != null) {
                List<VchTplAccount> items = vchTplAcccounts.getItems();
                // An empty item list writes no accounts node, and unmarshal then returns early
                // without reading factors.
                if(items.size() > 0) {
                    marshalVchTplAccount(items);
                }
            }
        }
        List<VchTplAcctFactorMap> factors = accts.getFactorMaps();
        if(factors.size() > 0) {
            marshalAcctFactor(factors, mapNumMap);
        }
        return root;
    }

    /**
     * Writes one account element per item, in list order, under a single accounts node. filterSet
     * is stored as JSON text so that unmarshal can rebuild it as a VchTplExpression.
     */
    private void marshalVchTplAccount(List<VchTplAccount> items) {
        Element accountNodes = new Element("accounts");
        addChild(root, accountNodes);
        for (VchTplAccount item : items) {
            Element accountNode = new Element("account");
            addChild(accountNode, "id", item.getAccountid()+"");
            addChild(accountNode, "number", item.getAccountNumber());
            addChild(accountNode, "name", item.getAccountNumber());
            addChild(accountNode, "filterSet", SerializationUtils.toJsonString(item.getFilterSet()));
            addChild(accountNodes, accountNode);
        }
    }

    /**
     * 序列化核算要素与科目映射
     */
    private void marshalAcctFactor(List<VchTplAcctFactorMap> factors, Map<String, String> mapNumMap) {
        // The mapping is written in its string form under number, which unmarshalAcctFactor parses
        // back with Long.valueOf.
        Element factorNodes = new Element("factors");
        addChild(root, factorNodes);
        for (VchTplAcctFactorMap item : factors) {
            Element factorNode = new Element("factor");
            addChild(factorNode, "factor", item.getFactor());
            addChild(factorNode, "expdescentity", item.getExpdescentity());
            addChild(factorNode, "expvalentity", item.getExpvalentity());
            addChild(factorNode, "sourceFieldKey", item.getSourceFieldKey());
            addChild(factorNode, "number", item.getMapping()+"");
            addChild(factorNodes, factorNode);
        }
    }

    /**
     * Always returns a new VchTplAccts. It is left empty, with no source type, when the source is
     * null or has no child elements.
     */
    @Override
    public Object unmarshal(Object source, UnmarshallingContext context) {
        VchTplAccts accts = new VchTplAccts();
        if(source == null) {
            return accts;
        }
        Element data = (Element)source;
        if(data.getChildren().size() == 0) {
            return accts;
        }
        String type = getElementText(data.getChild("type"));
        accts.setSourcetype(type);
        // Only the fix and conditionexp branches read this, to get the account table id. A missing
        // entry makes those branches fail when they build the table filter.
        VCHTemplate vchTemplate = (VCHTemplate)context.get("vchTemplate");
        Map<String, Long> mapNumMap = new HashMap<>();
        // The account is found by number within the template's account table and the org's
        // base-data scope. The exported masterid is not read back.
        if("fix".equalsIgnoreCase(type)) {
            // 过滤科目表
            QFilter tableFilter = new QFilter("accounttable", QCP.equals, vchTemplate.getAcctTableId());
            // 过滤科目编码
            QFilter filter = new QFilter("number", QCP.equals, getElementText(data.getChild("number")));
            // 过滤基础数据
            QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", DapFileUtil.getOrgId());
            Map<Object, DynamicObject> account = BusinessDataServiceHelper.loadFromCache("bd_accountview", "id,number,name,masterid", new QFilter[]{tableFilter, filter, acctFilter});
            if(account != null && account.size() > 0) {
                // If several rows match, the first value in the map's iteration order is used.
                DynamicObject acct = account.values().toArray(new DynamicObject[0])[0];
                VchTplAccount vchTplAccount = new VchTplAccount();
                vchTplAccount.setAccountid(acct.getLong("id"));
                vchTplAccount.setAccountNumber(acct.getString("number"));
                vchTplAccount.setAcctName(acct.getString("name"));
                accts.getVchTplAcccounts().getItems().add(vchTplAccount);
                accts.setAcctName(acct.getString("name"));
                // A fixed account comes back as a one-item condition list with no filter set.
                // Marshalling type fix and then unmarshalling it therefore gives source type
                // conditionexp.
                accts.setSourcetype("conditionexp");
            }
        } else if("mapping".equalsIgnoreCase(type)) {
            QFilter filter = new QFilter("number", QCP.equals, getElementText(data.getChild("number")));
            QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("ai_accountmaptype", DapFileUtil.getOrgId());
            Map<Object, DynamicObject> account = BusinessDataServiceHelper.loadFromCache("ai_accountmaptype", "id,number,name", new QFilter[]{filter, acctFilter});
            if(account != null && account.size() > 0) {
                DynamicObject acct = account.values().toArray(new DynamicObject[0])[0];
                accts.setMappingid(acct.getLong("id"));
                accts.setAcctName(acct.getString("name"));
                mapNumMap.put(acct.getString("number"), acct.getLong("id"));
            }
        } else if("exp".equalsIgnoreCase(type)) {
            accts.setExp(getElementText(data.getChild("exp")));
            accts.setAcctName(getElementText(data.getChild("name")));
        } else if ("conditionexp".equalsIgnoreCase(accts.getSourcetype())){
            // 科目条件
            Element accounts = data.getChild("accounts");
            // With no accounts node the method returns here, so any factors element is not read.
            if(accounts == null) {
                return accts;
            }
            List<Element> nodes = accounts.getChildren();
            // numbers keeps the XML order, duplicates included. map keeps one filterSet per
            // number, the last one seen, so duplicate numbers become repeated items that share
            // that filterSet.
            Map<String, String> map = new HashMap<>(nodes.size());
            List<String> numbers = new ArrayList<>(nodes.size());
            for(Element node : nodes) {
                numbers.add(node.getChildText("number"));
                map.put(node.getChildText("number"), node.getChildText("filterSet"));
            }
            QFilter tableFilter = new QFilter("accounttable", QCP.equals, vchTemplate.getAcctTableId());
            QFilter filter = new QFilter("number", QCP.in, numbers);
            // 过滤基础数据
            QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", DapFileUtil.getOrgId());
            // A single query with an in filter covers every number. Numbers not found in the table
            // or the org scope are dropped without notice in the loop below.
            Map<Object, DynamicObject> dyns = BusinessDataServiceHelper.loadFromCache("bd_accountview", new QFilter[]{tableFilter, filter, acctFilter});
            if(dyns != null && !dyns.isEmpty()) {
                Map<String, Long> numberIdMap = new HashMap<>(dyns.size());
                Map<String, String> numberNameMap = new HashMap<>(dyns.size());
                for (Map.Entry<Object, DynamicObject> entry : dyns.entrySet()) {
                    DynamicObject dyn = entry.getValue();
                    numberIdMap.put(dyn.getString("number"), dyn.getLong("id"));
                    numberNameMap.put(dyn.getString("number"), dyn.getString("name"));
                }

                StringBuilder sb = new StringBuilder();
                // Items are added in XML order, not in the order the query returned them.
                for(String number : numbers) {
                    if(numberIdMap.containsKey(number)) {
                        VchTplAccount vchTplAccount = new VchTplAccount();
                        vchTplAccount.setAccountid(numberIdMap.get(number));
                        vchTplAccount.setAccountNumber(number);
                        vchTplAccount.setAcctName(numberNameMap.get(number));
                        // 反序列化条件表达式
                        vchTplAccount.setFilterSet(SerializationUtils.fromJsonString(map.get(number), VchTplExpression.class));
                        sb.append(numberNameMap.get(number)).append('/');
                        accts.getVchTplAcccounts().getItems().add(vchTplAccount);
                    }
                }
                // Names are joined with '/' and the trailing slash is cut off. For example,
                // accounts named Cash and Bank build "Cash/Bank/", which becomes "Cash/Bank".
                if(sb.length() > 0) {
                    accts.setAcctName(sb.substring(0, sb.length() - 1));
                }
            }
        }
        Element factors = data.getChild("factors");
        if(factors != null) {
            unmarshalAcctFactor(accts, factors.getChildren(), mapNumMap);
        }
        return accts;
    }

    /**
     * Appends one VchTplAcctFactorMap per factor element, in order, to the existing list. An empty
     * number leaves the mapping unset, and a non-numeric number throws NumberFormatException.
     */
    private void unmarshalAcctFactor(VchTplAccts accts, List<Element> nodes, Map<String, Long> mapNumMap) {
        if(nodes == null || nodes.size() == 0) {
            return ;
        }
        for(Element node : nodes) {
            VchTplAcctFactorMap vchTpAsst = new VchTplAcctFactorMap();
            vchTpAsst.setExpdescentity(node.getChildText("expdescentity"));
            vchTpAsst.setExpvalentity(node.getChildText("expvalentity"));
            vchTpAsst.setFactor(node.getChildText("factor"));
            vchTpAsst.setSourceFieldKey(node.getChildText("sourceFieldKey"));
            if(StringUtils.isNotEmpty(node.getChildText("number"))) {
                vchTpAsst.setMapping(Long.valueOf(node.getChildText("number")));
            }
            accts.getFactorMaps().add(vchTpAsst);
        }
    }

    @Override
    public String getType() {
        return "bd_accountview";
    }
}
