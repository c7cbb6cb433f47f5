/*
 * Makes XMLEncoder write Boolean, Byte, Character, Short, Integer and Long values as a static
 * valueOf call on their own class. get is the entry point: when the base encoder has no expression
 * yet for such a value, it writes one itself and then asks the base again. writeExpression drops
 * every other expression whose value is one of these wrappers unless its target is a Class, so the
 * valueOf form is the only one written. The inProgress set is keyed by identity and stops get from
 * re-entering for the same instance while its expression is being written.
 */
package com.welneria.framework.encoding;

import java.beans.Expression;
import java.beans.XMLEncoder;
import java.io.OutputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class SafeXmlEncoder extends XMLEncoder {

    // Items that have been written by get(Object) but not yet finished.
    private final Set<Object> inProgress = Collections.newSetFromMap(
            new IdentityHashMap<Object, Boolean>());

    public SafeXmlEncoder(OutputStream stream) {
        super(stream);
    }

    /**
     * If a second get for the same instance comes in while writeValueOf runs, add returns false,
     * so that call only does the plain lookup and may return null.
     */
    @Override
    public Object get(Object value) {
        // Get the stream to tell us what a context is if we don't know
        Object ctx = super.get(value);
        if (ctx == null && isPrimitiveWrapper(value) && inProgress.add(value)) {
            try{
                writeValueOf(value);
            }finally{
                inProgress.remove(value);
            }
            // Now there's an expression for it so the stream should henceforth
            // return a non-null value for it.
            ctx = super.get(value);
        }
        return ctx;
    }

    @Override
    public void writeExpression(Expression expression) {
        // If getValue throws, val stays null. Null is not a wrapper, so such expressions are
        // always passed to the base encoder.
        Object val = null;
        try {
            val = expression.getValue();
        } catch (Exception e) {
            // The value stays null
        }
        // Expressions yielding a primitive wrapper are only written if their target is a class.
        if (!isPrimitiveWrapper(val) || expression.getTarget() instanceof Class) {
            super.writeExpression(expression);
        }
    }

    /**
     * Calls the base writeExpression directly, which skips this class's filter. For example,
     * Integer 5 is written as Integer.valueOf(5) with target Integer.class.
     */
    private void writeValueOf(Object value) {
        super.writeExpression(new Expression(value, value.getClass(),
                "valueOf", new Object[] { value }));
    }

    /**
     * Float and Double are not in the list, so they keep the base encoder's default handling.
     */
    private boolean isPrimitiveWrapper(Object value) {
        return value instanceof Boolean
                || value instanceof Byte
                || value instanceof Character
                || value instanceof Short
                || value instanceof Integer
                || value instanceof Long;
    }
}
