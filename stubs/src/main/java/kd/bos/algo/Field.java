// Stand-in for the platform class kd.bos.algo.Field: a named column of a DataSet with its value class.
package kd.bos.algo;

public class Field {

	private final String name;
	private final Class<?> type;

	public Field(String name, Class<?> type) {
		this.name = name;
		this.type = type == null ? Object.class : type;
	}

	public String getName() {
		return name;
	}

	public Class<?> getType() {
		return type;
	}
}
