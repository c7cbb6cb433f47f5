package com.zendeno.agent.probe.ai;

public interface ModelAdapter
{
    void attach(Object adapter, Object modelData, Object messages);
    Object create(Object parameters, Object targetClass);

    Object payloadOf(Object adapter);
    String nameOf(Object adapter);
    String kindName(Object adapter);
    Object messagesOf(Object adapter);
    Object parametersOf(Object adapter);
    int inputTokensOf(Object tokenCount);
    int outputTokensOf(Object tokenCount);
    Object resultOf(Object result);
    Object roleOf(Object message);
    String textOf(Object message);
}
