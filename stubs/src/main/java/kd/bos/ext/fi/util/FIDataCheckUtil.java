// Stand-in for the platform class kd.bos.ext.fi.util.FIDataCheckUtil: runs of the finance data checks: nothing here asks a check to stop, and the results they report are kept for the shell to print.
package kd.bos.ext.fi.util;

import java.util.ArrayList;
import java.util.List;

public class FIDataCheckUtil {

	private static final List<String> results = new ArrayList<>();

	public static boolean isStop() {
		return false;
	}

	public static synchronized void saveResult(String appId, String checkId, boolean passed, String message, String taskClass) {
		results.add(appId + "/" + checkId + " " + (passed ? "passed" : "failed") + ": " + message + " (" + taskClass + ")");
	}

	public static synchronized List<String> getResults() {
		return new ArrayList<>(results);
	}
}
