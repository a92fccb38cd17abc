// Stand-in for the platform class kd.bos.form.OpenStyle: where and how a form opens; the shell opens every form over the current one.
package kd.bos.form;

public class OpenStyle {
	private ShowType showType = ShowType.MainNewTabPage;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	/** The panel of the parent the form opens in (the shell opens it over the parent). */
	public void setTargetKey(String targetKey) {
	}

	public void setInlineStyleCss(StyleCss inlineStyleCss) {
	}
}
