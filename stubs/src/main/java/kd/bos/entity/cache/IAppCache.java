// Stand-in for the platform class kd.bos.entity.cache.IAppCache: an application's shared cache; values are kept as JSON text, as a cache shared between servers would.
package kd.bos.entity.cache;

public interface IAppCache {

	void put(String key, Object value);

	<T> T get(String key, Class<T> type);

	void remove(String key);
}
