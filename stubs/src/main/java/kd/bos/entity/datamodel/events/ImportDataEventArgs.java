// Stand-in for the platform class kd.bos.entity.datamodel.events.ImportDataEventArgs: one imported row, after its values went into the form.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class ImportDataEventArgs {
	private final Map<String, Object> sourceData;

	public ImportDataEventArgs(Map<String, Object> sourceData) {
		this.sourceData = sourceData;
	}

	public Map<String, Object> getSourceData() {
		return sourceData;
	}
}
