package com.zendeno.core.comm;

import com.zendeno.agent.io.ProtocolInput;
import com.zendeno.agent.io.ProtocolOutput;
import com.zendeno.agent.io.Streamable;

import java.io.IOException;

public class AllocationSampling implements Streamable {
    private static final int SAMPLING_GRANULARITY = 64;
    private int frequency;
    private boolean recordSites;
    private int samplingInterval;

    public static int frequencyFor(int i) {
        if (i < 71) {
            return i >= 61 ? 4 : 0;
        }
        return 9;
    }

    public AllocationSampling(int i) {
        this(i, defaultFrequency(i), false);
    }

    public AllocationSampling(int i, int i2, boolean z) {
        if (i < 0) {
            throw new IllegalArgumentException("The allocation sampling interval must not be negative");
        } else if (i2 < 0) {
            throw new IllegalArgumentException("The allocation frequency must not be negative");
        } else {
            this.samplingInterval = i;
            this.frequency = i2;
            this.recordSites = z;
        }
    }

    public AllocationSampling() {
    }

    public int getSamplingInterval() {
        return this.samplingInterval;
    }

    public int getFrequency() {
        return this.frequency;
    }

    public boolean isRecordSites() {
        return this.recordSites;
    }

    @Override
    public void write(ProtocolOutput output, int i) throws IOException {
        if (i >= 71) {
            output.writeInt(this.samplingInterval);
            output.writeInt(this.frequency);
            output.writeBoolean(this.recordSites);
        } else if (i >= 61) {
            output.writeInt(this.frequency);
        }
    }

    @Override
    public void read(ProtocolInput input, int i) throws IOException {
        if (i >= 71) {
            this.samplingInterval = input.readInt();
            this.frequency = input.readInt();
            this.recordSites = input.readBoolean();
        } else if (i >= 61) {
            // Older protocol versions only transmit the frequency
            int readInt = input.readInt();
            if (readInt < 0 || readInt > 33554431) {
                throw new IOException("Invalid allocation frequency");
            }
            this.samplingInterval = readInt <= 1 ? 0 : readInt * 64;
            this.frequency = readInt;
            this.recordSites = false;
        } else {
            this.samplingInterval = 0;
            this.frequency = 0;
            this.recordSites = false;
        }
        if (this.samplingInterval < 0 || this.frequency < 0) {
            throw new IOException("Invalid allocation sampling settings");
        }
    }

    private static int defaultFrequency(int i) {
        if (i <= 0) {
            return 0;
        }
        return Math.max(1, i / 64);
    }
}
