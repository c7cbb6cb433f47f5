package com.zendeno.agent.io;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * The stream that protocol data is written to.
 */
public class ProtocolOutput extends DataOutputStream {
    public ProtocolOutput(OutputStream out) {
        super(out);
    }
}
