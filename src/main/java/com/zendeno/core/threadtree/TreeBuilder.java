package com.zendeno.core.threadtree;

import com.zendeno.agent.util.collection.IntArrays;
import com.zendeno.agent.util.collection.IntIntHashMap;
import com.zendeno.agent.util.collection.IntIntMap;
import com.zendeno.agent.util.collection.IntObjectHashMap;
import com.zendeno.agent.util.collection.IntObjectMap;
import com.zendeno.core.analysis.ListThreadDump;
import com.zendeno.core.analysis.StreamingThreadDump;
import com.zendeno.core.analysis.ThreadDump;
import com.zendeno.core.analysis.ThreadGroupInfo;
import com.zendeno.core.analysis.ThreadSnapshot;
import com.zendeno.core.comm.ObjectLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Builds tree nodes from the thread dump.
 */
public final class TreeBuilder {

    /**
     * Cooperative cancellation of a tree build.
     */
    public interface CancelToken {
        boolean isCancelled();

        void cancel();
    }

    private TreeBuilder() {
    }

    /**
     * Builds the tree from the dump.
     *
     * @param threadLookup may be null
     */
    public static TreeResult build(ThreadDump dump, ObjectLookup threadLookup) {
        return buildWithCancel(dump, threadLookup, null);
    }

    /**
     * Builds the tree from the dump. Threads that share the same stack are merged into a single node.
     *
     * @param threadLookup may be null
     * @param cancelToken may be null
     */
    public static TreeResult buildWithCancel(ThreadDump dump, ObjectLookup threadLookup, CancelToken cancelToken) {
        if (dump instanceof ListThreadDump listThreadDump)
            return buildFromSnapshot(listThreadDump, threadLookup);
        if (dump instanceof StreamingThreadDump streamingThreadDump)
            return buildStreaming(streamingThreadDump, cancelToken);
        throw new IllegalArgumentException("Unsupported thread dump " + dump.getClass());
    }

    /**
     * Builds the tree from a list dump.
     */
    private static TreeResult buildFromSnapshot(ListThreadDump threadDump, ObjectLookup threadLookup) {
        // group the threads by thread group name and by stack
        Map<String, Map<List<?>, List<ThreadSnapshot>>> threadGroups = new LinkedHashMap<>();
        int failedThreads = 0;
        for (ThreadSnapshot threadSnapshot : threadDump.getThreads()) {
            ThreadGroupInfo threadGroupInfo = threadLookup == null ? null : threadSnapshot.getThreadGroupInfo(threadLookup);
            if (threadGroupInfo == null) {
                ++failedThreads;
                continue;
            }

            threadGroups
                    .computeIfAbsent(threadGroupInfo.getGroupName(), unused -> new LinkedHashMap<>())
                    .computeIfAbsent(threadSnapshot.getStackFrames(), unused -> new ArrayList<>())
                    .add(threadSnapshot);
        }

        List<TreeNode> rootChildren = new ArrayList<>();
        Map<String, GroupNode> createdGroupNodes = new LinkedHashMap<>();
        int uniqueSnapshotCount = 0;

        for (Map.Entry<String, Map<List<?>, List<ThreadSnapshot>>> entry : threadGroups.entrySet()) {
            String threadGroupName = entry.getKey();
            List<TreeNode> currentChildren;
            if (threadGroupName == null || threadGroupName.isBlank()) {
                currentChildren = rootChildren;
            } else {
                GroupNode groupNode = createdGroupNodes.get(threadGroupName);
                if (groupNode == null) {
                    groupNode = new GroupNode(GroupNode.Kind.THREAD_GROUP, threadGroupName, false);
                    createdGroupNodes.put(threadGroupName, groupNode);
                    rootChildren.add(groupNode);
                }
                currentChildren = groupNode.getChildren();
            }

            for (List<ThreadSnapshot> snapshots : entry.getValue().values()) {
                ++uniqueSnapshotCount;
                if (snapshots.size() == 1) {
                    ThreadLeaf leaf = new ThreadLeaf(snapshots.getFirst());
                    currentChildren.add(leaf);
                } else {
                    ThreadLeaf firstLeaf = new ThreadLeaf(snapshots.getFirst());
                    SharedStackNode sharedStackNode = new SharedStackNode(firstLeaf);
                    for (int i = 1; i < snapshots.size(); ++i)
                        sharedStackNode.getThreads().add(new ThreadLeaf(snapshots.get(i)));
                    currentChildren.add(sharedStackNode);
                }
            }
        }

        return new TreeResult(rootChildren, false, threadDump.getThreads().size(), failedThreads, uniqueSnapshotCount, 0);
    }

