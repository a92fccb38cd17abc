// Stand-in for the platform class kd.bos.report.ReportList: the grid of a report: queries its data plug-in (the control's plugin attribute) with the form's field values as the filter.
package kd.bos.report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportList extends AbstractGrid {
	private String dataPluginClass;
	private ReportQueryParam queryParam;
	private ReportListModel reportModel = new ReportListModel();
	private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

	public void setDataPluginClass(String dataPluginClass) {
		this.dataPluginClass = dataPluginClass;
	}

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public ReportListModel getReportModel() {
		return reportModel;
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperLinkListeners.add(listener);
	}

	/** Queries the report: the form's plug-ins verify the parameter, the data plug-in gives the rows. */
	public void query() throws Throwable {
		queryParam = new ReportQueryParam();
		FilterInfo filter = queryParam.getFilter();
		for (IDataEntityProperty p : getModel().getDataEntityType().getProperties())
			filter.addValue(p.getName(), p.getValue(getModel().getDataEntity()));
		for (AbstractFormPlugin plugin : ((FormView) view).getPlugins())
			if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(queryParam))
				return;
		AbstractReportListDataPlugin dataPlugin = TypesContainer.createInstance(dataPluginClass);
		dataPlugin.setQueryParam(queryParam);
		reportModel = new ReportListModel();
		try (DataSet data = dataPlugin.query(queryParam, null)) {
			DynamicObjectType type = new DynamicObjectType(key);
			for (Field field : data.getRowMeta().getFields())
				type.addProperty(new DynamicSimpleProperty(field.getName(), field.getType(), null));
			Iterator<Row> rows = data.iterator();
			while (rows.hasNext()) {
				Row row = rows.next();
				DynamicObject item = new DynamicObject(type);
				for (int i = 0; i < row.getRowMeta().getFieldCount(); i++)
					item.set(row.getRowMeta().getField(i).getName(), row.get(i));
				reportModel.getRows().add(item);
			}
		}
		selectRows(new int[0], -1);
		kd.bos.mvc.SessionManager session = kd.bos.mvc.SessionManager.getCurrent();
		// The platform's report grid sends its rows to the client page; this stub instead prints
		// the row count and then each row to the session.
		session.print("report " + key + ": " + reportModel.getRowCount() + " rows");
		for (int i = 0; i < reportModel.getRowCount(); i++)
			session.print("  [" + i + "] " + reportModel.getRowData(i));
	}

	@Override
	public void selectRows(int[] rows, int focusRow) {
		super.selectRows(rows, focusRow);
		if (focusRow >= 0)
			getModel().setEntryCurrentRowIndex(key, focusRow);
	}

	/** The user clicks a hyperlink cell of a row. */
	public void hyperLinkClick(String fieldName, int row) {
		selectRows(row);
		HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
		for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners))
			listener.hyperLinkClick(evt);
	}
}
