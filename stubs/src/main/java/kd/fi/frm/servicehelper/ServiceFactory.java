// Stand-in for the class kd.fi.frm.servicehelper.ServiceFactory of the maker's reconciliation app: its services by name, for DispatchServiceHelper.
package kd.fi.frm.servicehelper;

import kd.fi.frm.mservice.ReconciliationServiceImpl;

public class ServiceFactory {

	public static Object getService(String serviceName) {
		if ("ReconciliationService".equals(serviceName))
			return new ReconciliationServiceImpl();
		throw new IllegalArgumentException("no service " + serviceName + " in the reconciliation app");
	}
}
