package com.zendeno.core.comm;

import com.zendeno.agent.io.ProtocolInput;
import com.zendeno.agent.io.ProtocolOutput;
import com.zendeno.core.comm.errors.ErrorHandler;
import com.zendeno.core.comm.results.CommandResult;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class CommTest {

    private static AllocationSampling roundTrip(AllocationSampling settings, int version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        settings.write(new ProtocolOutput(bytes), version);
        return read(bytes.toByteArray(), version);
    }

    private static AllocationSampling read(byte[] bytes, int version) throws IOException {
        AllocationSampling settings = new AllocationSampling();
        settings.read(new ProtocolInput(new ByteArrayInputStream(bytes)), version);
        return settings;
    }

    private static byte[] frequency(int frequency) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ProtocolOutput(bytes).writeInt(frequency);
        return bytes.toByteArray();
    }

    @Test
    void allocationSamplingPerProtocolVersion() throws IOException {
        AllocationSampling current = roundTrip(new AllocationSampling(128, 3, true), 71);
        assertEquals(List.of(128, 3, true), List.of(current.getSamplingInterval(), current.getFrequency(), current.isRecordSites()));

        AllocationSampling older = roundTrip(new AllocationSampling(0, 5, true), 65);
        assertEquals(List.of(320, 5, false), List.of(older.getSamplingInterval(), older.getFrequency(), older.isRecordSites()));
        assertEquals(0, roundTrip(new AllocationSampling(0, 1, false), 70).getSamplingInterval());

        AllocationSampling oldest = roundTrip(new AllocationSampling(128, 3, true), 60);
        assertEquals(List.of(0, 0, false), List.of(oldest.getSamplingInterval(), oldest.getFrequency(), oldest.isRecordSites()));
    }

    @Test
    void allocationSamplingRefusesBadFrequencies() throws IOException {
        assertEquals(33554431 * 64, read(frequency(33554431), 61).getSamplingInterval());
        assertThrows(IOException.class, () -> read(frequency(33554432), 61));
        assertThrows(IOException.class, () -> read(frequency(-1), 70));
        assertThrows(IllegalArgumentException.class, () -> new AllocationSampling(64, -1, false));
    }

    @Test
    void commandsRunAgainstTheConnectionAndWait() {
        for (CommandType type : CommandType.values())
            assertSame(type, CommandType.fromId(type.getId()));
        assertTrue(CommandType.fromId(94).isBlocking());
        assertFalse(CommandType.fromId(129).isBlocking());
        assertThrows(AssertionError.class, () -> CommandType.fromId(5));

        CommandResult pong = new CommandResult();
        List<String> sent = new ArrayList<>();
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.isDefault())
                return InvocationHandler.invokeDefault(proxy, method, args);
            sent.add(method.getName() + " " + args[0]);
            if (method.getName().equals("execute")) {
                @SuppressWarnings("unchecked") Consumer<CommandResult> consumer = (Consumer<CommandResult>) args[4];
                ErrorHandler errorHandler = (ErrorHandler) args[6];
                // answers from another thread, as a connection does
                new Thread(() -> {
                    if (args[0] == CommandType.PING)
                        consumer.accept(pong);
                    else
                        errorHandler.handleError(new IOException("refused"));
                }).start();
            }
            return null;
        };
        ServerConnection connection = (ServerConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServerConnection.class}, handler);

        assertSame(pong, connection.executeSync(CommandType.PING, null, CommandResult.class));
        assertNull(connection.executeSync(CommandType.KILL, null, CommandResult.class));
        connection.execute(CommandType.RUN_GC);
        assertEquals(List.of("execute PING", "execute KILL", "sendWithData RUN_GC"), sent);
    }
}
