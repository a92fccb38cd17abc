/*
 * Converts a voucher template record between its stored DynamicObject form and an XML element
 * tree, in both directions. Marshalling first writes the head fields (text, single base data, the
 * multi-select book types, combos) under the root element, then parses the stored JSON and its
 * localized JSON into a VCHTemplate. It hands that template to the converters registered as
 * "tpl_head" and "tpl_group", whose elements go under a "template" child. Unmarshalling reverses
 * the path: it fills a fresh DynamicObject's head, rebuilds the VCHTemplate from the "template"
 * children, copies in the book type ids and the event class id, and serializes the template back
 * to JSON. The event class id travels through the UnmarshallingContext, so the head must be
 * unmarshalled before the template body.
 */
package kd.fi.ai.convert.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

public class VchTemplateConverter extends AbstractConverter {

	private final static Log log = LogFactory.getLog("kd.fi.ai.convert.impl.VchTemplateConverter");

	private final static String Key_FXml = "fxml";

	private final static String Key_FXmlLang = "fxmllang";

	private final static String TPL_HEAD = "tpl_head";

	private final static String TPL_GROUP = "tpl_group";

	/**
	 * Each name is both the DynamicObject property and the XML child element name. The same arrays
	 * drive marshal and unmarshal, so both directions stay aligned by name.
	 */
	private final static String[] NORMAL_TEXT = { "id", "number", "name" };

	private final static String[] NORMAL_COMBO = { "buildvchgen", "oper", "unoper" };

	private final static String[] NORMAL_BASEDATA = { "createorg", "fsourcebill", "eventclass" };

	@Override
	public String getType() {
		return "ai_vchtemplate";
	}

	@Override
	public Object marshal(String field, Object source, MarshallingContext context) {
		// Passes getType() rather than the given field, and every later step here fills the
		// inherited root, so this call must come first.
		super.marshal(getType(), source, context);
		DynamicObject templateInfo = (DynamicObject) source;
		marshalHead(root, templateInfo, context);
		String toJson = templateInfo.getString(Key_FXml);
		// The localized JSON is passed along with the main JSON so that deserializeFromString can
		// rebuild language-dependent texts.
		ILocaleValue<String> langJsons = (ILocaleValue<String>) templateInfo.get(Key_FXmlLang);
		VCHTemplate vchTemplate = null;
		try {
			vchTemplate = VCHTemplate.deserializeFromString(toJson, langJsons);
			Element tempEle = new Element("template");
			// Both the head and group converters receive the whole VCHTemplate and pick out their
			// own parts. Their elements are nested under "template", which is where unmarshal
			// looks for them.
			addChild(tempEle, (Element) context.marshall(TPL_HEAD, TPL_HEAD, vchTemplate));
			addChild(tempEle, (Element) context.marshall(TPL_GROUP, TPL_GROUP, vchTemplate));
			addChild(root, tempEle);
		} catch (Throwable e) {
			throw e;
		}
		return root;
	}

	@Override
	public Object unmarshal(Object source, UnmarshallingContext context) {
		MainEntityType vchTemplateConfigsType = EntityMetadataCache
				.getDataEntityType(getType());
		// Starts from an empty record of the ai_vchtemplate entity type. Every value is set below,
		// and none is carried over from an existing record.
		DynamicObject vchTemplate =  new DynamicObject(vchTemplateConfigsType);
		Element data = (Element) source;
		List<Element> children = data.getChildren();
		unmarshalHead(children, vchTemplate, context);
		Element tempEle = getElementByName(children, "template");
		List<Element> temps = tempEle.getChildren();
		Element tempHead = getElementByName(temps, TPL_HEAD);
		VCHTemplate vchTemp = (VCHTemplate) context.unmarshall(TPL_HEAD, tempHead);
		// This collection has already been filled by unmarshalHead through
		// unmarshalNormalMultiBaseData, so it reflects the parsed XML. For example, rows with
		// fbasedataid 10 and 20 give the template the ids [10, 20].
		DynamicObjectCollection booktypes = vchTemplate.getDynamicObjectCollection("booktype");
		if (booktypes != null && !booktypes.isEmpty()) {
			List<Long> booktypeids = new ArrayList<Long>(booktypes.size());
			for (DynamicObject dyn : booktypes) {
				booktypeids.add(dyn.getLong("fbasedataid"));
			}
			vchTemp.setBookTypeIds(booktypeids);
		}
		List<VchTplBizGroup> bizGroups = (List<VchTplBizGroup>) context.unmarshall(TPL_GROUP,
				getElementByName(temps, TPL_GROUP));
		vchTemp.setBizGroups(bizGroups);

		// The value was put into the context by unmarshalNormalBaseData. It is converted through
		// toString and parseLong, so the base data converter's result must print as a plain
		// number.
		if (context.get("eventclass") != null) {
			vchTemp.setEventClassId(Long.parseLong(context.get("eventclass").toString()));
		}
		// Only the "json" entry of the returned map is written into fxml.
		Map<String, String> jsonDatas = vchTemp.serializeToString();
		vchTemplate.set(Key_FXml, jsonDatas.get("json"));
		vchTemplate.set("faccttableid", vchTemp.getAcctTableId());
		// The creator is the user of the current request, whose id string must parse as a long.
		vchTemplate.set("creator", Long.parseLong(RequestContext.get().getUserId()));
		vchTemplate.set("createtime", new Date());
		// Every imported template is stored with enable set to 1 and status "C", whatever the
		// source record held.
		vchTemplate.set("enable", 1);
		vchTemplate.set("status", "C");
		return vchTemplate;
	}

