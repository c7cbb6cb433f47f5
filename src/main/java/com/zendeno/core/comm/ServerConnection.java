/*
 * Describes a client connection to a profiling server, adding command execution, tree-update
 * buffers, state and statistics queries, and lifecycle calls such as reconnect, flush and
 * disconnect to probe data, id lookup and telemetry access. The execute overloads that take a
 * result class all delegate to the seven-argument execute and fill missing callbacks with null.
 * The overloads without a result class go through sendWithData instead. executeSync builds a
 * blocking call on top of the asynchronous path.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.io.Streamable;
import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.ProbeDataProvider;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.config.ProbeConfig;
import com.zendeno.core.comm.errors.CommandError;
import com.zendeno.core.comm.errors.ErrorHandler;
import com.zendeno.core.comm.filter.ViewFilter;
import com.zendeno.core.comm.results.CommandResult;
import com.zendeno.core.comm.results.HeapDumpState;
import com.zendeno.core.comm.results.HeapState;
import com.zendeno.core.comm.results.MonitorState;
import com.zendeno.core.comm.results.SnapshotResult;
import com.zendeno.core.comm.results.SnapshotState;
import com.zendeno.core.comm.results.TreeUpdates;
import com.zendeno.core.data.ComplexityState;
import com.zendeno.core.data.DataEntry;
import com.zendeno.core.data.DataEvent;
import com.zendeno.core.data.SplittingState;
import com.zendeno.core.data.Statistics;
import com.zendeno.core.recording.RecordingState;
import com.zendeno.core.session.SnapshotSettings;
import com.zendeno.core.data.TelemetrySession;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public interface ServerConnection extends ProbeDataProvider, ObjectLookup, TelemetrySession {
    /**
     * Read once when the interface is initialised, from the system property zendeno.commDebug;
     * Boolean.getBoolean is true only when that property equals "true", ignoring case.
     */
    public static final boolean COMM_DEBUG = Boolean.getBoolean("zendeno.commDebug");

    boolean saveSnapshot(File file, SnapshotSettings settings, boolean primaryOption, boolean secondaryOption,
            Consumer<SnapshotResult> consumer, Consumer<CommandError> errorConsumer, ErrorHandler errorHandler);

    void addAllocationUpdates(List<TreeUpdates.Update> updates);

    void addCallTreeUpdates(List<TreeUpdates.Update> updates);

    void addHotspotUpdates(List<TreeUpdates.Update> updates);

    int indexOfEntry(DataEntry entry);

    boolean containsEntry(DataEntry entry);

    <T extends CommandResult> ExecutionHandle execute(CommandType commandType, Streamable data, Object obj, Class<T> cls,
            Consumer<T> consumer, Consumer<CommandError> errorConsumer, ErrorHandler errorHandler);

    /**
     * Passes null for the extra object and for the error consumer, so errorHandler is the only
     * failure callback supplied.
     */
    default <T extends CommandResult> ExecutionHandle execute(CommandType commandType, Streamable data, Class<T> cls, Consumer<T> consumer, ErrorHandler errorHandler) {
        return execute(commandType, data, null, cls, consumer, null, errorHandler);
    }

    /**
     * Supplies neither an error consumer nor an error handler; only the result consumer is passed
     * on.
     */
    default <T extends CommandResult> ExecutionHandle execute(CommandType commandType, Streamable data, Class<T> cls, Consumer<T> consumer) {
        return execute(commandType, data, null, cls, consumer, null, null);
    }

    /**
     * Sends the command without payload, going through the two-argument overload to sendWithData.
     */
    default ExecutionHandle execute(CommandType commandType) {
        return execute(commandType, null);
    }

    /**
     * Calls sendWithData directly with a null extra object and registers no result consumer,
     * unlike the overloads that take a result class.
     */
    default ExecutionHandle execute(CommandType commandType, Streamable data) {
        return sendWithData(commandType, data, null);
    }

    /**
     * Keeps the extra object but passes null for both error callbacks.
     */
    default <T extends CommandResult> ExecutionHandle execute(CommandType commandType, Streamable data, Object obj, Class<T> cls, Consumer<T> consumer) {
        return execute(commandType, data, obj, cls, consumer, null, null);
    }

    /**
     * Creates a new SyncCommandExecutor for each call, so its latch and result field are not
     * shared between calls, and the calling thread blocks until the result consumer or the error
     * handler fires.
     */
    default <T extends CommandResult> T executeSync(CommandType commandType, Streamable data, Class<T> cls) {
        return new SyncCommandExecutor(this).executeAndWait(commandType, data, cls);
    }

    List<DataEvent> getEventsSince(long since, int limit);

    Statistics getStatistics();

    List<TreeUpdates.Update> getAllocationUpdates();

    SplittingState getSplittingState();

    List<TreeUpdates.Update> getCallTreeUpdates();

    ComplexityState getComplexityState();

    long getBytesReceived();

    long getBytesSent();

    ViewFilter getFilter();

    HeapState getHeapState();

    CommandHandler getHandler();

    HeapDumpState getHeapDumpState();

    ProfilingSession getSession();

    MonitorState getMonitorState();

    long getErrorCount();

    ConnectionSettings getSettings();

    RecordingState getRecordingState();

    int getLoadCount();

    int getMaxDepth();

    ConnectionListener getListener();

    Map<Integer, String> getIdToNameMap();

    int getQueueSize();

    Map<String, ProbeDescriptor> getProbeMap();

    List<TreeUpdates.Update> getHotspotUpdates();

    SnapshotState getSnapshotState();

    int getPendingCount();

    int getSampleCount();

    ConnectionOptions getOptions();

    long getRequestCount();

    long getUptime();

    boolean isComplexityEnabled();

    boolean isExitHandled();

    boolean isTrackingAllocations();

    boolean isTrackingMonitors();

    boolean isSplittingEnabled();

    boolean isTrackingTriggers();

    boolean isTrackingThreads();

    boolean isTrackingTelemetry();

    boolean isTrackingProbes();

    boolean isTrackingCpu();

    boolean isRecording();

    boolean isReady();

    boolean isHeapDumpPending();

    boolean isConnected();

    Probe findProbe(ProbeConfig config);

    void disconnect();

    void flush();

    void reconnect();

    void resetQueue();

    void runOnConnect(Runnable runnable);

    void sendSimple(CommandType commandType);

    ExecutionHandle sendWithData(CommandType commandType, Streamable data, Object obj);

    /**
     * Declares both IOException and InterruptedException, so callers must handle I/O failure and
     * interruption.
     */
    void setPaused(boolean paused) throws IOException, InterruptedException;

    /**
     * Has no members; execute overloads return it as a handle for a submitted command.
     */
    public interface ExecutionHandle {
    }
}
