/*
 * During list export, reshapes each exported record in place. Each entry row gets its account
 * field's account table copied into accfieldtable. A non-empty bdinfoimport string is split into a
 * new row of the factorimport collection, and bdinfoimport is then cleared on every entry row.
 */
package kd.fi.ai.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.ai.util.StringUtil;

public class AccountMapTypeList extends AbstractListPlugin {

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);

        // 将科目表字段提取到外面
        DynamicObject[] queryVals = e.getQueryValues();
        for (DynamicObject queryVal : queryVals) {
            DynamicObjectCollection entryEntity = queryVal.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection factorImportEntity = queryVal.getDynamicObjectCollection("factorimport");
            for (DynamicObject entryRow : entryEntity) {
                DynamicObject accField = entryRow.getDynamicObject("accfield");
                if (accField != null){
                    entryRow.set("accfieldtable", accField.getDynamicObject("accounttable"));
                }

                String bdInfoImport = entryRow.getString("bdinfoimport");
                if (!StringUtil.isEmpty(bdInfoImport)) {
                    DynamicObject factorRow = factorImportEntity.addNew();
                    // Treats the factor row's properties as numbered number/value pairs. With 10
                    // properties, at most 5 pairs are filled and extra items in the string are
                    // dropped.
                    int size = factorRow.getDynamicObjectType().getProperties().size() / 2;
                    String[] bdInfoImportRow = bdInfoImport.split(",");
                    int count = Math.min(size, bdInfoImportRow.length);
                    for (int i = 0; i < count; i++) {
                        // For "a:1,b" the result is factornumber1=a, factorvalue1=1,
                        // factornumber2=b; an item with no colon sets only its number.
                        String[] factor = bdInfoImportRow[i].split(":");
                        int index = i + 1;
                        factorRow.set("factornumber" + index, factor[0]); // 因子编号
                        if (factor.length > 1) {
                            factorRow.set("factorvalue" + index, factor[1]);
                        }
                    }
                }
                // Runs for every entry row, including rows whose bdinfoimport was already empty.
                entryRow.set("bdinfoimport", null);
            }
        }
    }
}
