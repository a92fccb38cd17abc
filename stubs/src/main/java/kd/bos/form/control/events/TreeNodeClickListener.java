// Stand-in for the platform class kd.bos.form.control.events.TreeNodeClickListener: hears tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
	default void treeNodeClick(TreeNodeEvent evt) {
	}

	default void treeNodeDoubleClick(TreeNodeEvent evt) {
	}
}
