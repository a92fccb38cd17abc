// Stand-in for the platform class kd.bos.servicehelper.org.OrgUnitServiceHelper: the organisation tree; the root is the organisation with no superior.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

	/** The root organisation: the one without a superior in the organisation structure, else the first organisation. */
	public static long getRootOrgId() {
		for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org.id org,parent.id parent", new QFilter[0], "org.id"))
			if (row.getLong("parent") == 0L)
				return row.getLong("org");
		DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[0]);
		return org == null ? 0L : org.getLong("id");
	}
}
