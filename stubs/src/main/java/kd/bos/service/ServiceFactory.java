// Stand-in for the platform class kd.bos.service.ServiceFactory: the platform's own services by interface, one instance each.
package kd.bos.service;

import java.util.Map;

import kd.bos.coderule.CodeRuleServiceImpl;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.permission.PermissionServiceImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.MetadataServiceImpl;

public class ServiceFactory {

	/**
	 * Only these three interfaces are mapped here, and any other throws IllegalArgumentException;
	 * the platform's own factory serves many more services.
	 */
	private static final Map<Class<?>, Object> services = Map.of(
			ICodeRuleService.class, new CodeRuleServiceImpl(),
			PermissionService.class, new PermissionServiceImpl(),
			MetadataService.class, new MetadataServiceImpl());

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		Object service = services.get(type);
		if (service == null)
			throw new IllegalArgumentException("no platform service " + type.getName());
		return (T) service;
	}
}
