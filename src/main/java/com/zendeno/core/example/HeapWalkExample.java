package com.zendeno.core.example;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.core.heap.HprofReader;
import com.zendeno.core.heap.ProfileData;
import com.zendeno.core.heap.StringResolver;
import com.zendeno.core.model.ClassInfo;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fills a HashMap and an ArrayList, dumps this JVM's heap, reads the dump back as a snapshot and
 * prints the content of both collections as the collection walker finds it there.
 */
public class HeapWalkExample {

    static final Map<String, String> COLORS = new HashMap<>();
    static final List<String> PLANETS = new ArrayList<>();

    public static void main(String[] args) throws IOException {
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
                    if (isKey) {
                        key[0] = strings.resolve(id);
                    } else {
                        System.out.println("  " + key[0] + " -> " + strings.resolve(id));
                    }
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
            if (ci.getName().equals(HeapWalkExample.class.getName())) {
                List<Object> values = snapshot.getClassStatics().get(ci).getValues(snapshot.getValueContext());
                for (int i = 0; i < ci.getStaticFields().size(); i++) {
                    if (ci.getStaticFields().get(i).getName().equals(field)) {
                        return (Integer) values.get(i);
                    }
                }
            }
        }
        throw new IllegalStateException(field + " is not in the dump");
    }
}
