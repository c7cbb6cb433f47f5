package com.zendeno.agent.io;

import java.io.IOException;

/**
 * Data that writes itself to and reads itself from the protocol stream, in the layout of the given protocol version.
 */
public interface Streamable {
    void write(ProtocolOutput out, int protocolVersion) throws IOException;

    void read(ProtocolInput in, int protocolVersion) throws IOException;
}
