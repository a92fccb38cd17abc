// Stand-in for the platform class kd.bos.entity.datamodel.ListSelectedRowCollection: the selected rows of a list (what an F7 list returns).
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
	private static final long serialVersionUID = 1L;

	public Object[] getPrimaryKeyValues() {
		Object[] pks = new Object[size()];
		for (int i = 0; i < pks.length; i++)
			pks[i] = get(i).getPrimaryKeyValue();
		return pks;
	}

	public int[] getRowKeys() {
		int[] keys = new int[size()];
		for (int i = 0; i < keys.length; i++)
			keys[i] = get(i).getRowKey();
		return keys;
	}
}
