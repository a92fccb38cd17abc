/*
 * Loads voucher templates from the ai_vchtemplate form. Each template is built through DapCache
 * from its stored fxml text, takes the row's id as a string, and gets an entry sort option when
 * the newsortorder JSON is present.
 */
package kd.fi.ai.mservice.builder.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.dap.DapCache;

public class TplHelper {

	private static String FormId_VchTemplate = "ai_vchtemplate";

	/**
	 * Ids with no row or with blank fxml are absent from the returned map, so callers must handle
	 * missing keys.
	 */
	public Map<Long, VCHTemplate> loadVchTemplates(Collection<Long> tmpIDs) {

		DynamicObjectCollection objs = QueryServiceHelper.query(FormId_VchTemplate, "id,fxml,newsortorder",
				new QFilter[] { new QFilter("id", "in", tmpIDs) });
		Map<Long, VCHTemplate> tps = new HashMap<Long, VCHTemplate>();
		for (DynamicObject obj : objs) {
			String toJson = obj.getString("fxml");

			if (!StringUtils.isBlank(toJson)) {
				VCHTemplate vchTemplate = DapCache.getTemplate(obj.getLong("id"), toJson);
				// Overrides the template's id with the row id as a string.
				vchTemplate.setId(obj.getString("id"));
				// The sort option is attached only when the column is non-blank; otherwise it is
				// left unset.
				if (StringUtils.isNotBlank(obj.get("newsortorder"))) {
					String newSortObj = (String) obj.get("newsortorder");
					vchTemplate.setEntryNewSortOption((VchTplEntryNewSortOption) SerializationUtils
							.fromJsonString(newSortObj, VchTplEntryNewSortOption.class));
				}

				tps.put(obj.getLong("id"), vchTemplate);
			}
		}
		return tps;
	}

	/**
	 * Passes null content to DapCache and sets no sort option, unlike loadVchTemplates.
	 */
	public VCHTemplate loadVchTemplate(Long tpPK) {
		return DapCache.getTemplate(tpPK, null);
	}
}