    /**
     * Builds the tree from a streaming dump by consuming its visitor callbacks directly.
     */
    private static TreeResult buildStreaming(StreamingThreadDump threadDump, CancelToken cancelToken) {
        StreamingTreeBuilder builder = new StreamingTreeBuilder(cancelToken);
        threadDump.accept(builder);
        return builder.finish();
    }

    /**
     * Accumulates stack traces and containers while a streaming dump is played and merges them incrementally.
     */
    private static class StreamingTreeBuilder implements StreamingThreadDump.StreamingVisitor {

        private final List<TreeNode> roots = new ArrayList<>();

        /**
         * Container nodes keyed by their index. The parent index 0 stands for the tree root.
         */
        private final IntObjectMap<GroupNode> containersByIndex = new IntObjectHashMap<>();
        /**
         * Keyed by the container index: The child list that the container node was added to.
         */
        private final IntObjectMap<List<TreeNode>> parentListByIndex = new IntObjectHashMap<>();
        private final IntIntMap parentIndexByIndex = new IntIntHashMap();
        private final IntIntMap depthByIndex = new IntIntHashMap();

        private final Map<StackKey, ThreadLeaf> threadsByStack = new HashMap<>();
        private final Map<StackKey, SharedStackNode> groupsByStack = new HashMap<>();
        private final Map<StackKey, List<TreeNode>> listByStack = new HashMap<>();

        private List<TreeNode> current = roots;
        private int threadCount;
        private int uniqueThreadCount;
        private final CancelToken cancelToken;

        private StreamingTreeBuilder(CancelToken cancelToken) {
            this.cancelToken = cancelToken;
        }

        @Override
        public void onContainer(int index, int parentIndex, String label) {
            GroupNode node = new GroupNode(GroupNode.Kind.CONTAINER, label, false);

            List<TreeNode> parentList = parentIndex == 0 ? roots : childrenOf(containersByIndex.get(parentIndex));
            parentList.add(node);
            containersByIndex.put(index, node);
            parentListByIndex.put(index, parentList);
            parentIndexByIndex.put(index, parentIndex);
            depthByIndex.put(index, parentIndex == 0 ? 1 : depthByIndex.get(parentIndex) + 1);
        }

        @Override
        public StreamingThreadDump.VisitAction onStackTrace(int index, long id, String name, Thread.State state, boolean daemon, String threadGroupInstanceString) {
            if (cancelToken != null) {
                if (cancelToken.isCancelled())
                    return StreamingThreadDump.VisitAction.STOP;
            }
            ++threadCount;

            // Daemon threads go directly below their container, other threads below the platform threads node
            GroupNode foldNode = containersByIndex.get(index);
            if (daemon) {
                current = foldNode == null ? roots : foldNode.getChildren();
            } else if (foldNode == null || depthByIndex.get(index) == 1) {
                current = resolveGroupPath(threadGroupInstanceString == null ? List.of() : List.of(threadGroupInstanceString), false);
            } else {
                // Use the labels of the nested containers as the thread group path
                List<String> foldNodeGroupHierarchy = new ArrayList<>();
                for (int ancestor = index; ancestor != 0; ancestor = parentIndexByIndex.get(ancestor)) {
                    GroupNode ancestorFoldNode = containersByIndex.get(ancestor);
                    if (ancestorFoldNode == null)
                        break;
                    foldNodeGroupHierarchy.addFirst(ancestorFoldNode.getLabel());
                }
                current = resolveGroupPath(foldNodeGroupHierarchy, true);
            }
            return StreamingThreadDump.VisitAction.STACK_TRACE;
        }

