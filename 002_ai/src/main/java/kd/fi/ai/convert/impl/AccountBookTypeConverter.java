/*
 * Turns an account book type id into an element holding type, id, number and name, and turns such
 * an element back into a long id. On the way back it looks up the number in the cached entity
 * named by the element's "type" child. getType supplies both the entity loaded on marshal and the
 * type written out.
 */
package kd.fi.ai.convert.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

public class AccountBookTypeConverter extends AbstractConverter {

	@Override
	public Object marshal(String field, Object source, MarshallingContext context) {
		super.marshal(field, source, context);
		if (source == null) {
			return root;
		}
		String id = String.valueOf(source);
		DynamicObject bookType = null;
		// Any exception from the load returns root with no children added.
		try {
			bookType = BusinessDataServiceHelper.loadSingle(id, getType(), "id,number,name");
		} catch (Throwable e) {
			return root;
		}
		addChild(root, "type", getType());
		addChild(root, "id", id);
		addChild(root, "number", bookType.getString("number"));
		addChild(root, "name", bookType.getString("name"));
		return root;
	}

	@Override
	public Object unmarshal(Object source, UnmarshallingContext context) {
		Element element = (Element) source;
		String type = element.getChildText("type");
		String id = element.getChildText("id");
		String number = element.getChildText("number");
		element.getChildText("name");
		QFilter idFilter = new QFilter("id", "=", id);
		QFilter numberFilter = new QFilter("number", "=", number);
		idFilter.or(numberFilter);
		DynamicObject data = null;
		try {
			// Only the number filter is passed. A failed lookup or no match gives 0L instead of an
			// exception.
			data = BusinessDataServiceHelper.loadSingleFromCache(type, "id", new QFilter[] { numberFilter });
		} catch (Throwable e) {
			return 0L;
		}
		return data == null ? 0L : data.getLong("id");
	}

	@Override
	public String getType() {
		return "bd_accountbookstype";
	}
}
