/*
 * Adapts a list of chat messages into the ModelRequest view, giving each index an instruction type
 * and a text. An entry that is already a ModelInstruction is read directly. Any other entry is
 * resolved through the stored ModelHandler, so setChatData must run before either accessor is
 * used.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.data.ModelInstruction;
import com.zendeno.api.agent.ModelInstructionType;

import java.util.List;

class ChatInstructions extends ModelRequestBase
{
    private ModelHandler handler;

    public void setChatData(ModelHandler handler, List<?> messages, AiProbe.ModelPayload payload)
    {
        this.handler = handler;
        super.setData(messages, payload);
    }

    public ModelInstructionType instructionType(int index)
    {
        Object message = instructions.get(index);
        if (message instanceof ModelInstruction)
        {
            ModelInstruction.Kind role = ((ModelInstruction) message).getKind();
            return toInstructionType(role);
        }
        else if (payload.kind == AiProbe.EMBEDDING_KIND)
        {
            // With an embedding payload, every entry that is not a ModelInstruction counts as
            // plain text, and the handler is not consulted.
            return ModelInstructionType.TEXT;
        }
        else
        {
            ModelInstruction.Kind role = AiProbe.toChatRole(handler.getMessageType(message));
            return toInstructionType(role);
        }
    }

    public String instruction(int index)
    {
        Object message = instructions.get(index);
        if (message instanceof ModelInstruction)
        {
            return ((ModelInstruction) message).getText();
        }
        else if (message == null)
        {
            // A null entry gives null text, and the handler is never asked about it.
            return null;
        }
        return handler.getMessageText(message);
    }
}