        @Override
        public boolean onThread(int index, long id, String name, Thread.State state, boolean daemon, String threadGroupInstanceString, StackTraceElement[] stackTraceElements) {
            StackKey key = new StackKey(index, daemon, threadGroupInstanceString, stackTraceElements);

            // If the stack is already shared by several threads: Add another leaf to the shared stack node
            SharedStackNode node = groupsByStack.get(key);
            if (node != null) {
                node.getThreads().add(new ThreadLeaf(id, name, state, daemon, null));
                return true;
            }

            // If the stack was seen before and not yet merged: Create a shared stack node from the already
            // added leaf node
            ThreadLeaf leaf = threadsByStack.get(key);
            if (leaf != null) {
                SharedStackNode sharedStackNode = new SharedStackNode(leaf);
                sharedStackNode.getThreads().add(new ThreadLeaf(id, name, state, daemon, null));

                // Replace the thread leaf in its parent list by the shared stack node
                List<TreeNode> list = listByStack.get(key);
                list.remove(leaf);
                list.add(sharedStackNode);

                threadsByStack.remove(key);
                groupsByStack.put(key, sharedStackNode);
                return true;
            }

            leaf = new ThreadLeaf(id, name, state, daemon, stackTraceElements);
            current.add(leaf);
            threadsByStack.put(key, leaf);
            listByStack.put(key, current);
            ++uniqueThreadCount;
            return true;
        }

        /**
         * Creates the thread group nodes matching the given path below the platform threads node and returns the
         * child list of the deepest one.
         */
        private List<TreeNode> resolveGroupPath(List<String> path, boolean mergedGroups) {
            // Look for the group node for the platform thread group
            GroupNode platformGroupNode = findGroup(roots, null);
            if (platformGroupNode == null) {
                platformGroupNode = new GroupNode(GroupNode.Kind.PLATFORM_THREADS, null, false);
                roots.add(platformGroupNode);
            }

            List<TreeNode> level = platformGroupNode.getChildren();
            for (String groupName : path) {
                GroupNode groupNode = findGroup(level, groupName);
                if (groupNode == null) {
                    groupNode = new GroupNode(GroupNode.Kind.THREAD_GROUP, groupName, mergedGroups);
                    level.add(groupNode);
                }

                level = groupNode.getChildren();
            }
            return level;
        }

        private GroupNode findGroup(List<TreeNode> level, String label) {
            for (TreeNode node : level) {
                if (node instanceof GroupNode groupNode && groupNode.getKind() != GroupNode.Kind.CONTAINER && Objects.equals(groupNode.getLabel(), label))
                    return groupNode;
            }
            return null;
        }

        /**
         * Returns the root list if there is no node
         */
        private List<TreeNode> childrenOf(GroupNode node) {
            return node == null ? roots : node.getChildren();
        }

        /**
         * Finalizes the tree from all registered folder nodes by removing empty folder nodes from their parent lists.
         */
        TreeResult finish() {
            int[] nodeIndexes = containersByIndex.keySet().toArray();
            // ensure deepest nodes are processed first so that empty child folder nodes are removed before the parent
            // is evaluated
            IntArrays.sort(nodeIndexes, (o1, o2) -> Integer.compare(depthByIndex.get(o2), depthByIndex.get(o1)));

            // Remove empty folder nodes
            for (int nodeIndex : nodeIndexes) {
                GroupNode node = containersByIndex.get(nodeIndex);
                if (node.getChildren().isEmpty())
                    parentListByIndex.get(nodeIndex).remove(node);
            }

            return new TreeResult(roots, true, threadCount, 0, uniqueThreadCount, containersByIndex.size());
        }
    }
}
