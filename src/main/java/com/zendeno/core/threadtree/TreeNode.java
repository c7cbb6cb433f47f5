package com.zendeno.core.threadtree;

/**
 * A node in the thread tree: a group node, a node for threads with a shared stack or a single thread.
 */
public sealed interface TreeNode permits GroupNode, SharedStackNode, ThreadLeaf {
}
