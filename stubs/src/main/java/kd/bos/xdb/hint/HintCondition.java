// Stand-in for the platform class kd.bos.xdb.hint.HintCondition: a condition that routes a query to shards; the stand-in has one unsharded database, so nothing reads it.
package kd.bos.xdb.hint;

import java.util.List;

public class HintCondition {

	public HintCondition(String field, String op, List<Object> values) {
	}
}
