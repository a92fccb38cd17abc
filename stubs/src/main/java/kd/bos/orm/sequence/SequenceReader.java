// Stand-in for the platform class kd.bos.orm.sequence.SequenceReader: new long ids for a table, from the one id counter.
package kd.bos.orm.sequence;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SequenceReader {

	public SequenceReader(DBRoute route) {
	}

	/** Fills the array with count new ids and returns it. */
	public Long[] getSequences(Long[] ids, String tableName, int count) {
		long[] next = DB.genLongIds(tableName, count);
		for (int i = 0; i < count; i++)
			ids[i] = next[i];
		return ids;
	}
}
