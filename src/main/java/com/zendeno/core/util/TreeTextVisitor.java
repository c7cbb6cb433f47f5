/*
 * Renders a tree as text, one node per line, indenting each node three spaces for every enter not
 * yet matched by an exit.
 */
package com.zendeno.core.util;

import com.zendeno.core.tree.TreeNode;

public class TreeTextVisitor extends AbstractTreeVisitor {
	public TreeTextVisitor() {
		buffer = new StringBuffer();
		indent = 0;
	}

	public boolean enter(TreeNode node) {
		buffer.append(" ".repeat(indent));
		buffer.append(node.getText());
		buffer.append("\n");
		// exit undoes this, so a node two levels down gets six spaces.
		indent += 3;
		return true;
	}

	public void exit(TreeNode node) {
		indent -= 3;
	}

	public String getOutput() {
		return buffer.toString();
	}

	private StringBuffer buffer;
	private int indent;

	@Override
	public void postVisit(Object o) {
		exit((TreeNode)o);
	}

	@Override
	public boolean preVisit(Object o) {
		return enter((TreeNode)o);
	}
}
