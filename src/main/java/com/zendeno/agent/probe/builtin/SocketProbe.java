/*
 * Records socket and socket channel activity: server opens, connects, accepts, closes, and each
 * read or write with its byte count, feeding events, payloads and telemetry. Intercepted methods
 * on Socket, ServerSocket, the socket streams, the NIO channel implementations and two selector
 * providers are routed to named handlers. A read or write runs as begin, finish, then end: begin
 * stores a timed payload in per-thread state, finish turns it into an event carrying the length,
 * and end clears it. Per-thread state also lets tracking be suspended, and threads whose name
 * starts with "_zendeno" are never tracked.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ThreadLocalProvider;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.data.ProbeSummaryMode;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.PayloadUnit;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.util.AgentVersion;
import com.zendeno.agent.util.InterceptionDefinition;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;

/**
 * Records socket operations.
 */
public class SocketProbe extends ProbeBase
{
    private static final String SOCKET_CLASS = "java/net/Socket";
    private static final String SERVER_SOCKET_CLASS = "java/net/ServerSocket";
    /**
     * On Java 13 and later the stream classes are nested in Socket, and before that they are
     * top-level, so the name is chosen by the running version.
     */
    private static final String SOCKET_INPUT_STREAM_CLASS = AgentVersion.javaVersion >= 13
            ? "java/net/Socket$SocketInputStream"
            : "java/net/SocketInputStream";
    private static final String SOCKET_OUTPUT_STREAM_CLASS = AgentVersion.javaVersion >= 13
            ? "java/net/Socket$SocketOutputStream"
            : "java/net/SocketOutputStream";
    private static final String SERVER_SOCKET_CHANNEL_CLASS = "sun/nio/ch/ServerSocketChannelImpl";
    private static final String SOCKET_CHANNEL_CLASS = "sun/nio/ch/SocketChannelImpl";

    /**
     * These kinds select both the control object and the payload metric for an operation.
     */
    private static final int READ_KIND = 0;
    private static final int WRITE_KIND = 1;

    /**
     * Telemetry counter indices used by the count, throughput and sum groups below.
     */
    private static final int READ_COUNT_INDEX = 0;
    private static final int WRITE_COUNT_INDEX = 1;

    /**
     * Per-thread state holding the payload of the operation in progress between its begin and
     * finish calls.
     */
    static class SocketState extends ProbeStateBase<SocketPayload>
    {
        /**
         * Threads of the profiler itself are never tracked.
         */
        final boolean internalThread = Thread.currentThread().getName().startsWith("_zendeno");
        /**
         * Starts suspended for internal threads, and resumeTracking never clears it for them.
         */
        boolean suspended = internalThread;

        private SocketState(ProbeBase probe)
        {
            super(probe);
        }
    }

    protected static class SocketPayload extends BasePayloadInfo
    {
        private SocketPayload(Object obj)
        {
            super(obj);
        }

        public int getType()
        {
            return -11;
        }
    }

    public static final String OPEN_SOCKETS_GROUP = "Open Sockets";
    public static final String RECORDED_OPEN_SOCKETS = "Recorded Open Sockets";

    public static final String SOCKET_OPENED_TYPE = "Socket opened";
    public static final String SOCKET_CLOSED_TYPE = "Socket closed";

    /**
     * Runs once, when the class is loaded.
     */
    static
    {
        SocketProbeCallee.register();
    }

    /**
     * Each thread lazily gets its own SocketState bound to this probe instance.
     */
    private ThreadLocal<SocketState> threadState = ThreadLocalProvider.getInstance().createThreadLocal(() -> new SocketState(SocketProbe.this));

    public SocketProbe()
    {
        super(true);
    }

