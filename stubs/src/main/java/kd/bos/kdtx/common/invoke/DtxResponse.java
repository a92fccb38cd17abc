// Stand-in for the platform class kd.bos.kdtx.common.invoke.DtxResponse: what a distributed-transaction service answers (the services here answer nothing).
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
