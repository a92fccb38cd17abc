// Stand-in for the platform class kd.bos.ext.fi.lock.IShareLock: a lock on a key, shared or exclusive, held in this process until released or timed out.
package kd.bos.ext.fi.lock;

import java.util.HashMap;
import java.util.Map;

public interface IShareLock {

	static IShareLock create() {
		return new Lock();
	}

	/** Takes the key: a shared lock unless an exclusive one holds it, an exclusive one only when free. */
	boolean requireLock(String key, boolean isShare, long secsToTimeout);

	void release();

	/** Whether the key is held; its time-out starts again. */
	boolean refreshLock(String key);

	boolean setTimeout(String key, long secsToTimeout, boolean refreshLock);

	void forceRelease(String key);

	/** The locks of this process. */
	class Lock implements IShareLock {

		private static final Map<String, long[]> held = new HashMap<>();
		private String key;

		/** Holders of the key: {share count (-1 exclusive), time-out ms, expiry ms}; expired ones are dropped. */
		private static long[] holder(String key) {
			long[] h = held.get(key);
			if (h != null && System.currentTimeMillis() > h[2]) {
				held.remove(key);
				return null;
			}
			return h;
		}

		public boolean requireLock(String key, boolean isShare, long secsToTimeout) {
			synchronized (held) {
				long[] h = holder(key);
				long timeout = secsToTimeout * 1000;
				if (h == null)
					held.put(key, new long[] { isShare ? 1 : -1, timeout, System.currentTimeMillis() + timeout });
				else if (isShare && h[0] > 0) {
					h[0]++;
					h[2] = Math.max(h[2], System.currentTimeMillis() + timeout);
				} else
					return false;
				this.key = key;
				return true;
			}
		}

		public void release() {
			synchronized (held) {
				long[] h = key == null ? null : holder(key);
				if (h != null && --h[0] <= 0)
					held.remove(key);
				key = null;
			}
		}

		public boolean refreshLock(String key) {
			synchronized (held) {
				long[] h = holder(key);
				if (h != null)
					h[2] = System.currentTimeMillis() + h[1];
				return h != null;
			}
		}

		public boolean setTimeout(String key, long secsToTimeout, boolean refreshLock) {
			synchronized (held) {
				long[] h = holder(key);
				if (h == null)
					return false;
				h[1] = secsToTimeout * 1000;
				if (refreshLock)
					h[2] = System.currentTimeMillis() + h[1];
				return true;
			}
		}

		public void forceRelease(String key) {
			synchronized (held) {
				held.remove(key);
			}
		}
	}
}
