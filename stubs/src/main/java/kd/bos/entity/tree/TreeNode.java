// Stand-in for the platform class kd.bos.entity.tree.TreeNode: a node of a tree control, with its children.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
	private static final long serialVersionUID = 1L;
	private String parentid;
	private String id;
	private String text;
	private String type;
	private Object data;
	private boolean isOpened;
	private boolean leaf;
	private List<TreeNode> children;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public boolean getIsOpened() {
		return isOpened;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void addChild(TreeNode child) {
		if (children == null)
			children = new ArrayList<>();
		children.add(child);
	}

	/** This node or the first node below it with the id; null when none. */
	public TreeNode getTreeNode(String id) {
		return getTreeNode(id, Integer.MAX_VALUE);
	}

	/** As getTreeNode(id), searching at most depth levels below this node. */
	public TreeNode getTreeNode(String id, int depth) {
		if (id != null && id.equals(this.id))
			return this;
		if (children == null || depth <= 0)
			return null;
		for (TreeNode child : children) {
			TreeNode found = child.getTreeNode(id, depth - 1);
			if (found != null)
				return found;
		}
		return null;
	}
}