	/**
	 * unmarshal 头
	 * 
	 * @param children
	 * @param vchTemplate
	 */
	private void unmarshalHead(List<Element> children, DynamicObject vchTemplate, UnmarshallingContext context) {
		// This order matters: unmarshalNormalBaseData puts the event class into the context, and
		// unmarshal reads it later.
		unmarshalNormalString(children, vchTemplate);
		unmarshalNormalBaseData(children, vchTemplate, context);
		unmarshalNormalMultiBaseData(children, vchTemplate, context);
		unmarshalCombo(children, vchTemplate, context);
	}

	/**
	 * marshal头
	 * 
	 * @param root
	 * @param templateInfo
	 */
	private void marshalHead(Element root, DynamicObject templateInfo, MarshallingContext context) {
		marshalNormalString(root, templateInfo);
		marshalNormalBaseData(root, templateInfo, context);
		marshalNormalMultiBaseData(root, templateInfo, context);
		marshalCombo(root, templateInfo, context);
	}

	/**
	 * marshal 文本属性
	 * 
	 * @param root
	 * @param templateInfo
	 */
	private void marshalNormalString(Element root, DynamicObject templateInfo) {
		for (String field : NORMAL_TEXT) {
			addChild(root, field, templateInfo.getString(field));
		}
	}

	/**
	 * unmarshal 文本属性
	 * 
	 * @param children
	 * @param vchTemplate
	 */
	private void unmarshalNormalString(List<Element> children, DynamicObject vchTemplate) {
		for (String field : NORMAL_TEXT) {
			vchTemplate.set(field, getElementTextByName(children, field));
		}
	}

	/**
	 * marshal 基础资料基本属性
	 * 
	 * @param root
	 * @param templateInfo
	 * @param context
	 */
	private void marshalNormalBaseData(Element root, DynamicObject templateInfo, MarshallingContext context) {
		for (String field : NORMAL_BASEDATA) {
			// Each base data field is written by the "basedata" converter, with the field name as
			// its element name.
			Element ele = (Element) context.marshall(field, "basedata", templateInfo.getDynamicObject(field));
			addChild(root, ele);
		}
	}

	/**
	 * marshal 多选基础资料
	 * 
	 * @param root
	 * @param templateInfo
	 * @param context
	 */
	private void marshalNormalMultiBaseData(Element root, DynamicObject templateInfo, MarshallingContext context) {
		// Book types are a multi-select collection, so they go through the "multibasedata"
		// converter rather than "basedata".
		Element ele = (Element) context.marshall("booktype", "multibasedata",
				templateInfo.getDynamicObjectCollection("booktype"));
		addChild(root, ele);
	}

	/**
	 * unmarshal 基础资料基本属性
	 * 
	 * @param children
	 * @param vchTemplate
	 * @param context
	 */
	private void unmarshalNormalBaseData(List<Element> children, DynamicObject vchTemplate,
			UnmarshallingContext context) {
		for (String field : NORMAL_BASEDATA) {
			// For "eventclass" the element is unmarshalled a second time, and that result is
			// stored in the context under the same key for unmarshal to read.
			vchTemplate.set(field, context.unmarshall("basedata", getElementByName(children, field)));
			if ("eventclass".equals(field)) {
				context.put(field, context.unmarshall("basedata", getElementByName(children, field)));
			}
		}
	}

	/**
	 * unmarshal多选基础资料
	 * 
	 * @param children
	 * @param vchTemplate
	 * @param context
	 */
	private void unmarshalNormalMultiBaseData(List<Element> children, DynamicObject vchTemplate,
			UnmarshallingContext context) {
		// The rows are appended to the collection the new record already holds.
		DynamicObjectCollection coll = vchTemplate.getDynamicObjectCollection("booktype");
		List<Long> bookids = (List<Long>) context.unmarshall("multibasedata", getElementByName(children, "booktype"));
		// There are three cases. With both ids and the collection present, one row is added per
		// id. With no collection, the case is only logged. With null ids and a collection present,
		// the collection is left empty.
		if (bookids != null && coll != null) {
			for (Long id : bookids) {
				DynamicObject mulBaseRow = new DynamicObject(coll.getDynamicObjectType());
				mulBaseRow.set("fbasedataid", id);
				coll.add(mulBaseRow);
			}
			vchTemplate.set("booktype", coll);
		} else if (coll == null) {
			log.info("--DAP--booktype is null。  number:" + vchTemplate.getString("number"));
		}
	}

	/**
	 * marshal 下拉列表属性
	 * 
	 * @param root
	 * @param templateInfo
	 * @param context
	 */
	private void marshalCombo(Element root, DynamicObject templateInfo, MarshallingContext context) {
		for (String field : NORMAL_COMBO) {
			// Combo values are read as strings and passed through the "combo" converter, keyed by
			// field name.
			addChild(root, (Element) context.marshall(field, "combo", templateInfo.getString(field)));
		}
	}

	/**
	 * unmarshal 下拉列表属性
	 * 
	 * @param children
	 * @param vchTemplate
	 * @param context
	 */
	private void unmarshalCombo(List<Element> children, DynamicObject vchTemplate, UnmarshallingContext context) {
		for (String field : NORMAL_COMBO) {
			vchTemplate.set(field, context.unmarshall("combo", getElementByName(children, field)));
		}
	}
}
