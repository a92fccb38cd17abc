// Stand-in for the platform class kd.bos.entity.plugin.ImportLogger: holds the import log type handed to import plug-ins.
package kd.bos.entity.plugin;

public class ImportLogger {

	/** The log of one imported row: why it was refused. */
	public static class ImportLog {
		private final int row;
		private final String message;

		public ImportLog(int row, String message) {
			this.row = row;
			this.message = message;
		}

		@Override
		public String toString() {
			return "row " + row + " not imported: " + message;
		}
	}
}
