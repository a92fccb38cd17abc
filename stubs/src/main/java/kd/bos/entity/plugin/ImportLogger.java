// Stand-in for the platform class kd.bos.entity.plugin.ImportLogger: holds the import log type handed to import plug-ins.
package kd.bos.entity.plugin;

public class ImportLogger {

	/** The log of one imported row. */
	public static class ImportLog {
	}
}
