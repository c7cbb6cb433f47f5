/*
 * Tracks one streaming model call and records its token usage once the stream ends. The inherited
 * AtomicBoolean flips to true at most once, when the pending response is taken, so only the first
 * of onComplete, discard or finishWithResult gets it. Until then, onValue refreshes token counts
 * from each streamed value. Callback entry and exit hand the nesting depth to the owner and
 * restore it afterwards.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.data.ModelInstruction;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.Cancellable;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class ModelStreamListener extends AtomicBoolean implements Cancellable
{
    private final AiProbe owner;
    /**
     * Becomes null once taken, so later callbacks find nothing to update or deliver.
     */
    private volatile PendingResponse pending;

    ModelStreamListener(AiProbe owner, ModelHandler handler, AiProbe.ModelPayload payload, List<ModelInstruction> instructions)
    {
        this.owner = owner;
        this.pending = new PendingResponse(handler, payload, instructions);
    }

    @Override
    public int enterCallback()
    {
        // The returned depth is what exitCallback later passes back to setCallDepth.
        return owner.enterNestedCall(true);
    }

    @Override
    public int enterInnerCallback()
    {
        return owner.enterNestedCall(false);
    }

    @Override
    public void exitCallback(int depth)
    {
        owner.setCallDepth(depth);
    }

    @Override
    public void onValue(Object value)
    {
        PendingResponse response = pending;
        if (response != null && !get())
        {
            try
            {
                Object result = response.handler.getChatResponse(value);
                if (result != null)
                {
                    // Each non-null chat response overwrites the counts, so the last one seen
                    // before completion is the one delivered.
                    response.processResult(result);
                }
            }
            catch (Throwable throwable)
            {
                // After a failure the stream is discarded, so nothing is recorded for this call.
                discard();
                ProbeHandler.handleThrowable(throwable);
            }
        }
    }

    @Override
    public void onComplete()
    {
        PendingResponse response = takePending();
        if (response != null)
        {
            deliver(response);
        }
    }

    @Override
    public void discard()
    {
        // Takes the pending response and drops it, so later completions deliver nothing.
        takePending();
    }

    void finishWithResult(Object chatResponse)
    {
        PendingResponse response = takePending();
        // A null chatResponse still consumes the pending response but records nothing.
        if (response != null && chatResponse != null)
        {
            try
            {
                response.processResult(chatResponse);
                deliver(response);
            }
            catch (Throwable throwable)
            {
                ProbeHandler.handleThrowable(throwable);
            }
        }
    }

    private PendingResponse takePending()
    {
        // Only the caller that wins this compare-and-set gets the response. Every other caller
        // gets null.
        if (compareAndSet(false, true))
        {
            PendingResponse response = pending;
            pending = null;
            return response;
        }
        return null;
    }

    private void deliver(PendingResponse pendingResponse)
    {
        // Records only if some result was processed, and only if the owner still treats the
        // payload's generation as current.
        if (pendingResponse.ready && owner.isCurrentGeneration(pendingResponse.payload))
        {
            try
            {
                owner.recordCallResult(pendingResponse.handler, pendingResponse.instructions, pendingResponse.payload,
                        pendingResponse.inputTokens, pendingResponse.outputTokens);
            }
            catch (Throwable throwable)
            {
                ProbeHandler.handleThrowable(throwable);
            }
        }
    }

    private static final class PendingResponse
    {
        private final ModelHandler handler;
        private final AiProbe.ModelPayload payload;
        private final List<ModelInstruction> instructions;

        /**
         * Stays false until processResult runs, so a stream that ends without a chat response
         * records nothing.
         */
        private boolean ready;
        private int inputTokens;
        private int outputTokens;

        private PendingResponse(ModelHandler handler, AiProbe.ModelPayload payload, List<ModelInstruction> instructions)
        {
            this.handler = handler;
            this.payload = payload;
            this.instructions = instructions;
        }

        private void processResult(Object result)
        {
            Object tokenUsage = handler.getTokenUsageFromMetadata(result);
            inputTokens = handler.getInputTokenCount(tokenUsage);
            outputTokens = handler.getOutputTokenCount(tokenUsage);
            ready = true;
        }
    }
}
