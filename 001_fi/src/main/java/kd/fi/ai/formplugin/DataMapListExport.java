/*
 * Reshapes mapping records during list export. For each exported record that has mapping rows and
 * a target base data type, each row's comma-separated source text becomes a new basedataimport
 * row. That row holds source number/value pairs plus the target's number, and the original rows
 * are then cleared from the export.
 */
package kd.fi.ai.formplugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 单据基础资料/业务信息映射导出
 */
public class DataMapListExport extends AbstractListPlugin {
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        dealWithExportData(e.getQueryValues());
    }

	public void dealWithExportData(DynamicObject[] queryVals) {
		// Declared outside the loop, so ids gathered for one record stay in the set for later
		// records' lookups.
		Set<Long> destMapingSet = new HashSet<>(16);
		for (DynamicObject queryVal : queryVals) {
			DynamicObjectCollection dyns = queryVal.getDynamicObjectCollection("entryentity");
			if (!dyns.isEmpty() && null != queryVal.getDynamicObject("destbasedata")) {
				for (DynamicObject entryentity : dyns) {
					destMapingSet.add(entryentity.getLong("destdatamapping_id"));
				}
				// 创建追加行集合
				DynamicObjectCollection baseimportEntity = queryVal.getDynamicObjectCollection("basedataimport");
				// 初始化一次 提高性能
				String destnumber = queryVal.getDynamicObject("destbasedata").getString("number");
				// One batch cache load per record, keyed by id, instead of one load per row; the
				// target type's number serves as the entity name.
				Map<Object, DynamicObject> destResults = getDynamicObjects(destnumber, destMapingSet);

				for (DynamicObject entryRow : dyns) {
					String bdInfoImport = entryRow.getString("bdinfoimport");
					if(StringUtils.isNotEmpty(bdInfoImport)) {
						DynamicObject importRow = baseimportEntity.addNew();
						//一对多情况循环  账套维度
						int size = importRow.getDynamicObjectType().getProperties().size() / 2;
						String[] bdInfoImportRow = bdInfoImport.split(",");
						//明细要比主表size大
						int count = Math.min(size, bdInfoImportRow.length);
						for (int i = 0; i < count ; i++) {
							// Each item reads "number:value"; "a:1,b:2" fills sourcenumber0=a,
							// sourcevalue0=1, sourcenumber1=b, sourcevalue1=2, and an item with no
							// colon sets only the number.
							String[] factor = bdInfoImportRow[i].split(":");
							importRow.set("sourcenumber" + i, factor[0]);
							if (factor.length>1) {
								importRow.set("sourcevalue" + i, factor[1]);
							}
						}
						importRow.set("destdatanumber0", destnumber);
						DynamicObject dynamicObject = destResults.get(entryRow.get("destdatamapping_id"));
						// A mapping id with no cached target leaves destdatavalue0 unset.
						if(null != dynamicObject) {
							importRow.set("destdatavalue0", dynamicObject.get("number"));
						}
					}
				}
				// Clearing the rows leaves only the basedataimport rows in this record's export.
				dyns.clear();
			}
		}
	}

	private Map<Object, DynamicObject> getDynamicObjects(String destnumber, Set<Long> set) {
		return BusinessDataServiceHelper.loadFromCache(set.toArray(new Object[0]),destnumber);
	}

}
