/*
 * Turns stack trace elements into strings of the form class.method:line, one string per element in
 * the same order.
 */
package com.zendeno.core.threadtree;

import java.util.ArrayList;
import java.util.List;

public final class StackTraces {

    private StackTraces() {}

    /**
     * Formats a single stack trace element.
     */
    public static String formatElement(StackTraceElement element) {
        int lineNumber = element.getLineNumber();
        // The line part is left off when the number isn't positive, e.g. a.B.run:42 versus plain
        // a.B.run for a native frame.
        return element.getClassName() + "." + element.getMethodName() +
                (lineNumber > 0 ? ":" + lineNumber : "");
    }

    /**
     * Formats the given stack trace elements.
     */
    public static List<String> formatElements(StackTraceElement[] elements) {
        List<String> result = new ArrayList<>(elements.length);
        for (StackTraceElement element : elements)
            result.add(formatElement(element));
        return result;
    }
}
