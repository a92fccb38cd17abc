/*
 * Converts a base-data DynamicObject into XML that holds its entity name, primary key, number and
 * name. In the other direction it turns such XML back into just the primary key by querying that
 * entity for id. Unmarshalling returns null when the type is empty, when both id and number are
 * empty, or when no row matches.
 */
package kd.fi.ai.convert.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

/**
 * 模板或者条件中基础数据或者基础资料物理模型类型的转换
 */
public class BaseDataConverter extends AbstractConverter {

	@Override
	public Object marshal(String field, Object source, MarshallingContext context) {
		super.marshal(field,  source, context);
		if(source==null) {
			return root;
		}
		
		// The object must have number and name properties. The primary key is written with
		// toString.
		DynamicObject baseDataInfo = (DynamicObject) source;
		IDataEntityType entityType = baseDataInfo.getDataEntityType();
		addChild(root, "type", entityType.getName());
		addChild(root, "id", baseDataInfo.getPkValue().toString());
		addChild(root, "number", baseDataInfo.getString("number"));
		addChild(root, "name", baseDataInfo.getString("name"));
		
		return root;
	}

	/**
	 * Returns the primary key value only, not a loaded object.
	 */
	@Override
	public Object unmarshal(Object source, UnmarshallingContext context) {
		
		Element ele = (Element) source;
		String entity = getElementTextByName(ele, "type");
		String id = getElementTextByName(ele, "id");  
		String number = getElementTextByName(ele, "number");

		getElementTextByName(ele, "name");
		Object pk = null;

		if (StringUtils.isEmpty(entity))
			return null;

		QFilter idFilter = null;
		// bos_entityobject ids are compared as strings. For any other entity the id must parse as
		// a long, or NumberFormatException is thrown.
		if (StringUtils.isNotEmpty(id))
			if("bos_entityobject".equals(entity)){
				idFilter = new QFilter("id", QCP.equals, id);
			}else {
				idFilter = new QFilter("id", QCP.equals, Long.parseLong(id));
			}

		QFilter numberFilter = null;
		if (StringUtils.isNotEmpty(number))
			numberFilter = new QFilter("number", QCP.equals, number);

		// Matches by id OR number, so a record whose id changed is still found by number. With
		// both present, the row matching the stored id is preferred.
		QFilter filter = idFilter == null ? numberFilter : idFilter.or(numberFilter);
		if (filter == null)
			return null;

		// The short random suffix gives each query's DataSet a distinct name. try-with-resources
		// closes the DataSet even when the loop breaks early.
		try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName() + Uuid8.generateShortUuid(), entity,
				"id", new QFilter[] { filter }, null);) {
			Row row = null;
			while (ds.hasNext()) {
				row = ds.next();
				// With no exact id hit, the first row returned becomes the result. For example, if
				// the stored id is gone but the number still matches, the number match is used.
				if (pk == null)
					pk = row.get("id");
				if (id != null && id.equals(String.valueOf(row.get("id")))) {
					pk = row.get("id");
					break;
				}
			}
		}

		return pk;
	}

	@Override
	public String getType() {
		return "basedata";
	}

}
