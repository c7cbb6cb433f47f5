/*
 * Turns the asynchronous execute into a blocking call. executeAndWait clears the stored result,
 * arms a one-count latch and registers two callbacks: one stores the result and releases the
 * latch, the other only releases it on error. It then waits, so an error makes it return null.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.io.Streamable;
import com.zendeno.core.comm.results.CommandResult;

import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

class SyncCommandExecutor {
    private ServerConnection connection;
    private CountDownLatch latch;
    private CommandResult result;

    public SyncCommandExecutor(ServerConnection connection) {
        this.connection = connection;
    }

    public <P extends CommandResult> P executeAndWait(CommandType commandType, Streamable data, Class<P> cls) {
        this.result = null;
        resetLatch();
        this.connection.execute(commandType, data, cls, new Consumer<P>() {
            public void accept(P value) {
                result = value;
                latch.countDown();
            }
        }, error -> latch.countDown());
        awaitLatch();
        return cls.cast(this.result);
    }

    private void resetLatch() {
        this.latch = new CountDownLatch(1);
    }

    private void awaitLatch() {
        try {
            this.latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }
}
