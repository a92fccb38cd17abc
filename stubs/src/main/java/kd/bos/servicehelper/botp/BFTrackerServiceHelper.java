// Stand-in for the platform class kd.bos.servicehelper.botp.BFTrackerServiceHelper: follows the bill-flow links of botp_billtracker up (source bills) or down (target bills), every level, by entity.
package kd.bos.servicehelper.botp;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

	public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
		return follow(entityNumber, billIds, "target", "source");
	}

	public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
		return follow(entityNumber, billIds, "source", "target");
	}

	private static Map<String, HashSet<Long>> follow(String entityNumber, Long[] billIds, String from, String to) {
		Map<String, HashSet<Long>> found = new HashMap<>();
		Set<String> seen = new HashSet<>();
		Deque<Object[]> todo = new ArrayDeque<>();
		for (Long id : billIds)
			todo.add(new Object[] { entityNumber, id });
		while (!todo.isEmpty()) {
			Object[] bill = todo.poll();
			QFilter filter = new QFilter(from + "entity", "=", bill[0]).and(new QFilter(from + "id", "=", bill[1]));
			for (DynamicObject link : QueryServiceHelper.query("botp_billtracker", to + "entity," + to + "id",
					new QFilter[] { filter })) {
				String entity = link.getString(to + "entity");
				long id = link.getLong(to + "id");
				if (seen.add(entity + "#" + id)) {
					found.computeIfAbsent(entity, k -> new HashSet<>()).add(id);
					todo.add(new Object[] { entity, id });
				}
			}
		}
		return found;
	}
}
