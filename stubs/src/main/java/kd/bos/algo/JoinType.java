// Stand-in for the platform class kd.bos.algo.JoinType: how DataSet.join pairs rows.
package kd.bos.algo;

public enum JoinType {
	INNER, LEFT
}
