// Stand-in for the platform class kd.bos.form.control.events.TreeNodeEvent: a tree node clicked or expanded.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
	private final Object nodeId;
	private boolean cancel;

	public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
		super(source);
		// The parentNodeId argument is dropped, so this stub has no getParentNodeId, unlike the
		// platform class, which keeps it and returns it.
		this.nodeId = nodeId;
	}

	public Object getNodeId() {
		return nodeId;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
