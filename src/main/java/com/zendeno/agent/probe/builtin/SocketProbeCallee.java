package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.ProbeCallee;

import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.function.BiConsumer;

/**
 * The socket probe's handler table: what the code woven into the JDK's socket classes runs on the
 * socket probe, per handler name of its interception definitions.
 */
final class SocketProbeCallee
{
    private SocketProbeCallee()
    {
    }

    static void register()
    {
        // a socket's streams stand for the socket
        on("getStream", null, (probe, call) -> {
            if (call.result() != null)
            {
                probe.recordObjectEvent(call.target(), call.result());
            }
        });
        // connect_0: a Socket, connect_1: a SocketChannel
        on("connect", null, (probe, call) -> {
            if (call.throwable() == null)
            {
                probe.recordSocketConnect(call.index(), call.target(), (SocketAddress) call.arguments()[0]);
            }
        });
        on("close", null, (probe, call) -> probe.recordChannelClose(call.target()));
        on("socketAccept", null,
                (probe, call) -> probe.recordServerSocketOpen(call.result(), (ServerSocket) call.target()));
        on("channelAccept", null,
                (probe, call) -> probe.recordServerChannelOpen(call.result(), (ServerSocketChannel) call.target()));
        on("readInt", (probe, call) -> probe.beginChannelRead(call.target()), (probe, call) -> {
            if (call.throwable() == null)
            {
                probe.finishChannelRead((Integer) call.result(), call.target());
            }
            probe.endChannelRead();
        });
        on("readLong", (probe, call) -> probe.beginRead(call.target()), (probe, call) -> {
            if (call.throwable() == null)
            {
                probe.finishRead((Long) call.result(), call.target());
            }
            probe.endRead();
        });
        on("writeInt", (probe, call) -> probe.beginChannelWrite(call.target()), (probe, call) -> {
            if (call.throwable() == null)
            {
                probe.finishChannelWrite((Integer) call.result(), call.target());
            }
            probe.endChannelWrite();
        });
        on("writeLong", (probe, call) -> probe.beginWrite(call.target()), (probe, call) -> {
            if (call.throwable() == null)
            {
                probe.finishWrite((Long) call.result(), call.target());
            }
            probe.endWrite();
        });
        // a stream's write returns nothing: its length argument (the after argument) is the count
        on("socketWrite", (probe, call) -> probe.beginWriteOther(call.target()), (probe, call) -> {
            if (call.throwable() == null)
            {
                probe.finishWriteOther(call.target(), (Integer) call.arguments()[0]);
            }
            probe.endWriteOther();
        });
        // the Windows selectors talk to themselves through loopback sockets
        on("openSelector", (probe, call) -> probe.suspendTracking(), (probe, call) -> probe.resumeTracking());
    }

    private static void on(String handlerName, BiConsumer<SocketProbe, ProbeCallee.Call> enter,
                           BiConsumer<SocketProbe, ProbeCallee.Call> exit)
    {
        ProbeCallee.registerHandler(SocketProbe.class, handlerName, enter, exit);
    }
}
