/*
 * Plugs into the BaseImport import flow without changing it. The pre-processing hook returns true
 * without looking at its arguments, the import step hands everything straight to the base class,
 * and the post-processing hook is empty, so importing mapping types behaves exactly as BaseImport
 * defines.
 */
package kd.fi.ai.accountmaptype.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.fi.ai.dap.opplugin.BaseImport;

public class AccountMapTypeImport extends BaseImport {


    /**
     * 导入数据预处理
     */
    @Override
    public boolean beforeImportData(Map<String, Object> originalMap, Map<String, Object> customParamsMap, List<ImportLogger.ImportLog> lstImportLogs) {
        return true;
    }


    /**
     * 导入数据
     */
    @Override
    public List<Object> importData(Map<String, Object> originalMap, Map<String, Object> customParamsMap, List<ImportLogger.ImportLog> lstImportLogs) {
        return super.importData(originalMap, customParamsMap, lstImportLogs);
    }

    /**
     * 导入数据后处理
     */
    public void afterImportData(List<Object> pkValues, List<ImportLogger.ImportLog> lstImportLogs) {

    }
}
