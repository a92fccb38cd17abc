/*
 * Builds field trees of the general-ledger voucher with BuildTree in three configurations and
 * checks, by key, which nodes each tree has.
 */
package kd.fi.ai.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.tree.TreeNode;
import kd.fi.ai.ExpressionType;

public class BuildTreeTest {

	/** The field tree the template's setting forms offer: entries on request, ids in braces for dynamic text, filtered by field class. */
	@Test
	public void fieldTreeOfABill() {
		MainEntityType voucher = BuildTree.getMainType(null, "gl_voucher");
		// With the fourth argument true, this tree has the entries node and dotted paths such as
		// org.number, but no plain id node.
		TreeNode all = BuildTree.buildTree(voucher, "gl_voucher", ExpressionType.Formula, true, null, false);
		assertNotNull(all.getTreeNode("org"));
		assertNotNull(all.getTreeNode("org.number"));
		assertNotNull(all.getTreeNode("entries"));
		assertNull(all.getTreeNode("id"));

		TreeNode header = BuildTree.buildTree(voucher, "gl_voucher", ExpressionType.DynamicText, false, null, true);
		assertNull(header.getTreeNode("entries"));
		assertNotNull(header.getTreeNode("{bizdate}"));
		assertNotNull(header.getTreeNode("{id}"));

		// Filtering by AmountProp keeps amount fields such as debitlocamount and drops the date
		// field bizdate.
		TreeNode amounts = BuildTree.buildTree(voucher, "gl_voucher", ExpressionType.Formula, false, AmountProp.class, false);
		assertNotNull(amounts.getTreeNode("debitlocamount"));
		assertNull(amounts.getTreeNode("bizdate"));
	}
}
