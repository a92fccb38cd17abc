// Stand-in for the platform class kd.bos.kdtx.common.Param: the parameter a distributed-transaction service is called with.
package kd.bos.kdtx.common;

import java.io.Serializable;

public interface Param extends Serializable {
}
