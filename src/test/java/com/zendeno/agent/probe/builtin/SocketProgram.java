package com.zendeno.agent.probe.builtin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * The socket program: on loopback, a java.net.Socket client sends SOCKET_REQUEST bytes to a
 * ServerSocket, which answers with SOCKET_RESPONSE bytes; a SocketChannel client sends
 * CHANNEL_REQUEST bytes to a ServerSocketChannel (one buffer, then two at once), which answers with
 * CHANNEL_RESPONSE bytes. Everything is closed at the end. Run it under the agent stand-in with the
 * socket probe enabled (README).
 */
public class SocketProgram {
    static final int SOCKET_REQUEST = 1000;
    static final int SOCKET_RESPONSE = 500;
    static final int CHANNEL_REQUEST = 300;
    static final int CHANNEL_RESPONSE = 200;

    public static void main(String[] args) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket client = new Socket()) {
            client.connect(server.getLocalSocketAddress());
            try (Socket accepted = server.accept()) {
                client.getOutputStream().write(new byte[SOCKET_REQUEST]);
                accepted.getInputStream().readNBytes(new byte[SOCKET_REQUEST], 0, SOCKET_REQUEST);
                accepted.getOutputStream().write(new byte[SOCKET_RESPONSE]);
                client.getInputStream().readNBytes(new byte[SOCKET_RESPONSE], 0, SOCKET_RESPONSE);
            }
        }
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(loopback, 0));
             SocketChannel client = SocketChannel.open()) {
            client.connect(server.getLocalAddress());
            try (SocketChannel accepted = server.accept()) {
                client.write(ByteBuffer.allocate(CHANNEL_REQUEST / 3));
                client.write(new ByteBuffer[] {ByteBuffer.allocate(CHANNEL_REQUEST / 3),
                        ByteBuffer.allocate(CHANNEL_REQUEST - 2 * (CHANNEL_REQUEST / 3))});
                read(accepted, CHANNEL_REQUEST);
                accepted.write(ByteBuffer.allocate(CHANNEL_RESPONSE));
                read(client, CHANNEL_RESPONSE);
            }
        }
        System.out.println("sent " + (SOCKET_REQUEST + SOCKET_RESPONSE) + " bytes over a socket and "
                + (CHANNEL_REQUEST + CHANNEL_RESPONSE) + " bytes over a socket channel");
    }

    private static void read(SocketChannel channel, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new IOException("closed early");
            }
        }
    }
}
