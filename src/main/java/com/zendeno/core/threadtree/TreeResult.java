package com.zendeno.core.threadtree;

import java.util.List;

/**
 * The built tree with its counts.
 *
 * @param failedThreads the threads left out because their thread group was not found
 * @param uniqueStackCount the number of distinct stacks
 */
public record TreeResult(List<TreeNode> roots, boolean streaming, int threadCount, int failedThreads,
                         int uniqueStackCount, int containerCount) {
}
