package com.zendeno.core.tree;

import java.util.List;

/*
 * A node of a tree that is shown as text: its own line and its children in order.
 */
public interface TreeNode {
	String getText();

	List<? extends TreeNode> getChildren();
}
