// Stand-in for the platform class kd.bos.servicehelper.DispatchServiceHelper: calls a method of another app's service in process, found through that app's kd.<cloud>.<app>.servicehelper.ServiceFactory by reflection.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.TypesContainer;

public class DispatchServiceHelper {

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... params) {
		String factoryName = "kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory";
		Class<?> factory;
		try {
			factory = TypesContainer.getOrRegister(factoryName);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException("no service " + serviceName + " of app " + cloudId + "/" + appId
					+ " in this host (" + factoryName + " is missing)", e);
		}
		try {
			Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
			int count = params == null ? 0 : params.length;
			for (Method method : service.getClass().getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == count)
					return method.invoke(service, params);
			}
			throw new IllegalStateException("service " + serviceName + " has no method " + methodName + " with " + count + " arguments");
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
