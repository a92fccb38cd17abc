// Stand-in for the platform class kd.bos.mvc.list.ListDataProvider: reads a page of a list's rows through the ORM: the entity's id and list fields under the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
	private String entityId;
	private List<ListField> listFields = new ArrayList<>();
	private List<QFilter> qFilters = new ArrayList<>();

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public List<ListField> getListFields() {
		return listFields;
	}

	public void setListFields(List<ListField> listFields) {
		this.listFields = listFields;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	/** The rows start .. start+limit-1, each with the list fields and its primary key "id" (getPkValue). */
	public DynamicObjectCollection getData(int start, int limit) {
		Set<String> select = new LinkedHashSet<>();
		select.add("id");
		for (ListField field : listFields)
			select.add(field.getFieldName());
		DynamicObjectCollection rows = QueryServiceHelper.query(entityId, String.join(",", select),
				qFilters.toArray(new QFilter[0]), "id");
		IDataEntityProperty id = rows.getDynamicObjectType().getProperties().get("id");
		if (id instanceof DynamicSimpleProperty)
			((DynamicSimpleProperty) id).setPrimaryKey(true);
		DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
		for (int i = start; i < rows.size() && i < start + limit; i++)
			page.add(rows.get(i));
		return page;
	}
}
