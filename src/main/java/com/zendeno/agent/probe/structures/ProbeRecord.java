package com.zendeno.agent.probe.structures;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * A telemetry line of a probe: its name, kind, the decimal exponent of its scale and its value.
 */
public class ProbeRecord {
    private final String name;
    private final ProbeKind kind;
    private final int exponent;
    private final double value;

    public ProbeRecord(String name, ProbeKind kind, int exponent, double value) {
        this.name = name;
        this.kind = kind;
        this.exponent = exponent;
        this.value = value;
    }

    /**
     * Reads the number of records and then each record.
     */
    public static void readList(List<ProbeRecord> target, DataInput in, int majorVersion) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            target.add(new ProbeRecord(in.readUTF(), ProbeKind.valueOf(in.readUTF()), in.readInt(), in.readDouble()));
        }
    }

    public void writeFields(DataOutput out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(kind.name());
        out.writeInt(exponent);
        out.writeDouble(value);
    }

    public String getName() {
        return name;
    }

    public ProbeKind getKind() {
        return kind;
    }

    public int getExponent() {
        return exponent;
    }

    public double getValue() {
        return value;
    }
}
