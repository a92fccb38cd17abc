// Stand-in for the platform class kd.bos.form.events.AfterQueryOfExportEvent: the rows a list export has read; plug-ins may fill them.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryOfExportEvent extends EventObject {
	private final DynamicObject[] queryValues;

	public AfterQueryOfExportEvent(Object source, DynamicObject[] queryValues) {
		super(source);
		this.queryValues = queryValues;
	}

	public DynamicObject[] getQueryValues() {
		return queryValues;
	}
}
