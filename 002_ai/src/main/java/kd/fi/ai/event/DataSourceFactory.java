package kd.fi.ai.event;

/**
 * Gives the source of event data; events are kept in the database, so it is the SQL data source.
 */
public class DataSourceFactory {

	public static AbstractDataSource getDataSource() {
		// A new instance on every call; nothing is cached or shared between callers.
		return new SQLDataSource();
	}
}
