// Stand-in for the platform class kd.bos.kdtx.sdk.session.ec.ECSession: an eventual-consistency session; each registered service is called in process, through its app's service factory, retried twice unless it throws NoRetryException.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.exception.NoRetryException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ECSession {

	private static final Log log = LogFactory.getLog(ECSession.class);
	private static final int ATTEMPTS = 3;

	private final String name;
	private DBRoute dbRoute;
	private String businessType;
	private List<String> businessInfo = new ArrayList<>();
	private boolean rolledBack;

	public ECSession(String name) {
		this.name = name;
	}

	public void setDbRoute(DBRoute dbRoute) {
		this.dbRoute = dbRoute;
	}

	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}

	public void setBusinessInfo(List<String> businessInfo) {
		this.businessInfo = businessInfo;
	}

	public void begin(boolean newSession) {
		rolledBack = false;
	}

	/**
	 * Calls the service now with the parameter. A failing service does not fail the caller: the
	 * failure is logged, as a coordinator would keep it for a later retry.
	 */
	public void register(String cloudId, String appId, String serviceName, Param param, Param compensateParam,
			String businessKey) {
		if (rolledBack)
			throw new IllegalStateException("session " + name + " was rolled back");
		for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
			try {
				DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, "execute", param, null);
				return;
			} catch (NoRetryException e) {
				log.error("dtx " + name + " (" + businessType + " " + businessInfo + " on " + dbRoute + "): " + serviceName
						+ " for " + businessKey + " failed, not retried", e);
				return;
			} catch (RuntimeException e) {
				log.error("dtx " + name + ": " + serviceName + " for " + businessKey + " failed, attempt " + attempt, e);
			}
		}
	}

	/** Nothing registered afterwards is called. */
	public void rollback() {
		rolledBack = true;
	}
}
