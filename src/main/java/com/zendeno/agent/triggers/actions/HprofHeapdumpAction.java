/*
 * Writes a heap dump in HPROF format through the JVM's own heap dump facility
 * (HotSpotDiagnosticMXBean.dumpHeap). That facility has one format and no allocation stack
 * traces, so the dump looks the same whichever of those the caller asks for.
 */
package com.zendeno.agent.triggers.actions;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.agent.util.logging.Log;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class HprofHeapdumpAction {
    private static final String HPROF_SUFFIX = ".hprof";

    private HprofHeapdumpAction() {
    }

    /**
     * Suffix of a temp file for a dump. The JVM writes HPROF either way.
     */
    public static String getTempSuffix(boolean dump2) {
        return HPROF_SUFFIX;
    }

    /**
     * Dumps the heap to outFile, replacing a file that is there, and returns outFile. With
     * liveOnly, only reachable objects are dumped. The JVM only writes to names that end with
     * .hprof, so any other name gets the dump moved to it afterwards.
     */
    public static String triggerHprofDump(Log log, String outFile, boolean allocStackTraces,
                                          boolean liveOnly, boolean dump2) throws IOException {
        File target = new File(outFile);
        File dumpFile = outFile.endsWith(HPROF_SUFFIX) ? target : new File(outFile + HPROF_SUFFIX);
        Files.deleteIfExists(dumpFile.toPath());
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
                .dumpHeap(dumpFile.getPath(), liveOnly);
        if (dumpFile != target) {
            Files.move(dumpFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        log.info("Heap dump written to " + outFile);
        return outFile;
    }
}
