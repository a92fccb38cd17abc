/*
 * Takes non-shared distributed locks per bill id and reports which ids were locked, along with the
 * lock handles the caller must release later. Each key is built from the bill type, the book and
 * the id. batchTryDLockSuccess tries each key once with a one-hour timeout and collects the
 * successes, and batchReleaseIShareLock releases those handles. The other static methods act on a
 * single key through a freshly created IShareLock.
 */
package kd.fi.ai.lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.ext.fi.lock.IShareLock;

/**
 * 分布式锁
 * 
 *
 */
public class AiDistributedLockHelper {

	/**
	 * Result map key for the List<IShareLock> of acquired lock handles.
	 */
	public static final String LOCKCOL = "dlocks";
	/**
	 * Result map key for the List<Long> of ids whose lock was acquired.
	 */
	public static final String SUCC_ID="succids";

	/***
	 * 批量加锁
	 * 
	 * @param ids      传入待加锁的id
	 * @param book     关联账簿id
	 * @param billtype 业务单据
	 */
	public static Map<String, Object> batchTryDLockSuccess(List<Long> ids, Long book,String billtype) {
		if (ids == null || ids.isEmpty()) {
			// Empty or null input returns a map with neither key, so lookups of LOCKCOL or SUCC_ID
			// give null.
			return new HashMap<String, Object>(2);
		}
		// The lock timeout is 60 * 60 = 3600 seconds.
		return batchHandleLock(ids, book,billtype, 60 * 60L);
	}

	/***
	 * 批量释放锁
	 * 
	 * @param locks
	 */
	public static void batchReleaseDLock(List< DLock> locks) {
		for (DLock lock : locks) {
			lock.close();
		}
	}
	/***
	 * 批量释放锁
	 * 
	 * @param locks
	 */
	public static void batchReleaseIShareLock(List<IShareLock> locks) {
		for (IShareLock lock : locks) {
			lock.release();
		}
	}

	/***
	 * 加锁
	 * 
	 * @param ids
	 * @param book
	 * @param billtype
	 * @param timeout
	 * @return
	 */
	private static Map<String, Object> batchHandleLock(List<Long> ids, Long book,String billtype, Long timeout) {
		
		Map<String, Object> result = new HashMap<String, Object>(2);
		
		Map<String, Long> keyAndIdsCol = new HashMap<String, Long>(ids.size());
		// Duplicate ids give the same key and collapse into one entry, so each distinct id is
		// tried once; HashMap iteration means locks are not taken in input order.
		ids.stream().forEach(v -> keyAndIdsCol.put(montagKey(v, book,billtype), v));
		List<IShareLock> dls = new ArrayList<IShareLock>(ids.size());
		List<Long> sids=new ArrayList<>(ids.size());
		for (Map.Entry<String, Long> eak : keyAndIdsCol.entrySet()) {
			String key = eak.getKey();
			// false asks for a non-shared lock; a failed id is skipped, not retried, and is left
			// out of both lists.
			IShareLock requireLock = requireLock(key, false, timeout);
			if (requireLock != null) {
				sids.add(eak.getValue());
				dls.add(requireLock);
			}
		}
		result.put(SUCC_ID, sids);
		result.put(LOCKCOL, dls);
		return result;
	}

	private static String montagKey(Long id, Long book,String billtype) {
		// For billtype "ap", book 5 and id 7 the key is fi/ai/ap/5/7.
		return "fi/ai/"+billtype+"/" + book + "/" + id;
	}

	private static IShareLock requireLock(String key, boolean isShare, long secsToTimeout) {
		IShareLock dl = IShareLock.create();
		boolean lock = dl.requireLock(key, isShare, secsToTimeout);
		if (!lock) {
			dl = null;
		}
		return dl;
	}

	public static boolean refreshLock(String key) {
		return IShareLock.create().refreshLock(key);
	}

	public static boolean setTimeout(String key, long secsToTimeout, boolean refreshLock) {
		return IShareLock.create().setTimeout(key, secsToTimeout, refreshLock);
	}

	public static void forseRelease(String key) {
		IShareLock.create().forceRelease(key);
	}
}
