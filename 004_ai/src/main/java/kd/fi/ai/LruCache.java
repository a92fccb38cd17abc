package kd.fi.ai;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxSize entries; adding one more drops the entry used longest ago.
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public LruCache(int maxSize) {
        // Access order (true) makes each get count as use, so the eldest entry is the one used
        // longest ago.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after every insertion; with maxSize 2, putting a third key drops one entry and
        // size is 2 again.
        return size() > maxSize;
    }
}
