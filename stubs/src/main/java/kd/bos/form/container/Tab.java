// Stand-in for the platform class kd.bos.form.container.Tab: a tab panel; deleting tab pages hides them.
package kd.bos.form.container;

public class Tab extends Container {

	public void deleteControls(String... keys) {
		view.setVisible(false, keys);
	}
}
