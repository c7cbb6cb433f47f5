package com.zendeno.core.example;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertTrue;

class HeapWalkExampleTest {

    @Test
    void printsWhatItPutIn() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            HeapWalkExample.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String text = out.toString();
        for (String line : new String[] {"apple -> red", "banana -> yellow", "plum -> purple", "  Mercury", "  Venus", "  Earth"}) {
            assertTrue(text.contains(line + System.lineSeparator()), text);
        }
    }
}
