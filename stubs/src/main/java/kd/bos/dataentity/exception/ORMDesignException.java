// Stand-in for the platform class kd.bos.dataentity.exception.ORMDesignException: a data entity is used against its type (e.g. an unknown property).
package kd.bos.dataentity.exception;

public class ORMDesignException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ORMDesignException(String message) {
		super(message);
	}
}
