/*
 * One instruction of a model request or response, e.g. a user message, as events carry them.
 */
package com.zendeno.agent.probe.data;

public final class ModelInstruction {
    public enum Kind {
        TEXT,
        USER,
        ASSISTANT,
        SYSTEM,
        TOOL,
        OTHER
    }

    private final Kind kind;
    private final String text;

    public ModelInstruction(Kind kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    public Kind getKind() {
        return kind;
    }

    public String getText() {
        return text;
    }

    /**
     * The role and the text, e.g. "USER: Hello", as an event's instructions are shown.
     */
    @Override
    public String toString() {
        return kind + ": " + text;
    }
}
