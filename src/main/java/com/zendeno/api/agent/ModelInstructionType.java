/*
 * Who an instruction of a model request comes from (ModelRequest.instructionType): a message's
 * role in a chat, or TEXT for an input text of an embedding.
 */
package com.zendeno.api.agent;

public enum ModelInstructionType {
    TEXT,
    OTHER,
    USER,
    ASSISTANT,
    SYSTEM,
    TOOL
}
