// Stand-in for the platform class kd.bos.entity.formula.OutValue: a holder a method fills with a value it finds.
package kd.bos.entity.formula;

public class OutValue<T> {

	private T value;

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
