package com.zendeno.agent.io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The stream that protocol data is read from.
 */
public class ProtocolInput extends DataInputStream {
    public ProtocolInput(InputStream in) {
        super(in);
    }
}
