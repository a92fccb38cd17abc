/*
 * Supplies event data to AbstractDataSource by querying the event header entity "ai_event" and its
 * entry entity "ai_event_en" with QueryServiceHelper.
 */
package kd.fi.ai.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.util.AiEventMetaUtil;

public class SQLDataSource extends AbstractDataSource {

	@Override
	protected DataSet queryEventData(String filterFieldName, Set<Object> valueSet, String selector) {
		QFilter qf = new QFilter(filterFieldName, "in", valueSet);
		// Besides the "in" filter on the given field, only rows whose paging is not "uncommit" and
		// whose status is "1" are read.
		qf.and(new QFilter("paging", "!=", "uncommit"));
		qf.and(new QFilter("status", "=", "1"));
		return QueryServiceHelper.queryDataSet(AiEventMetaUtil.class.getName(), "ai_event", selector, qf.toArray(),
				null);

	}

	@Override
	protected List<Object> getEvtEntryIdList(Object eventPK) {
		// Gets one entry id per entry row; an event without entries gives an empty list.
		List<Object> entryIdList = new ArrayList<Object>();
		// Try-with-resources closes this DataSet after reading; DataSets returned by the other
		// methods stay open for the caller to close.
		try (DataSet rs = QueryServiceHelper.queryDataSet(AiEventMetaUtil.class.getName(), "ai_event_en", "id",
				new QFilter("eventid", "=", eventPK).toArray(), null)) {
			for (Row row : rs) {
				entryIdList.add(row.getLong("id"));
			}
		}
		return entryIdList;
	}

	@Override
	protected DataSet getEvtEntryDataSet(Object evtEntryPk) {
		// Reads a single entry by its id, with the same columns that queryEventPartition reads for
		// all entries of an event.
		return QueryServiceHelper.queryDataSet(AiEventMetaUtil.class.getName(), "ai_event_en",
				"entryname, entrydata_tag", new QFilter("id", "=", evtEntryPk).toArray(), null);
	}

	@Override
	protected DataSet queryEventPartition(Object eventPK) {
		return QueryServiceHelper.queryDataSet(AiEventMetaUtil.class.getName(), "ai_event_en",
				"entryname, entrydata_tag", new QFilter("eventid", "=", eventPK).toArray(), null);
	}

}
