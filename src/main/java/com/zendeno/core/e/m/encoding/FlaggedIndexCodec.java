package com.zendeno.core.e.m.encoding;

import com.zendeno.core.heap.io.ValueReader;
import com.zendeno.core.heap.storage.value.FlaggedIndex;
import com.zendeno.core.heap.support.BitSlots;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public class FlaggedIndexCodec implements com.zendeno.core.e.m.encoding.IndexCodec {
    private final BitSlots hasFlag;
    private final boolean flagged;

    public FlaggedIndexCodec(boolean flagged) {
        // when flagged, the top bit of each stored int is reserved for the flag
        this.hasFlag = new BitSlots(flagged ? 31L : 32L);
        this.flagged = flagged;
    }

    @Override
    public boolean readFlag(ValueReader in) {
        return (in.readInt() & 0x80000000) != 0;
    }

    @Override
    public FlaggedIndex readEntry(ValueReader in, int seq, long i) {
        int v = in.readIntAt(i);
        if (this.flagged)
            return new FlaggedIndex(this.hasFlag.decode(seq, v & 0x7fffffff), (v & 0x80000000) != 0);
        return new FlaggedIndex(this.hasFlag.decode(seq, v), false);
    }

    @Override
    public void writeEntry(DataOutput out, int seq, long v, boolean f) throws IOException {
        int i = this.hasFlag.encode(seq, v);
        if (f)
            i |= Integer.MIN_VALUE;
        out.writeInt(i);
    }

    @Override
    public int byteSize() {
        return 4;
    }

    @Override
    public boolean isEmpty() {
        return this.hasFlag.isEmpty();
    }

    @Override
    public void writeState(DataOutputStream out) throws IOException {
        this.hasFlag.write(out);
    }

    @Override
    public void readState(DataInputStream in) throws IOException {
        this.hasFlag.read(in);
    }
}
