// Stand-in for the platform class kd.bos.dlock.DLock: a held lock, released by close.
package kd.bos.dlock;

public interface DLock extends AutoCloseable {

	@Override
	void close();
}
