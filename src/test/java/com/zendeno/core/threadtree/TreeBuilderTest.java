package com.zendeno.core.threadtree;

import com.zendeno.core.analysis.ListThreadDump;
import com.zendeno.core.analysis.StreamingThreadDump;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class TreeBuilderTest {

    @Test
    void listDumpGroupsThreadsAndMergesIdenticalStacks() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        ThreadGroup group = new ThreadGroup("merge-group");
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Thread thread = new Thread(group, () -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
            thread.start();
            threads.add(thread);
        }
        try {
            while (threads.stream().anyMatch(thread -> thread.getState() != Thread.State.WAITING))
                Thread.sleep(5);
            ListThreadDump dump = ListThreadDump.capture();
            TreeResult result = TreeBuilder.build(dump, dump);

            assertEquals(dump.getThreads().size(), result.threadCount());
            GroupNode node = (GroupNode) result.roots().stream()
                    .filter(root -> root instanceof GroupNode g && "merge-group".equals(g.getLabel())).findFirst().orElseThrow();
            assertEquals(GroupNode.Kind.THREAD_GROUP, node.getKind());
            SharedStackNode shared = assertInstanceOf(SharedStackNode.class, node.getChildren().getFirst());
            assertEquals(1, node.getChildren().size());
            assertEquals(threads.stream().map(Thread::threadId).collect(Collectors.toSet()),
                    shared.getThreads().stream().map(ThreadLeaf::getThreadId).collect(Collectors.toSet()));
            assertEquals(3, node.countLeaves());
        } finally {
            release.countDown();
        }
        assertEquals(List.of("a.B.m:12", "a.B.n"), StackTraces.formatElements(new StackTraceElement[] {
                new StackTraceElement("a.B", "m", "B.java", 12), new StackTraceElement("a.B", "n", null, -2)}));
    }

    @Test
    void cancelledStreamingBuildStopsWhereTheTokenSays() throws Exception {
        StreamingThreadDump dump = StreamingThreadDump.capture();
        int all = TreeBuilder.build(dump, null).threadCount();
        assertTrue(all > 3, "threads: " + all);

        assertEquals(3, TreeBuilder.buildWithCancel(dump, null, cancelAfter(3)).threadCount());
        TreeResult uncancelled = TreeBuilder.buildWithCancel(dump, null, cancelAfter(Integer.MAX_VALUE));
        assertEquals(all, uncancelled.threadCount());
        assertTrue(uncancelled.streaming());
    }

    private static TreeBuilder.CancelToken cancelAfter(int threads) {
        return new TreeBuilder.CancelToken() {
            private int asked;
            private boolean cancelled;

            @Override
            public boolean isCancelled() {
                return cancelled || ++asked > threads;
            }

            @Override
            public void cancel() {
                cancelled = true;
            }
        };
    }
}
