package com.zendeno.core.example;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreExampleTest {

    private static String run(String args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            CoreExample.main(args.split(" "));
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void fitJobPrintsReportWithLinearAsBest() throws Exception {
        String text = run("fit 1 1 3.1 2 1 4.9 3 1 7.2 4 1 8.8 5 1 11.1 6 1 13.0 7 1 14.9 8 1 17.2 9 1 18.9 10 1 21.1");
        assertTrue(text.contains("Quadratic") && text.contains("n log n"), text);
        assertTrue(text.endsWith("best fit: Linear" + System.lineSeparator()), text);
    }

    @Test
    void threadsJobPrintsBothGroupsAsText() throws Exception {
        String text = run("threads");
        assertTrue(text.contains("   Thread group alpha (2)\n      2 threads at ") && text.contains("         beta-2 WAITING\n"), text);
    }

    @Test
    void heapJobPrintsWhatItPutIn() throws Exception {
        String text = run("heap");
        for (String line : new String[] {"apple -> red", "banana -> yellow", "plum -> purple", "  Mercury", "  Venus", "  Earth"})
            assertTrue(text.contains(line + System.lineSeparator()), text);
    }
}
