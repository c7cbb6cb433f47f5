package com.zendeno.core.e.m.encoding;

import com.zendeno.core.heap.io.ValueReader;
import com.zendeno.core.heap.storage.value.FlaggedIndex;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stores index entries (a long value and a flag, per sequence) in fixed-size slots of a snapshot
 * file, with the codec's own state saved beside them.
 */
public interface IndexCodec {
    boolean readFlag(ValueReader in);

    FlaggedIndex readEntry(ValueReader in, int seq, long position);

    void writeEntry(DataOutput out, int seq, long value, boolean flag) throws IOException;

    /** Bytes per stored entry. */
    int byteSize();

    boolean isEmpty();

    void writeState(DataOutputStream out) throws IOException;

    void readState(DataInputStream in) throws IOException;
}