    @Override
    public ProbeMetaData getMetaData()
    {
        ProbeMetaData metaData = ProbeMetaData.create("Sockets")
                .payload(true)
                .events(true)
                .telemetry(true)
                .controlObjectView(true);

        metaData.openTypeName(SOCKET_OPENED_TYPE)
                .closeTypeName(SOCKET_CLOSED_TYPE);

        // The order matches READ_KIND 0 and WRITE_KIND 1.
        metaData.customTypeNames("Read", "Write");

        metaData.getEventMetaData().setTypeNames(new String[]{"Socket", "SocketChannel"});
        metaData.getEventMetaData().setSummaryMode(ProbeSummaryMode.THROUGHPUT);

        // Each array holds one counter index, so every telemetry line and sum group tracks a
        // single counter.
        int[] writeCounterTypes = new int[]{WRITE_COUNT_INDEX};
        int[] readCounterTypes = new int[]{READ_COUNT_INDEX};

        metaData.startTelemetryGroup("Invocation Count");
        metaData.addCountTelemetry("Write Operations", writeCounterTypes, "wo", false);
        metaData.addCountTelemetry("Read Operations", readCounterTypes, "ro", false);

        metaData.startTelemetryGroup("Write Throughput", false, true);
        metaData.addThroughputTelemetry("Write Throughput", writeCounterTypes, "wt", false, true);

        metaData.startTelemetryGroup("Read Throughput", false, true);
        metaData.addThroughputTelemetry("Read Throughput", readCounterTypes, "rt", false, true);

        metaData.startTelemetryGroup(OPEN_SOCKETS_GROUP);
        metaData.addOpenControlObjectTelemetry(RECORDED_OPEN_SOCKETS, "os");

        metaData.addSumGroup("Read", readCounterTypes);
        metaData.addSumGroup("Write", writeCounterTypes);

        // Write is registered first and read second, which matches recordOperation putting writes
        // at FIRST_METRIC and reads at FIRST_METRIC + 1.
        metaData.addAdditionalPayloadMetric("Write Throughput", PayloadUnit.BYTES, "", WRITE_KIND);
        metaData.addAdditionalPayloadMetric("Read Throughput", PayloadUnit.BYTES, "", READ_KIND);

        return metaData;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods()
    {
        // Each entry names the class, method and JVM descriptor to intercept and the handler to
        // call. The output-stream method name also depends on the Java version, and the connect
        // entries pass the target and their first argument.
        return new InterceptionDefinition[]{
                new InterceptionDefinition(SOCKET_CLASS, "getInputStream", "()Ljava/io/InputStream;", 70656L)
                        .handler("getStream"),
                new InterceptionDefinition(SOCKET_CLASS, "getOutputStream", "()Ljava/io/OutputStream;", 70656L)
                        .handler("getStream"),
                new InterceptionDefinition(SOCKET_CLASS, "connect", "(Ljava/net/SocketAddress;I)V",
                        70912L)
                        .handler("connect_0").afterArguments(new int[]{0}).passTarget(true),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "connect", "(Ljava/net/SocketAddress;)Z",
                        70912L)
                        .handler("connect_1").afterArguments(new int[]{0}).passTarget(true),
                new InterceptionDefinition(SOCKET_CLASS, "close", "()V", 70656L)
                        .handler("close"),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "implCloseSelectableChannel", "()V", 70656L)
                        .handler("close"),
                new InterceptionDefinition(SERVER_SOCKET_CLASS, "accept", "()Ljava/net/Socket;", 70656L)
                        .handler("socketAccept"),
                new InterceptionDefinition(SERVER_SOCKET_CHANNEL_CLASS, "accept", "()Ljava/nio/channels/SocketChannel;", 70656L)
                        .handler("channelAccept"),
                new InterceptionDefinition(SOCKET_INPUT_STREAM_CLASS, "read", "([BII)I",
                        34359803904L)
                        .handler("readInt"),
                new InterceptionDefinition(SOCKET_OUTPUT_STREAM_CLASS, AgentVersion.javaVersion >= 13 ? "write" : "socketWrite", "([BII)V",
                        34359803904L)
                        .handler("socketWrite").captureArguments(new int[0]).afterArguments(new int[]{2}),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "write", "(Ljava/nio/ByteBuffer;)I",
                        34359803904L)
                        .handler("writeInt"),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "write", "([Ljava/nio/ByteBuffer;II)J",
                        34359803904L)
                        .handler("writeLong"),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "read", "(Ljava/nio/ByteBuffer;)I",
                        34359803904L)
                        .handler("readInt"),
                new InterceptionDefinition(SOCKET_CHANNEL_CLASS, "read", "([Ljava/nio/ByteBuffer;II)J",
                        34359803904L)
                        .handler("readLong"),

                new InterceptionDefinition("sun.nio.ch.WindowsSelectorProvider", "openSelector", "()Ljava/nio/channels/spi/AbstractSelector;",
                        16640L)
                        .handler("openSelector"),
                new InterceptionDefinition("sun.nio.ch.WEPollSelectorProvider", "openSelector", "()Ljava/nio/channels/spi/AbstractSelector;",
                        16640L)
                        .handler("openSelector"),
        };
    }

    public void beginRead(Object socket)
    {
        startOperation(socket, READ_KIND);
    }

    /**
     * The long count is cast to int, and recordOperation then records negative values, such as -1
     * at end of stream, as 0.
     */
    public void finishRead(long length, Object socket)
    {
        recordOperation(socket, READ_KIND, (int) length);
    }

    /**
     * Clears the active payload, so a finish call without a fresh begin records nothing.
     */
    public void endRead()
    {
        clearCurrentState();
    }

    public void beginChannelRead(Object socket)
    {
        startOperation(socket, READ_KIND);
    }

    public void finishChannelRead(int length, Object socket)
    {
        recordOperation(socket, READ_KIND, length);
    }

    public void endChannelRead()
    {
        clearCurrentState();
    }

    public void beginWrite(Object socket)
    {
        startOperation(socket, WRITE_KIND);
    }

    public void finishWrite(long length, Object socket)
    {
        recordOperation(socket, WRITE_KIND, (int) length);
    }

    public void endWrite()
    {
        clearCurrentState();
    }

    public void beginChannelWrite(Object socket)
    {
        startOperation(socket, WRITE_KIND);
    }

    public void finishChannelWrite(int length, Object socket)
    {
        recordOperation(socket, WRITE_KIND, length);
    }

    public void endChannelWrite()
    {
        clearCurrentState();
    }

    /**
     * Applies only to the calling thread, and takes effect even when nothing is recording.
     */
    public void suspendTracking()
    {
        SocketState state = threadState.get();
        state.suspended = true;
    }

    public void resumeTracking()
    {
        SocketState state = threadState.get();
        if (!state.internalThread)
        {
            state.suspended = false;
        }
    }

    public void beginWriteOther(Object target)
    {
        startOperation(target, WRITE_KIND);
    }

    public void finishWriteOther(Object target, int length)
    {
        recordOperation(target, WRITE_KIND, length);
    }

    public void endWriteOther()
    {
        clearCurrentState();
    }

    /**
     * Looks up the socket's control object for this kind, builds a payload stamped with timing and
     * an id, and parks it in thread state until the matching finish call.
     */
    private void startOperation(Object socket, int kind)
    {
        SocketState state = currentState();
        if (state != null)
        {
            Object controlObject = contextImpl.getControlObject(state.threadManager, socket, kind, true);
            SocketPayload payload = new SocketPayload(controlObject);
            ProbeHandler.fillTimingAndId(contextImpl, payload);
            state.setPayload(payload);
        }
    }

    /**
     * Turns the parked payload into one event with the byte length, adds the length to the
     * matching payload metric, and submits both. Without a parked payload nothing is recorded.
     */
    private void recordOperation(Object socket, int kind, int length)
    {
        SocketState state = currentState();
        if (state != null)
        {
            SocketPayload payload = state.getPayload();
            if (payload != null)
            {
                payload.calculateTime(contextImpl);
                ProbeThreadManager threadManager = state.threadManager;
                ProbeEvent event = contextImpl.createEvent(threadManager, payload, kind, socket);
                // Clamps negative counts, for example -1 becomes 0, so they never reduce
                // throughput.
                length = Math.max(length, 0);
                event.setLength(length);
                // Writes go to the first extra metric and reads to the second, the same order used
                // in getMetaData.
                payload.setAdditional(kind == WRITE_KIND
                                ? BasePayloadInfo.FIRST_METRIC
                                : BasePayloadInfo.FIRST_METRIC + 1,
                        length, 1);
                contextImpl.addEvent(threadManager, event);
                contextImpl.addPayload(payload);
            }
        }
    }

    private void clearCurrentState()
    {
        SocketState state = currentState();
        if (state != null)
        {
            state.activePayload = null;
        }
    }

    /**
     * A null accepted socket is ignored, so nothing is recorded for it.
     */
    public void recordServerSocketOpen(Object socketObject, ServerSocket serverSocket)
    {
        if (socketObject != null)
        {
            SocketState state = currentState();
            if (state != null)
            {
                SocketAddress socketAddress = serverSocket.getLocalSocketAddress();
                String socketAddressStr = null;
                // An unbound server socket has no local address, and the event then carries a null
                // address string.
                if (socketAddress != null)
                {
                    socketAddressStr = socketAddress.toString();
                }
                ProbeThreadManager threadManager = state.threadManager;
                ProbeEvent event = contextImpl.createOpenEvent(threadManager, socketAddressStr, socketObject, 0, null);
                contextImpl.addEvent(threadManager, event);
            }
        }
    }

    /**
     * A failure to read the address yields null, so the open event is still recorded, only without
     * an address.
     */
    private static SocketAddress localAddressOf(ServerSocketChannel serverSocketChannel)
    {
        try
        {
            return serverSocketChannel.getLocalAddress();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public void recordServerChannelOpen(Object socketObject, ServerSocketChannel serverSocketChannel)
    {
        if (socketObject != null)
        {
            SocketState state = currentState();
            if (state != null)
            {
                SocketAddress socketAddress = localAddressOf(serverSocketChannel);
                String socketAddressStr = null;
                if (socketAddress != null)
                {
                    socketAddressStr = socketAddress.toString();
                }
                ProbeThreadManager threadManager = state.threadManager;
                ProbeEvent event = contextImpl.createOpenEvent(threadManager, socketAddressStr, socketObject, 1, null);
                contextImpl.addEvent(threadManager, event);
            }
        }
    }

    public void recordChannelClose(Object socketChannel)
    {
        SocketState state = currentState();
        if (state != null)
        {
            ProbeThreadManager threadManager = state.threadManager;
            ProbeEvent event = contextImpl.createCloseEvent(threadManager, socketChannel);
            // A close event is added only when createCloseEvent gives it a positive count.
            if (event.getCount() > 0)
            {
                contextImpl.addEvent(threadManager, event);
            }
        }
    }

    public void recordSocketConnect(int sourcePort, Object socket, SocketAddress socketAddress)
    {
        SocketState state = currentState();
        if (state != null)
        {
            String socketAddressStr = null;
            if (socketAddress != null)
            {
                socketAddressStr = socketAddress.toString();
            }
            ProbeThreadManager threadManager = state.threadManager;
            Object controlObject = contextImpl.getControlObject(threadManager, socket, -1, false);
            // An open event is added only when no control object is returned for this socket, so
            // one already seen is not opened again.
            if (controlObject == null)
            {
                ProbeEvent event = contextImpl.createOpenEvent(threadManager, socketAddressStr, socket, sourcePort, null);
                contextImpl.addEvent(threadManager, event);
            }
        }
    }

    public void recordObjectEvent(Object socket, Object stream)
    {
        SocketState state = currentState();
        if (state != null)
        {
            // Links the stream to its socket, so later reads and writes on the stream can be tied
            // back to that socket.
            contextImpl.associateObjects(socket, stream, true, false);
        }
    }

    /**
     * Returns null when recording is off or the thread is suspended, and every recording method
     * here then does nothing.
     */
    private SocketState currentState()
    {
        if (contextImpl.isRecording())
        {
            SocketState socketState = threadState.get();
            if (!socketState.suspended)
            {
                return socketState;
            }
        }
        return null;
    }
}
