package com.zendeno.core.example;

import com.zendeno.core.analysis.StreamingThreadDump;
import com.zendeno.core.threadtree.GroupNode;
import com.zendeno.core.threadtree.SharedStackNode;
import com.zendeno.core.threadtree.StackTraces;
import com.zendeno.core.threadtree.ThreadLeaf;
import com.zendeno.core.threadtree.TreeBuilder;
import com.zendeno.core.threadtree.TreeNode;
import com.zendeno.core.threadtree.TreeResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Prints the thread tree of this JVM, with two named thread groups of two waiting threads each.
 */
public class ThreadTreeExample {

    public static void main(String[] args) throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        List<Thread> threads = new ArrayList<>();
        for (String groupName : new String[] {"alpha", "beta"}) {
            ThreadGroup group = new ThreadGroup(groupName);
            for (int i = 1; i <= 2; i++) {
                Thread thread = new Thread(group, () -> awaitRelease(release), groupName + "-" + i);
                thread.start();
                threads.add(thread);
            }
        }
        while (threads.stream().anyMatch(thread -> thread.getState() != Thread.State.WAITING))
            Thread.sleep(10);

        try {
            TreeResult result = TreeBuilder.build(StreamingThreadDump.capture(), null);
            System.out.println(result.threadCount() + " threads, " + result.uniqueStackCount() + " distinct stacks");
            print(result.roots(), "");
        } finally {
            release.countDown();
        }
    }

    private static void awaitRelease(CountDownLatch release) {
        try {
            release.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void print(List<TreeNode> nodes, String indent) {
        for (TreeNode node : nodes) {
            switch (node) {
                case GroupNode group -> {
                    String label = switch (group.getKind()) {
                        case PLATFORM_THREADS -> "Platform threads";
                        case THREAD_GROUP -> "Thread group " + group.getLabel();
                        case CONTAINER -> "Container " + group.getLabel();
                    };
                    System.out.println(indent + label + " (" + group.countLeaves() + ")");
                    print(group.getChildren(), indent + "   ");
                }
                case SharedStackNode shared -> {
                    System.out.println(indent + shared.getThreadCount() + " threads at " + top(shared.getFirstThread()));
                    for (ThreadLeaf leaf : shared.getThreads())
                        System.out.println(indent + "   " + leaf.getName() + " " + leaf.getState());
                }
                case ThreadLeaf leaf -> System.out.println(indent + leaf.getName() + " " + leaf.getState() + " at " + top(leaf));
            }
        }
    }

    private static String top(ThreadLeaf leaf) {
        StackTraceElement[] stack = leaf.getStackTrace();
        return stack == null || stack.length == 0 ? "-" : StackTraces.formatElement(stack[0]);
    }
}
