// Stand-in for the platform class kd.bos.ext.fi.ai.FIDataCheckTask: a data check of a finance app; true when the data passed.
package kd.bos.ext.fi.ai;

public interface FIDataCheckTask {

	boolean execute();
}
