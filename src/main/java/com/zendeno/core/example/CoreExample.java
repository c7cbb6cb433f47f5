package com.zendeno.core.example;

import com.zendeno.agent.data.ConsolidatedPoint;
import com.zendeno.core.fit.CurveFitting;
import com.zendeno.core.fit.FitReport;
import com.zendeno.core.fit.FitResult;
import com.zendeno.core.analysis.StreamingThreadDump;
import com.zendeno.core.threadtree.GroupNode;
import com.zendeno.core.threadtree.SharedStackNode;
import com.zendeno.core.threadtree.StackTraces;
import com.zendeno.core.threadtree.ThreadLeaf;
import com.zendeno.core.threadtree.TreeBuilder;
import com.zendeno.core.threadtree.TreeNode;
import com.zendeno.core.threadtree.TreeResult;
import com.zendeno.core.util.TreeTextVisitor;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.core.heap.HprofReader;
import com.zendeno.core.heap.ProfileData;
import com.zendeno.core.heap.StringResolver;
import com.zendeno.core.model.ClassInfo;

import java.util.ArrayList;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * A short run of the core library; the first argument selects the job:
 * <pre>
 * fit x1 count1 sum1 x2 count2 sum2 ...   fits every curve type to the points and prints the report
 * threads                                  prints the thread tree of this JVM, with two named thread groups
 * heap                                     fills a HashMap and an ArrayList, dumps this JVM's heap, reads the dump
 *                                          and prints both collections as the collection walker finds them there
 * </pre>
 */
public class CoreExample {

    static final Map<String, String> COLORS = new HashMap<String, String>();
    static final List<String> PLANETS = new ArrayList<String>();

    public static void main(String[] args) throws Exception {
        String job = args.length > 0 ? args[0] : "";
        String[] jobArgs = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        if (job.equals("fit") && jobArgs.length % 3 == 0)
            fit(jobArgs);
        else if (job.equals("threads"))
            threads();
        else if (job.equals("heap"))
            heap();
        else
            System.err.println("usage: CoreExample fit x1 count1 sum1 x2 count2 sum2 ... | threads | heap");
    }

    private static void fit(String[] args) {
        List<ConsolidatedPoint> points = new ArrayList<ConsolidatedPoint>();
        for (int i = 0; i < args.length; i += 3)
            points.add(new ConsolidatedPoint(Double.parseDouble(args[i]), Long.parseLong(args[i + 1]), Double.parseDouble(args[i + 2])));

        FitReport report = CurveFitting.fit(points, 1);
        for (FitResult result : report.getResults().values()) {
            System.out.printf(Locale.ROOT, "%-12s r2 = %8.5f  sse = %10.4g  parameters = %s%n", result.getType(),
                    result.getRSquared(), result.getSumSquaredErrors(), Arrays.toString(result.getParameters()));
        }
        if (report.getBestType() != null)
            System.out.println("best fit: " + report.getBestType());
        else
            System.out.println("no fit: at least " + CurveFitting.MIN_POINTS + " points are needed");
    }

    private static void threads() throws IOException {
        CountDownLatch release = new CountDownLatch(1);
        List<Thread> threads = new ArrayList<Thread>();
        for (String groupName : new String[] {"alpha", "beta"}) {
            ThreadGroup group = new ThreadGroup(groupName);
            for (int i = 1; i <= 2; i++) {
                Thread thread = new Thread(group, () -> awaitRelease(release), groupName + "-" + i);
                thread.start();
                threads.add(thread);
            }
        }
        try {
            while (threads.stream().anyMatch(thread -> thread.getState() != Thread.State.WAITING))
                Thread.sleep(10);
            TreeResult result = TreeBuilder.build(StreamingThreadDump.capture(), null);
            System.out.println(result.threadCount() + " threads, " + result.uniqueStackCount() + " distinct stacks");
            TreeTextVisitor visitor = new TreeTextVisitor();
            for (TreeNode node : result.roots())
                visitor.visit(textNode(node));
            System.out.print(visitor.getOutput());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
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

    /** A thread tree node as a line of text with its children, for TreeTextVisitor. */
    private record TextNode(String getText, List<TextNode> getChildren) implements com.zendeno.core.tree.TreeNode {
    }

    private static TextNode textNode(TreeNode node) {
        List<TextNode> children = new ArrayList<TextNode>();
        return switch (node) {
            case GroupNode group -> {
                String label = switch (group.getKind()) {
                    case PLATFORM_THREADS -> "Platform threads";
                    case THREAD_GROUP -> "Thread group " + group.getLabel();
                    case CONTAINER -> "Container " + group.getLabel();
                };
                group.getChildren().forEach(child -> children.add(textNode(child)));
                yield new TextNode(label + " (" + group.countLeaves() + ")", children);
            }
            case SharedStackNode shared -> {
                shared.getThreads().forEach(leaf -> children.add(new TextNode(leaf.getName() + " " + leaf.getState(), List.of())));
                yield new TextNode(shared.getThreadCount() + " threads at " + top(shared.getFirstThread()), children);
            }
            case ThreadLeaf leaf -> new TextNode(leaf.getName() + " " + leaf.getState() + " at " + top(leaf), children);
        };
    }

    private static String top(ThreadLeaf leaf) {
        StackTraceElement[] stack = leaf.getStackTrace();
        return stack == null || stack.length == 0 ? "-" : StackTraces.formatElement(stack[0]);
    }

    private static void heap() throws IOException {
        COLORS.put("apple", "red");
        COLORS.put("banana", "yellow");
        COLORS.put("plum", "purple");
        PLANETS.add("Mercury");
        PLANETS.add("Venus");
        PLANETS.add("Earth");

        Path dir = Files.createTempDirectory("heapwalk");
        File dump = dir.resolve("example.hprof").toFile();
        try {
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);
            System.out.println("Heap dump written: " + dump.length() + " bytes");
            try (ProfileData snapshot = HprofReader.read(dump)) {
                StringResolver strings = snapshot.getStringResolver();
                System.out.println("HashMap COLORS:");
                String[] key = {null};
                snapshot.getReferenceWalker().walk(staticId(snapshot, "COLORS"), false, (id, isKey) -> {
                    if (isKey)
                        key[0] = strings.resolve(id);
                    else
                        System.out.println("  " + key[0] + " -> " + strings.resolve(id));
                });
                System.out.println("ArrayList PLANETS:");
                snapshot.getReferenceWalker().walk(staticId(snapshot, "PLANETS"), false,
                        (id, isKey) -> System.out.println("  " + strings.resolve(id)));
            }
        } finally {
            Files.deleteIfExists(dump.toPath());
            Files.deleteIfExists(dir);
        }
    }

    /** The snapshot id of the object a static field of this class refers to. */
    private static int staticId(ProfileData snapshot, String field) {
        for (Iterator<ClassInfo> it = snapshot.getClassMap().getClasses().classIterator(); it.hasNext(); ) {
            ClassInfo ci = it.next();
            if (ci.getName().equals(CoreExample.class.getName())) {
                List<Object> values = snapshot.getClassStatics().get(ci).getValues(snapshot.getValueContext());
                for (int i = 0; i < ci.getStaticFields().size(); i++) {
                    if (ci.getStaticFields().get(i).getName().equals(field))
                        return (Integer) values.get(i);
                }
            }
        }
        throw new IllegalStateException(field + " is not in the dump");
    }
}
