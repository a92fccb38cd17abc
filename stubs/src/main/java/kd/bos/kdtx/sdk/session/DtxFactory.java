// Stand-in for the platform class kd.bos.kdtx.sdk.session.DtxFactory: opens distributed-transaction sessions, here in process.
package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.ec.ECSession;

public class DtxFactory {

	public static ECSession createEC(String name) {
		return new ECSession(name);
	}
}
