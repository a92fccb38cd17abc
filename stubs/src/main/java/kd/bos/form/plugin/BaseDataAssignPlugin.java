// Stand-in for the plug-in of the platform's base-data assignment forms bd_assign and bd_assign_query (custom parameters ids, entityNumber, useOrgId): bd_assign offers the organisations below the assigning one and on OK gives each data a row of the entity's use-org table <table>_u for each organisation selected; bd_assign_query lists the organisations each data is assigned to.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataAssignPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
	}

	/** bd_assign: the organisations below the assigning one in its organisation views; bd_assign_query: each data's number with each organisation it is assigned to. */
	@Override
	public void afterCreateNewData(EventObject e) {
		String entity = getView().getFormShowParameter().getCustomParam("entityNumber");
		if ("bd_assign".equals(getView().getEntityId())) {
			Long useOrgId = ((Number) getView().getFormShowParameter().getCustomParam("useOrgId")).longValue();
			String strategy = BaseDataServiceHelper.getBdCtrlStrgy(entity, String.valueOf(useOrgId));
			Set<Long> orgs = new LinkedHashSet<>();
			for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "view.id view", new QFilter("org", "=", useOrgId).toArray()))
				orgs.addAll(BaseDataServiceHelper.getAssignDesOrgs(useOrgId, strategy, row.getLong("view")));
			for (Long org : orgs)
				getModel().setValue("org", org, getModel().createNewEntryRow("entryentity"));
			return;
		}
		for (Object id : ids()) {
			String number = QueryServiceHelper.queryOne(entity, "number", new QFilter("id", "=", id).toArray()).getString("number");
			for (Long org : assigned(entity, id)) {
				int row = getModel().createNewEntryRow("entryentity");
				getModel().setValue("number", number, row);
				getModel().setValue("org", org, row);
			}
		}
	}

	/** OK: each data of ids is assigned to each organisation of the selected rows it is not yet assigned to. */
	@Override
	public void click(EventObject evt) {
		int[] rows = ((EntryGrid) getControl("entryentity")).getSelectRows();
		if (rows == null || rows.length == 0) {
			getView().showTipNotification("请选择要分配的组织。");
			return;
		}
		String entity = getView().getFormShowParameter().getCustomParam("entityNumber");
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		for (Object id : ids())
			for (int row : rows) {
				Long org = (Long) ((DynamicObject) getModel().getValue("org", row)).getPkValue();
				if (!assigned(entity, id).contains(org))
					DB.execute(DBRoute.of(type.getDBRouteKey()), "insert into " + type.getAlias() + "_u (fdataid, fuseorgid) values (?, ?)",
							new Object[] { id, org });
			}
		getView().showSuccessNotification("分配成功。");
		getView().close();
	}

	private List<Object> ids() {
		return getView().getFormShowParameter().getCustomParam("ids");
	}

	/** The organisations the data is assigned to: its rows of the use-org table. */
	private static List<Long> assigned(String entity, Object id) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		List<Long> orgs = new ArrayList<>();
		DB.query(DBRoute.of(type.getDBRouteKey()), "select fuseorgid from " + type.getAlias() + "_u where fdataid = ?", new Object[] { id }, rs -> {
			while (rs.next())
				orgs.add(rs.getLong(1));
			return null;
		});
		return orgs;
	}
}
