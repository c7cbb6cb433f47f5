/*
 * Reads and writes index entries as single 4-byte ints whose value a BitSlots instance encodes,
 * optionally keeping the top bit for a boolean flag. writeState and readState save and restore the
 * BitSlots state.
 */
package com.zendeno.core.e.m.encoding;

import com.zendeno.core.heap.io.ValueReader;
import com.zendeno.core.heap.storage.value.FlaggedIndex;
import com.zendeno.core.heap.support.BitSlots;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public class FlaggedIndexCodec implements com.zendeno.core.e.m.encoding.IndexCodec {
    private final BitSlots slots;
    private final boolean flagged;

    public FlaggedIndexCodec(boolean flagged) {
        // when flagged, the top bit of each stored int is reserved for the flag
        this.slots = new BitSlots(flagged ? 31L : 32L);
        this.flagged = flagged;
    }

    @Override
    public boolean readFlag(ValueReader in) {
        // Reads the next int and reports whether its top bit is set.
        return (in.readInt() & 0x80000000) != 0;
    }

    @Override
    public FlaggedIndex readEntry(ValueReader in, int seq, long position) {
        // When flagged, the top bit is masked off before decoding and returned as the flag;
        // otherwise all 32 bits go to decode and the flag is false.
        int stored = in.readIntAt(position);
        if (this.flagged)
            return new FlaggedIndex(this.slots.decode(seq, stored & 0x7fffffff), (stored & 0x80000000) != 0);
        return new FlaggedIndex(this.slots.decode(seq, stored), false);
    }

    @Override
    public void writeEntry(DataOutput out, int seq, long value, boolean flag) throws IOException {
        int stored = this.slots.encode(seq, value);
        // Integer.MIN_VALUE is the top bit alone, the same bit that readFlag and readEntry test.
        if (flag)
            stored |= Integer.MIN_VALUE;
        out.writeInt(stored);
    }

    @Override
    public int byteSize() {
        // Matches the single writeInt in writeEntry.
        return 4;
    }

    @Override
    public boolean isEmpty() {
        return this.slots.isEmpty();
    }

    @Override
    public void writeState(DataOutputStream out) throws IOException {
        this.slots.write(out);
    }

    @Override
    public void readState(DataInputStream in) throws IOException {
        this.slots.read(in);
    }
}
