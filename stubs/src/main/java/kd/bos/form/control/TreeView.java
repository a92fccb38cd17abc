// Stand-in for the platform class kd.bos.form.control.TreeView: a tree control; `node <key> <id>` in the shell clicks a node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * In this stub the tree is kept in memory: addNode replaces a root with the same id, find searches
 * only below the roots, and treeNodeClick sets the focus itself, using a new node built from the
 * ids when none is found, before it notifies a copy of the click listeners.
 */
public class TreeView extends Control {
	private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
	private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
	private final List<TreeNode> roots = new ArrayList<>();
	private final TreeState treeState = new TreeState();
	private boolean rootVisible = true;

	/** The focused node of a tree. */
	public static class TreeState {
		private TreeNode focusNode;

		public List<String> getSelectedNodeId() {
			List<String> ids = new ArrayList<>();
			if (focusNode != null)
				ids.add(focusNode.getId());
			return ids;
		}

		public List<Map<String, Object>> getSelectedNodes() {
			List<Map<String, Object>> nodes = new ArrayList<>();
			if (focusNode != null)
				nodes.add(getFocusNode());
			return nodes;
		}

		public String getFocusNodeId() {
			return focusNode == null ? null : focusNode.getId();
		}

		/** The focused node as the client sends it: id, parentid, text, isParent. */
		public Map<String, Object> getFocusNode() {
			if (focusNode == null)
				return null;
			Map<String, Object> node = new HashMap<>();
			node.put("id", focusNode.getId());
			node.put("parentid", focusNode.getParentid());
			node.put("text", focusNode.getText());
			node.put("isParent", focusNode.getChildren() != null && !focusNode.getChildren().isEmpty());
			return node;
		}
	}

	public TreeState getTreeState() {
		return treeState;
	}

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		clickListeners.add(listener);
	}

	public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
		queryListeners.add(listener);
	}

	public void setRootVisible(boolean rootVisible) {
		this.rootVisible = rootVisible;
	}

	public void addNode(TreeNode node) {
		roots.removeIf(n -> n.getId() != null && n.getId().equals(node.getId()));
		roots.add(node);
	}

	public void updateNode(TreeNode node) {
		for (int i = 0; i < roots.size(); i++)
			if (roots.get(i).getId() != null && roots.get(i).getId().equals(node.getId())) {
				roots.set(i, node);
				return;
			}
		TreeNode parent = find(node.getParentid());
		if (parent != null && parent.getChildren() != null)
			parent.getChildren().replaceAll(n -> n.getId() != null && n.getId().equals(node.getId()) ? node : n);
	}

	public void focusNode(TreeNode node) {
		treeState.focusNode = node;
	}

	public TreeNode find(String id) {
		for (TreeNode root : roots) {
			TreeNode found = root.getTreeNode(id);
			if (found != null)
				return found;
		}
		return null;
	}

	/** A node clicked (by the user or by code): it gets the focus, the click listeners hear it. */
	public void treeNodeClick(String parentId, String nodeId) {
		TreeNode node = find(nodeId);
		treeState.focusNode = node != null ? node : new TreeNode(parentId, nodeId, nodeId);
		TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
		for (TreeNodeClickListener listener : new ArrayList<>(clickListeners))
			listener.treeNodeClick(evt);
	}

	/** A node expanded: the query listeners may add its children. */
	public void expand(String nodeId) {
		TreeNode node = find(nodeId);
		TreeNodeEvent evt = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
		for (TreeNodeQueryListener listener : new ArrayList<>(queryListeners))
			listener.queryTreeNodeChildren(evt);
	}
}
