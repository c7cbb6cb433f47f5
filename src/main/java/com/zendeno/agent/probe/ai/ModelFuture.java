/*
 * Wraps a model call's CompletableFuture so that the probe can record a successful result while
 * callers see an ordinary future. Completion attempts from outside are forwarded to the delegate.
 * When the delegate finishes, onDelegateDone hands the result to the owning AiProbe if recording
 * is still pending, and then completes this future itself. That final completion, like cancel,
 * runs between takeActiveState and restoreState, so dependent stages run without the owner's
 * active request state, which is put back afterwards.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.data.ModelInstruction;
import com.zendeno.agent.probe.ProbeHandler;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

final class ModelFuture extends CompletableFuture<Object>
{
    private final AiProbe owner;
    /**
     * Becomes null once the delegate has finished, and from then on the forwarding methods act on
     * this future alone.
     */
    private volatile CompletableFuture<Object> delegate;
    /**
     * Holds what recordIfAccepted needs, and becomes null once it is used or once an outside
     * completion makes recording moot.
     */
    private volatile PendingState pendingState;

    ModelFuture(AiProbe owner, CompletableFuture<?> delegate, ModelHandler handler, AiProbe.ModelPayload payload,
            List<ModelInstruction> instructions)
    {
        this.owner = owner;
        this.delegate = (CompletableFuture<Object>) delegate;
        this.pendingState = new PendingState(handler, payload, instructions);
        // Registered after the fields are set. If the delegate is already done, the callback runs
        // at once during construction.
        delegate.whenComplete(this::onDelegateDone);
    }

    public boolean complete(Object value)
    {
        // Going through currentDelegate drops the pending state, so a value pushed in from outside
        // before the model finishes is not recorded as the model's result.
        CompletableFuture<Object> delegate = currentDelegate();
        return delegate != null && delegate.complete(value);
    }

    public boolean completeExceptionally(Throwable throwable)
    {
        Objects.requireNonNull(throwable);
        CompletableFuture<Object> delegate = this.delegate;
        // Reads the field directly and keeps the pending state, but an exceptional delegate result
        // is never recorded anyway.
        return delegate != null && delegate.completeExceptionally(throwable);
    }

    public boolean cancel(boolean mayInterruptIfRunning)
    {
        CompletableFuture<Object> delegate = this.delegate;
        // Cancelling the delegate can run onDelegateDone and dependent stages on this thread, so
        // the owner's active state is taken away for that span.
        AiProbe.RequestState saved = owner.takeActiveState();
        try
        {
            // Once the delegate is gone, this future's own cancelled flag is reported instead.
            return delegate != null ? delegate.cancel(mayInterruptIfRunning) : isCancelled();
        }
        finally
        {
            owner.restoreState(saved);
        }
    }

    public void obtrudeValue(Object value)
    {
        CompletableFuture<Object> delegate = currentDelegate();
        if (delegate != null)
        {
            delegate.obtrudeValue(value);
        }
        // Both futures are overwritten, because this future may already hold the earlier outcome.
        super.obtrudeValue(value);
    }

    public void obtrudeException(Throwable throwable)
    {
        Objects.requireNonNull(throwable);
        CompletableFuture<Object> delegate = this.delegate;
        if (delegate != null)
        {
            delegate.obtrudeException(throwable);
        }
        super.obtrudeException(throwable);
    }

    public CompletableFuture<Object> completeAsync(Supplier<?> supplier)
    {
        Objects.requireNonNull(supplier);
        // Runs the supplier through complete, so the value reaches the delegate and this future
        // finishes by the normal callback path. The method returns this future, not a new one.
        CompletableFuture.runAsync(() -> runSupplier(supplier));
        return this;
    }

    public CompletableFuture<Object> completeAsync(Supplier<?> supplier, Executor executor)
    {
        Objects.requireNonNull(supplier);
        Objects.requireNonNull(executor);
        CompletableFuture.runAsync(() -> runSupplier(supplier), executor);
        return this;
    }

    private void runSupplier(Supplier<?> supplier)
    {
        // Skips the supplier entirely if this future already has a result.
        if (isDone())
        {
            return;
        }
        Object value;
        try
        {
            value = supplier.get();
        }
        catch (Throwable throwable)
        {
            // Wraps a failure in CompletionException unless it already is one, so an existing
            // CompletionException is not nested.
            completeExceptionally(throwable instanceof CompletionException ? throwable : new CompletionException(throwable));
            return;
        }
        complete(value);
    }

    private CompletableFuture<Object> currentDelegate()
    {
        CompletableFuture<Object> current = delegate;
        // Only a delegate that is still running clears the pending state. A finished one leaves it
        // for onDelegateDone.
        if (current != null && !current.isDone())
        {
            pendingState = null;
        }
        return current;
    }

    private void onDelegateDone(Object result, Throwable throwable)
    {
        PendingState state = pendingState;
        pendingState = null;
        delegate = null;

        // Records only a successful, non-null result that nobody completed this future with first,
        // and only while the pending state is still present.
        if (!isDone() && throwable == null && result != null && state != null)
        {
            try
            {
                owner.recordIfAccepted(state.handler, state.payload, state.instructions, result);
            }
            catch (Throwable t)
            {
                // A failure in recording is handled here, so it never stops this future from
                // completing.
                ProbeHandler.handleThrowable(t);
            }
        }

        AiProbe.RequestState saved = owner.takeActiveState();
        try
        {
            if (throwable == null)
            {
                // Calls super because complete is overridden to forward to the delegate, which is
                // already null at this point.
                super.complete(result);
            }
            else
            {
                super.completeExceptionally(throwable);
            }
        }
        finally
        {
            owner.restoreState(saved);
        }
    }

    private static final class PendingState
    {
        private final ModelHandler handler;
        private final AiProbe.ModelPayload payload;
        private final List<ModelInstruction> instructions;

        private PendingState(ModelHandler handler, AiProbe.ModelPayload payload, List<ModelInstruction> instructions)
        {
            this.handler = handler;
            this.payload = payload;
            this.instructions = instructions;
        }
    }
}
