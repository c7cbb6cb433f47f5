/*
 * Model names of LangChain4j's Jlama models. They keep no name: the loaded model sits in their
 * private field "model" (a Jlama AbstractModel), whose model type (e.g. LLAMA) names it here.
 */
package com.zendeno.agent.callee.context.ai;

import com.zendeno.agent.util.reflect.FieldLookup;

import java.lang.reflect.Field;

class JlamaHelper {

    private JlamaHelper() {
    }

    static String getChatModelName(Object jlamaChatModel) {
        return getModelType(jlamaChatModel);
    }

    static String getStreamingModelName(Object jlamaStreamingChatModel) {
        return getModelType(jlamaStreamingChatModel);
    }

    private static String getModelType(Object jlamaModel) {
        try {
            Field modelField = FieldLookup.findField(jlamaModel.getClass(), "model").value;
            Object model = modelField == null ? null : modelField.get(jlamaModel);
            Object modelType = model == null ? null : model.getClass().getMethod("getModelType").invoke(model);
            return modelType != null ? modelType.toString() : LangChain4jContextImpl.UNKNOWN_MODEL;
        } catch (Throwable t) {
            return LangChain4jContextImpl.UNKNOWN_MODEL;
        }
    }
}
