// Stand-in for the platform class kd.bos.kdtx.sdk.api.EventualConsistencyService: a service that an eventual-consistency session calls with the registered parameter.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

	public abstract DtxResponse execute(Object param, Object lastReturn) throws Exception;
}
