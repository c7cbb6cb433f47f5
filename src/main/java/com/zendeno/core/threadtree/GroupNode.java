package com.zendeno.core.threadtree;

import java.util.ArrayList;
import java.util.List;

/**
 * An intermediate node of the thread view tree: Another level in the hierarchy of thread groups or a container.
 */
public final class GroupNode implements TreeNode {

    /**
     * The kind of group a node represents
     */
    public enum Kind {
        THREAD_GROUP,
        CONTAINER,

        /**
         * All platform threads in a group
         */
        PLATFORM_THREADS
    }

    private final Kind kind;
    private final String label;

    /**
     * Is this a merged thread group?
     */
    private final boolean merged;

    private final List<TreeNode> children = new ArrayList<>();

    /**
     * Caches the computed size number. A value of -1 means that there is no computed size.
     */
    private int cachedSize = -1;

    public GroupNode(Kind kind, String label, boolean merged) {
        this.kind = kind;
        this.label = label;
        this.merged = merged;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * Null if this group node represents all platform threads
     */
    public String getLabel() {
        return label;
    }

    public boolean isMerged() {
        return merged;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    /**
     * Returns (and caches) the number of threads in this subtree.
     */
    public int countLeaves() {
        if (cachedSize < 0) {
            int size = 0;
            for (TreeNode child : children) {
                if (child instanceof GroupNode groupNode)
                    size += groupNode.countLeaves();
                else if (child instanceof SharedStackNode sharedStackNode)
                    size += sharedStackNode.getThreadCount();
                else
                    ++size;
            }
            cachedSize = size;
        }
        return cachedSize;
    }
}
