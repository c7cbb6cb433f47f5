/*
 * Walks a tree of TreeNodes depth first: preVisit on each node, then its children if preVisit
 * returned true, then postVisit, which every preVisit gets.
 */
package com.zendeno.core.util;

import com.zendeno.core.tree.TreeNode;

public abstract class AbstractTreeVisitor {
	public abstract boolean preVisit(Object node);

	public abstract void postVisit(Object node);

	public void visit(TreeNode node) {
		if (preVisit(node)) {
			for (TreeNode child : node.getChildren())
				visit(child);
		}
		postVisit(node);
	}
}
