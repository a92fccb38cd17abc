// Stand-in for the platform class kd.bos.db.ResultSetHandler: turns a query's JDBC result into a value.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

	T handle(ResultSet rs) throws Exception;
}
