// Stand-in for the platform class kd.bos.form.StyleCss: a child form's size (nothing is drawn, so it is not kept).
package kd.bos.form;

public class StyleCss {

	public void setWidth(String width) {
	}

	public void setHeight(String height) {
	}
}
