package com.zendeno.core.e.m.encoding;

import com.zendeno.core.heap.io.ValueReader;
import com.zendeno.core.heap.storage.value.FlaggedIndex;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.*;

class FlaggedIndexCodecTest {

    @Test
    void encodesAndDecodesFlaggedIndexes() throws IOException {
        long high = (3L << 31) + 5;
        FlaggedIndexCodec codec = new FlaggedIndexCodec(true);
        assertTrue(codec.isEmpty());
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(entries);
        codec.writeEntry(out, 0, high, true);
        codec.writeEntry(out, 0, high + 2, false);
        codec.writeEntry(out, 1, 9, true);
        assertFalse(codec.isEmpty());
        // a value whose high bits differ from those already fixed for its sequence does not fit
        assertThrows(IllegalArgumentException.class, () -> codec.writeEntry(out, 0, 7, false));

        ByteArrayOutputStream state = new ByteArrayOutputStream();
        codec.writeState(new DataOutputStream(state));
        FlaggedIndexCodec read = new FlaggedIndexCodec(true);
        read.readState(new DataInputStream(new ByteArrayInputStream(state.toByteArray())));

        ValueReader in = new ValueReader(ByteBuffer.wrap(entries.toByteArray()));
        assertEquals(new FlaggedIndex(high, true), read.readEntry(in, 0, 0));
        assertEquals(new FlaggedIndex(high + 2, false), read.readEntry(in, 0, read.byteSize()));
        assertEquals(new FlaggedIndex(9, true), read.readEntry(in, 1, 2L * read.byteSize()));
        assertTrue(read.readFlag(in));
        assertFalse(read.readFlag(in));

        // without a flag all 32 bits carry the value
        FlaggedIndexCodec plain = new FlaggedIndexCodec(false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        plain.writeEntry(new DataOutputStream(bytes), 2, 0xFFFF_FFFFL, false);
        assertEquals(new FlaggedIndex(0xFFFF_FFFFL, false), plain.readEntry(new ValueReader(ByteBuffer.wrap(bytes.toByteArray())), 2, 0));
    }
}
