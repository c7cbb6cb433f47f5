package com.zendeno.agent.probe.ai;

import java.util.List;

public interface ModelHandler
{
    String CALLEE_HANDLER_CLASS = "com/jprofiler/agent/callee/Lc4jHandler";

    String describeRequest(Object model, Object request);

    boolean accepts(Object model);

    String describeResponse(Object model, Object response);

    Object unwrapResponse(Object chatResponse);

    Object extractResult(Object streamValue);

    int inputTokensOf(Object callResponse);

    int outputTokensOf(Object callResponse);

    List<?> messagesOf(Object callData);

    Object roleOf(Object chatMessage);

    String textOf(Object chatMessage);

    String textAt(Object content, int index);

    String nameOf(Object toolSpecification, Object function);

    List<?> inputsOf(Object callData);

    String instructionTextAt(Object callData, int index);

    String typeOf(Object callData);

    Object payloadOf(Object dynamicCallData);

    Object createRecord(Object callResponse, Object requestData);
}
