/*
 * What the AI probe's hotspot-name script sees of a chat or embedding request: its type, the model
 * it goes to and its instructions (messages or input texts), each with its type and text.
 */
package com.zendeno.api.agent;

public interface ModelRequest {
    ModelRequestType type();

    String modelName();

    int instructionCount();

    ModelInstructionType instructionType(int index);

    String instruction(int index);
}
