// Stand-in for the platform class kd.bos.mutex.DataMutex: mutexes on data objects, held in this process by object, group and entity.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {

	private static final Map<String, Map<String, String>> held = new ConcurrentHashMap<>();

	public static DataMutex create() {
		return new DataMutex();
	}

	/** Takes each object's mutex; a held one is refused, unless the request is not strict and the holder is the same user. */
	public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
		Map<String, Boolean> result = new LinkedHashMap<>();
		String userId = RequestContext.get().getUserId();
		for (Map<String, Object> request : requests) {
			String objId = String.valueOf(request.get("dataObjId"));
			boolean strict = !Boolean.FALSE.equals(request.get("isStrict"));
			Map<String, String> info = new LinkedHashMap<>();
			info.put("userid", userId);
			info.put("lockedTime", String.valueOf(System.currentTimeMillis()));
			info.put("operationKey", String.valueOf(request.get("operationKey")));
			Map<String, String> holder = held.putIfAbsent(key(objId, request.get("groupId"), request.get("entityKey")), info);
			result.put(objId, holder == null || !strict && userId.equals(holder.get("userid")));
		}
		return result;
	}

	public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
		Map<String, Boolean> result = new LinkedHashMap<>();
		for (Map<String, Object> request : requests) {
			String objId = String.valueOf(request.get("dataObjId"));
			result.put(objId, held.remove(key(objId, request.get("groupId"), request.get("entityKey"))) != null);
		}
		return result;
	}

	/** The holder of a mutex: userid and lockedTime (milliseconds), or null when nobody holds it. */
	public Map<String, String> getLockInfo(String objId, String groupId, String entityKey) {
		return held.get(key(objId, groupId, entityKey));
	}

	private static String key(Object objId, Object groupId, Object entityKey) {
		return entityKey + "|" + groupId + "|" + objId;
	}

	@Override
	public void close() throws IOException {
	}
}
