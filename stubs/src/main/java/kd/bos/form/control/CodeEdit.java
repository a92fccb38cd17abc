// Stand-in for the platform class kd.bos.form.control.CodeEdit: a code text box; the shell shows its text.
package kd.bos.form.control;

public class CodeEdit extends Control {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
