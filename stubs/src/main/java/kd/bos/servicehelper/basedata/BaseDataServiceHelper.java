// Stand-in for the platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper: which base data an organisation may use (the rows of the use-org table <table>_u and the data it created), where base data may be assigned, and the control strategies stored for them.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

	/** The base data of the entity the organisation may use; null when the entity is not kept by organisation. */
	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		return type.isUseOrg() ? new QFilter("id", "in", usableIds(type, orgId)) : null;
	}

	/** The ids of the base data of the entity the organisation may use, as an "id in" filter. */
	public static QFilter getBaseDataIdInFilter(String entityName, Long orgId) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		List<Object> ids = type.isUseOrg() ? usableIds(type, orgId)
				: QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[0], null, -1);
		return new QFilter("id", "in", ids);
	}

	private static List<Object> usableIds(MainEntityType type, Long orgId) {
		Set<Object> ids = new LinkedHashSet<>();
		DB.query(DBRoute.of(type.getDBRouteKey()), "select fdataid from " + type.getAlias() + "_u where fuseorgid = ?",
				new Object[] { orgId }, rs -> {
					while (rs.next())
						ids.add(rs.getLong(1));
					return null;
				});
		if (type.getProperty("createorg") != null)
			ids.addAll(QueryServiceHelper.queryPrimaryKeys(type.getName(), new QFilter("createorg", "=", orgId).toArray(), null, -1));
		return new ArrayList<>(ids);
	}

	/** The organisations below the given one in the organisation view, to which its base data may be assigned. */
	public static List<Long> getAssignDesOrgs(Long createOrgId, String ctrlType, long viewId) {
		List<Long> result = new ArrayList<>();
		Set<Long> level = new LinkedHashSet<>();
		level.add(createOrgId);
		Set<Long> seen = new LinkedHashSet<>(level);
		while (!level.isEmpty()) {
			QFilter filter = new QFilter("view", "=", viewId).and(new QFilter("parent", "in", level));
			level = new LinkedHashSet<>();
			for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org.id org", filter.toArray())) {
				long org = row.getLong("org");
				if (seen.add(org)) {
					level.add(org);
					result.add(org);
				}
			}
		}
		return result;
	}

	/** The control strategy stored for the entity's data created by the organisation; empty when none is stored. */
	public static String getBdCtrlStrgy(String entityName, String orgId) {
		Object[] stored = orgId == null || orgId.isEmpty() ? null : storedStrategy(entityName, Long.valueOf(orgId));
		return stored == null ? "" : (String) stored[1];
	}

	/** The stored control strategy (bd_ctrlstrategy with its rows) that applies to the data by its creating organisation; null when none is stored. */
	public static DynamicObject getCtrlStrtgy(DynamicObject data) {
		DynamicObject org = data.getDynamicObject("createorg");
		Object[] stored = org == null ? null : storedStrategy(data.getDataEntityType().getName(), org.getPkValue());
		return stored == null ? null : BusinessDataServiceHelper.loadSingle(stored[0], "bd_ctrlstrategy");
	}

	/** The id and the control strategy of the strategy row of the entity's base data view for the creating organisation, or null. */
	private static Object[] storedStrategy(String entityName, Object orgId) {
		return DB.query(DBRoute.of("sys"), "select s.fid, d.fctrlstrategy from t_bd_ctrlstrategy s"
				+ " join t_bd_basedataview v on v.fid = s.fbasedataviewid join t_bd_ctrlstrategydetail d on d.fid = s.fid"
				+ " where v.fbasedataid = ? and d.fcreateorgid = ?", new Object[] { entityName, orgId },
				rs -> rs.next() ? new Object[] { rs.getLong(1), rs.getString(2) } : null);
	}
}
