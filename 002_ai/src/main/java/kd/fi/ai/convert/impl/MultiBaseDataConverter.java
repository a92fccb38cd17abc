/*
 * Converts a collection of multi-selected base data entries to XML and back. Marshal writes one
 * child element under root for each entry's fbasedataid record, holding its masterid, number and
 * name. Unmarshal reads only children named bd_accountbookstype. It queries that entity for
 * records whose id or number matches, and returns the matching ids.
 */
package kd.fi.ai.convert.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

/**
 * 多基础资料转换器
 */
public class MultiBaseDataConverter extends AbstractConverter {

	@Override
	public Object marshal(String field, Object source, MarshallingContext context) {
		super.marshal(field, source, context);
		if (source == null) {
			return root;
		}
		DynamicObjectCollection baseDataInfos = (DynamicObjectCollection) source;
		if (baseDataInfos.isEmpty())
			return root;

		// Every child element gets the tag of the first entry's entity type, whatever the later
		// entries' types are.
		String name = baseDataInfos.get(0).getDynamicObject("fbasedataid").getDataEntityType().getName();

		for (DynamicObject baseDataInfo : baseDataInfos) {
			DynamicObject dyn = baseDataInfo.getDynamicObject("fbasedataid");
			Element element = new Element(name);
			// The "id" element carries the record's masterid, not its own id.
			addChild(element, "id", dyn.getString("masterid"));
			addChild(element, "number", dyn.getString("number"));
			addChild(element, "name", dyn.getString("name"));
			addChild(root, element);
		}
		return root;
	}

	@Override
	public Object unmarshal(Object source, UnmarshallingContext context) {
		Element ele = (Element) source;
		List<Element> elements = ele.getChildren("bd_accountbookstype");
		if (elements == null || elements.isEmpty())
			return null;
		List<Long> ids = new ArrayList<>(elements.size());
		List<String> numbers = new ArrayList<>(elements.size());
		QFilter idFilter = null, numberFilter = null;
		String entity = "bd_accountbookstype";
		for (Element element : elements) {
			// The id text must be a valid long; a missing or non-numeric id makes parseLong throw
			// NumberFormatException.
			ids.add(Long.parseLong(element.getChildText("id")));
			numbers.add(element.getChildText("number"));
		}
		if (!ids.isEmpty()) {
			idFilter = new QFilter("id", "in", ids);
		}
		if (!numbers.isEmpty()) {
			numberFilter = new QFilter("number", "in", numbers);
		}
		QFilter filter = null;
		if (idFilter == null) {
			filter = numberFilter;
		} else {
			// A record matches if its id is in the list or its number is, so a renumbered record
			// can still be found by id and a record with a new id by number.
			filter = idFilter.or(numberFilter);
		}
		if (filter == null) {
			return null;
		}
		List<Long> booktypeids = new ArrayList<>(16);
		// A short uuid is added to the class name to give each query a distinct name;
		// try-with-resources closes the DataSet.
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + Uuid8.generateShortUuid(),
				entity, "id", new QFilter[] { filter }, null)) {
			Row row = null;
			while (ds.hasNext()) {
				row = ds.next();
				booktypeids.add(row.getLong("id"));
			}
		}
		// The list holds one id per matching row, in query order, and is empty when nothing
		// matches.
		return booktypeids;
	}

	@Override
	public String getType() {
		return "multibasedata";
	}

}
