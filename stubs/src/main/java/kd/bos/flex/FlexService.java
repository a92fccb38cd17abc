// Stand-in for the platform class kd.bos.flex.FlexService: saves flex value groups: each distinct combination of values is one row (fid, fvalue) of the group table, found again by its text.
package kd.bos.flex;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;

public class FlexService {

	private static final String ASSIST_TABLE = "T_GL_ASSIST";
	private static final String ASSIST_ROUTE = "gl";

	/** The id of the group of the values in the entity's table, saved when new; 0 for no values. */
	public static synchronized Long saveFlexData(MainEntityType groupEntity, FlexEntireData data) {
		String table = groupEntity.getAlias();
		DBRoute route = DBRoute.of(groupEntity.getDBRouteKey());
		String key = data.concatFlexData();
		if (key.isEmpty())
			return 0L;
		DB.execute(route, "create table if not exists " + table + " (fid bigint primary key, fvalue varchar(4000))");
		Long id = DB.query(route, "select fid from " + table + " where fvalue = ?", new Object[] { key },
				rs -> rs.next() ? rs.getLong(1) : null);
		if (id == null) {
			id = DB.genLongId(table);
			DB.execute(route, "insert into " + table + " (fid, fvalue) values (?, ?)", new Object[] { id, key });
		}
		data.setId(id);
		return id;
	}

	/** Saves each group in the general ledger's assistant group table and sets its id. */
	public static void batchSaveFlexData(int groupType, List<FlexEntireData> datas) {
		MainEntityType assist = new MainEntityType();
		assist.setAlias(ASSIST_TABLE);
		assist.setDBRouteKey(ASSIST_ROUTE);
		for (FlexEntireData data : datas)
			saveFlexData(assist, data);
	}
}
