/*
 * Holds allocation sampling settings (interval, frequency and whether sites are recorded) and
 * streams them in a layout chosen by protocol version. From version 71 all three fields are sent,
 * from 61 only the frequency is sent, and below 61 nothing is sent. On the 61 to 70 path, read
 * rebuilds the interval from the frequency, so write and read must use the same version for the
 * fields to line up.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.io.ProtocolInput;
import com.zendeno.agent.io.ProtocolOutput;
import com.zendeno.agent.io.Streamable;

import java.io.IOException;

public class AllocationSampling implements Streamable {
    /**
     * Factor between frequency and interval: defaultFrequency divides an interval by it and read
     * multiplies a frequency by it, so an interval of 640 maps to frequency 10 and back.
     */
    private static final int SAMPLING_GRANULARITY = 64;
    private int frequency;
    private boolean recordSites;
    private int samplingInterval;

    public static int frequencyFor(int protocolVersion) {
        // Gives 0 below version 61, 4 for versions 61 through 70 and 9 from 71 on, using the same
        // thresholds that write and read branch on.
        if (protocolVersion < 71) {
            return protocolVersion >= 61 ? 4 : 0;
        }
        return 9;
    }

    public AllocationSampling(int samplingInterval) {
        // The frequency is derived from the interval, and site recording starts off.
        this(samplingInterval, defaultFrequency(samplingInterval), false);
    }

    public AllocationSampling(int samplingInterval, int frequency, boolean recordSites) {
        if (samplingInterval < 0) {
            throw new IllegalArgumentException("The allocation sampling interval must not be negative");
        } else if (frequency < 0) {
            throw new IllegalArgumentException("The allocation frequency must not be negative");
        } else {
            this.samplingInterval = samplingInterval;
            this.frequency = frequency;
            this.recordSites = recordSites;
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
    public void write(ProtocolOutput output, int protocolVersion) throws IOException {
        if (protocolVersion >= 71) {
            output.writeInt(this.samplingInterval);
            output.writeInt(this.frequency);
            output.writeBoolean(this.recordSites);
        } else if (protocolVersion >= 61) {
            output.writeInt(this.frequency);
        }
    }

    @Override
    public void read(ProtocolInput input, int protocolVersion) throws IOException {
        if (protocolVersion >= 71) {
            this.samplingInterval = input.readInt();
            this.frequency = input.readInt();
            this.recordSites = input.readBoolean();
        } else if (protocolVersion >= 61) {
            // Older protocol versions only transmit the frequency
            int frequency = input.readInt();
            // The upper bound keeps frequency * 64 within int range: the largest accepted value
            // gives 2147483584, so the derived interval cannot wrap negative.
            if (frequency < 0 || frequency > 33554431) {
                throw new IOException("Invalid allocation frequency");
            }
            // Frequencies 0 and 1 both map to an interval of 0; otherwise frequency 5, for
            // example, gives 320.
            this.samplingInterval = frequency <= 1 ? 0 : frequency * SAMPLING_GRANULARITY;
            this.frequency = frequency;
            this.recordSites = false;
        } else {
            this.samplingInterval = 0;
            this.frequency = 0;
            this.recordSites = false;
        }
        // Only the version-71 branch can reach this with negative values, since the other branches
        // assign non-negative ones.
        if (this.samplingInterval < 0 || this.frequency < 0) {
            throw new IOException("Invalid allocation sampling settings");
        }
    }

    private static int defaultFrequency(int samplingInterval) {
        if (samplingInterval <= 0) {
            return 0;
        }
        // Any positive interval yields at least 1: 30 gives 30 / 64 = 0, which is raised to 1,
        // while 640 gives 10.
        return Math.max(1, samplingInterval / SAMPLING_GRANULARITY);
    }
}
