// Stand-in for the platform class kd.bos.form.MessageBoxResult: the button the user answered a message box with.
package kd.bos.form;

public enum MessageBoxResult {
	Cancel(2), Yes(6), No(7);

	private final int value;

	MessageBoxResult(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
