package com.zendeno.core.analysis;

import com.zendeno.core.comm.ObjectLookup;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A thread dump as a list of thread snapshots. It also looks up the thread groups of its threads by id.
 */
public final class ListThreadDump implements ThreadDump, ObjectLookup {

    private final List<ThreadSnapshot> threads = new ArrayList<>();
    private final List<ThreadGroupInfo> threadGroups = new ArrayList<>();

    private ListThreadDump() {
    }

    /**
     * Dumps the live platform threads of this JVM.
     */
    public static ListThreadDump capture() {
        ListThreadDump dump = new ListThreadDump();
        Map<ThreadGroup, Long> groupIds = new IdentityHashMap<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            ThreadGroup group = entry.getKey().getThreadGroup();
            // a thread that has ended since has no group
            long groupId = group == null ? -1 : groupIds.computeIfAbsent(group, unused -> {
                dump.threadGroups.add(new ThreadGroupInfo(group.getName()));
                return (long) dump.threadGroups.size() - 1;
            });
            dump.threads.add(new ThreadSnapshot(entry.getKey().threadId(), groupId, List.of(entry.getValue())));
        }
        return dump;
    }

    public List<ThreadSnapshot> getThreads() {
        return threads;
    }

    @Override
    public ThreadGroupInfo lookupById(long id) {
        return id < 0 || id >= threadGroups.size() ? null : threadGroups.get((int) id);
    }
}
