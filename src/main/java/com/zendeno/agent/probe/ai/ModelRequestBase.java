/*
 * Shared state and accessors for the ModelRequest views. setData stores the instruction list and
 * the payload, the request type and model name are read from the payload, and instruction kinds
 * are mapped onto the public instruction types.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.data.ModelInstruction;
import com.zendeno.api.agent.ModelInstructionType;
import com.zendeno.api.agent.ModelRequest;
import com.zendeno.api.agent.ModelRequestType;

import java.util.List;

abstract class ModelRequestBase implements ModelRequest
{
    protected List<?> instructions;
    protected AiProbe.ModelPayload payload;

    /**
     * Must be called before any accessor, since all of them read these two fields.
     */
    public void setData(List<?> instructions, AiProbe.ModelPayload payload)
    {
        this.instructions = instructions;
        this.payload = payload;
    }

    public ModelRequestType type()
    {
        // Any kind other than CHAT_KIND is reported as EMBEDDING.
        return payload.kind == AiProbe.CHAT_KIND ? ModelRequestType.CHAT : ModelRequestType.EMBEDDING;
    }

    public String modelName()
    {
        return payload.name;
    }

    public int instructionCount()
    {
        return instructions.size();
    }

    /**
     * Maps each kind to the type of the same name, so TOOL gives TOOL. A null role, or any kind
     * not listed, gives OTHER.
     */
    protected static ModelInstructionType toInstructionType(ModelInstruction.Kind role)
    {
        if (role != null)
        {
            switch (role)
            {
                case OTHER:
                    return ModelInstructionType.OTHER;
                case USER:
                    return ModelInstructionType.USER;
                case ASSISTANT:
                    return ModelInstructionType.ASSISTANT;
                case SYSTEM:
                    return ModelInstructionType.SYSTEM;
                case TOOL:
                    return ModelInstructionType.TOOL;
                case TEXT:
                    return ModelInstructionType.TEXT;
            }
        }
        return ModelInstructionType.OTHER;
    }
}
