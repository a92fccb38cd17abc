package kd.fi.ai.util;

import kd.bos.context.RequestContext;

/**
 * Values of the request context.
 */
public class ContextUtil {

    /**
     * Id of the current user.
     */
    public static long getUserId() {
        // The context holds the user id as text; a blank or non-numeric id throws
        // NumberFormatException.
        return Long.parseLong(RequestContext.get().getUserId());
    }
}
