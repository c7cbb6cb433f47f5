/*
 * Presents embedding texts or prompt segments as a ModelRequest in the same way as the chat view,
 * but it reads through a ModelAdapter. String entries are their own text, and other entries go
 * through the adapter for role and prompt text.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.data.ModelInstruction;
import com.zendeno.api.agent.ModelInstructionType;

import java.util.List;

class EmbeddingInstructions extends ModelRequestBase
{
    private ModelAdapter handler;

    public void setEmbeddingData(ModelAdapter handler, List<?> texts, AiProbe.ModelPayload payload)
    {
        this.handler = handler;
        super.setData(texts, payload);
    }

    public ModelInstructionType instructionType(int index)
    {
        // For an embedding payload every index is TEXT, and the list entry is not even fetched.
        if (payload.kind == AiProbe.EMBEDDING_KIND)
        {
            return ModelInstructionType.TEXT;
        }

        Object segment = instructions.get(index);
        if (segment instanceof String)
        {
            return ModelInstructionType.TEXT;
        }
        else
        {
            ModelInstruction.Kind role = AiProbe.toModelRole(handler.getMessageType(segment));
            return toInstructionType(role);
        }
    }

    public String instruction(int index)
    {
        Object segment = instructions.get(index);
        if (segment instanceof String)
        {
            return (String) segment;
        }
        else if (segment == null)
        {
            // A null segment yields null rather than being passed to the adapter.
            return null;
        }
        return handler.getPromptText(segment);
    }
}
