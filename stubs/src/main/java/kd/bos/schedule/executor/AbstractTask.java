// Stand-in for the platform class kd.bos.schedule.executor.AbstractTask: a scheduled task; the host runs execute with the request context and the job's parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

	public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
