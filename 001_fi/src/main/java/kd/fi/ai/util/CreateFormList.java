package kd.fi.ai.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * The list a fixed value is picked from: the entity's F7 list, one row, showing only the base data
 * the organisation of the page ("orgid" in its cache) may use.
 */
public class CreateFormList {

	public static FormShowParameter createShowListForm(String entityNumber, IPageCache pageCache) {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bos_listf7");
		showParameter.setBillFormId(entityNumber);
		showParameter.setLookUp(true);
		showParameter.setMultiSelect(false);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		String orgId = pageCache.get("orgid");
		// The cache can hold the text "null" as well as nothing, and Long.valueOf would throw on
		// either.
		if (StringUtils.isNotBlank(orgId) && !"null".equals(orgId)) {
			QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, Long.valueOf(orgId));
			// With no filter from the helper, the list shows every row of the entity.
			if (orgFilter != null) {
				showParameter.getListFilterParameter().getQFilters().add(orgFilter);
			}
		}
		return showParameter;
	}
}
