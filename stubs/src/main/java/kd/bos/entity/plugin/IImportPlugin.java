// Stand-in for the platform class kd.bos.entity.plugin.IImportPlugin: hooks an import calls around each row; by default they let the row through.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IImportPlugin {

	default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
		return true;
	}

	/** The plug-in's own import of the row; the default imports nothing itself and leaves the row to the importer. */
	default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
		return new ArrayList<>();
	}

	default void afterImportData(List<Object> pkValues, List<ImportLogger.ImportLog> logs) {
	}
}
