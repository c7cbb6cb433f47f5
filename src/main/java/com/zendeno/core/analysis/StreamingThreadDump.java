package com.zendeno.core.analysis;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A thread dump that is played to a visitor: the thread containers of the JDK's structured thread dump and their
 * threads, platform and virtual.
 */
public final class StreamingThreadDump implements ThreadDump {

    public enum VisitAction {
        /**
         * Go on with the stack trace of the thread
         */
        STACK_TRACE,
        STOP
    }

    /**
     * Is told about each container, parents before children, and each thread of a container after it. The root
     * container has the index 0 and is not reported.
     */
    public interface StreamingVisitor {
        void onContainer(int index, int parentIndex, String label);

        VisitAction onStackTrace(int index, long id, String name, Thread.State state, boolean daemon, String threadGroupInstanceString);

        /**
         * @return false to stop
         */
        boolean onThread(int index, long id, String name, Thread.State state, boolean daemon, String threadGroupInstanceString, StackTraceElement[] stack);
    }

    private record LiveThread(boolean daemon, String threadGroup) {
    }

    private final List<JsonElement> containers;
    private final Map<Long, LiveThread> liveThreads = new HashMap<>();

    private StreamingThreadDump(List<JsonElement> containers) {
        this.containers = containers;
    }

    /**
     * Dumps the threads of this JVM.
     */
    public static StreamingThreadDump capture() throws IOException {
        Path file = Files.createTempFile("threads", ".json");
        Files.delete(file);
        StreamingThreadDump dump;
        try {
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpThreads(file.toString(), HotSpotDiagnosticMXBean.ThreadDumpFormat.JSON);
            try (Reader reader = Files.newBufferedReader(file)) {
                JsonObject threadDump = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("threadDump");
                dump = new StreamingThreadDump(threadDump.getAsJsonArray("threadContainers").asList());
            }
        } finally {
            Files.deleteIfExists(file);
        }
        // the structured dump has neither the daemon flag nor the thread group: take them from the live threads
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            ThreadGroup group = thread.getThreadGroup();
            dump.liveThreads.put(thread.threadId(), new LiveThread(thread.isDaemon(), group == null ? null : group.getName()));
        }
        return dump;
    }

    public void accept(StreamingVisitor visitor) {
        Map<String, Integer> indexByName = new HashMap<>();
        for (int index = 0; index < containers.size(); index++) {
            JsonObject container = containers.get(index).getAsJsonObject();
            String name = container.get("container").getAsString();
            indexByName.put(name, index);
            JsonElement parent = container.get("parent");
            if (!parent.isJsonNull())
                visitor.onContainer(index, indexByName.getOrDefault(parent.getAsString(), 0), name);

            for (JsonElement element : container.getAsJsonArray("threads")) {
                JsonObject thread = element.getAsJsonObject();
                long id = thread.get("tid").getAsLong();
                String threadName = thread.get("name").getAsString();
                Thread.State state = thread.has("state") ? Thread.State.valueOf(thread.get("state").getAsString()) : null;
                boolean virtual = thread.has("virtual") && thread.get("virtual").getAsBoolean();
                LiveThread live = liveThreads.getOrDefault(id, new LiveThread(virtual, null));

                VisitAction action = visitor.onStackTrace(index, id, threadName, state, live.daemon(), live.threadGroup());
                if (action == VisitAction.STOP)
                    return;
                List<JsonElement> frames = thread.getAsJsonArray("stack").asList();
                StackTraceElement[] stack = new StackTraceElement[frames.size()];
                for (int i = 0; i < stack.length; i++)
                    stack[i] = parseFrame(frames.get(i).getAsString());
                if (!visitor.onThread(index, id, threadName, state, live.daemon(), live.threadGroup(), stack))
                    return;
            }
        }
    }

    /**
     * Parses a frame in the form of {@link StackTraceElement#toString()}, without the class loader and module.
     */
    private static StackTraceElement parseFrame(String frame) {
        int open = frame.lastIndexOf('(');
        String method = frame.substring(0, open);
        int slash = method.lastIndexOf('/');
        // the name of a hidden class ends in /0x...
        if (slash >= 0 && method.startsWith("0x", slash + 1))
            slash = method.lastIndexOf('/', slash - 1);
        method = method.substring(slash + 1);
        int dot = method.lastIndexOf('.');

        String location = frame.substring(open + 1, frame.length() - 1);
        String file = null;
        int line = -1;
        if (location.equals("Native Method")) {
            line = -2;
        } else if (!location.equals("Unknown Source")) {
            int colon = location.lastIndexOf(':');
            file = colon < 0 ? location : location.substring(0, colon);
            if (colon >= 0)
                line = Integer.parseInt(location.substring(colon + 1));
        }
        return new StackTraceElement(method.substring(0, dot), method.substring(dot + 1), file, line);
    }
}
