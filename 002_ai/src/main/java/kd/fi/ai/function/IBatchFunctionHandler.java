package kd.fi.ai.function;

import java.util.Map;
import java.util.Set;

/**
 * Computes many calls of one formula function at once. The result maps each call to its value;
 * a call missing from the map has no value.
 */
public interface IBatchFunctionHandler {

    /**
     * The set holds distinct calls, equal by name and arguments.
     */
    Map<Function, Object> execute(Set<Function> functions);
}
