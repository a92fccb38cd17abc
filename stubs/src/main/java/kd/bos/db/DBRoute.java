// Stand-in for the platform class kd.bos.db.DBRoute: names the database of an app; there is one database here, so the route only travels along.
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
