/*
 * Import plugin base whose protected data and importtype fields start as null. init and
 * throwException do nothing, and beforeImportData returns whatever the IImportPlugin default
 * returns for the same arguments.
 */
package kd.fi.ai.dap.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;

public class BaseImport implements IImportPlugin {
	protected Map<String, Object> data = null;
	protected String importtype = null;
	public BaseImport() {
		super();
	}
	
	public void init(Map<String, Object> params) {
		
	}
	
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
			List<ImportLogger.ImportLog> importlogs) {
		return IImportPlugin.super.beforeImportData(data, option, importlogs);
	}
	
	
	public void throwException(Exception exc,List<ImportLogger.ImportLog> importlogs) {
	}

	
}
