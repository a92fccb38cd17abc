package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

/**
 * The nodes of an entity's field tree, each naming its parent, and the fields left out of the tree
 * because an expression cannot use them.
 */
public class EntityFieldTreeResult {

	/**
	 * Flat list in the order added, each parent ahead of its children; buildBillTree links them by
	 * parent id.
	 */
	private final List<TreeNode> nodes = new ArrayList<>();
	/**
	 * Insertion order kept; a name met in several entries is listed once.
	 */
	private final Set<String> nonFields = new LinkedHashSet<>();

	public List<TreeNode> getNodes() {
		return nodes;
	}

	public Set<String> getNonFields() {
		return nonFields;
	}
}
