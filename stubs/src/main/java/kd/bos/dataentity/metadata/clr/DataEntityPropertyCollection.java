// Stand-in for the platform class kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: the ordered properties of a type, found by name (any case).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
	private static final long serialVersionUID = 1L;
	private transient volatile Map<String, IDataEntityProperty> index;
	private transient int indexed = -1;

	public IDataEntityProperty get(String name) {
		if (name == null)
			return null;
		String key = name.toLowerCase();
		Map<String, IDataEntityProperty> map = index;
		if (map == null || indexed != modCount)
			map = reindex();
		IDataEntityProperty p = map.get(key);
		if (p != null && !name.equalsIgnoreCase(p.getName())) // renamed after it was added
			p = reindex().get(key);
		return p;
	}

	public boolean containsKey(String name) {
		return get(name) != null;
	}

	/** Builds the name index again (after properties were renamed). */
	public Map<String, IDataEntityProperty> reindex() {
		Map<String, IDataEntityProperty> map = new HashMap<>();
		int count = modCount;
		for (IDataEntityProperty p : toArray(new IDataEntityProperty[0]))
			if (p.getName() != null)
				map.putIfAbsent(p.getName().toLowerCase(), p);
		index = map;
		indexed = count;
		return map;
	}
}
