package com.zendeno.core.e.index;

import com.zendeno.core.model.ClassInfo;

import java.util.List;

/**
 * The kinds of attribute holders that AttributeIndex knows. A holder class is matched by name (or,
 * for threads, as a subclass); its rule gives the field path from a holder to the collection of its
 * attributes, and for a layered holder a second path whose entries the first layer shadows. The
 * name path leads from a holder to a String that names it. A target rule replaces a collection
 * element of the given class by the object one of its fields refers to.
 */
public enum ReferenceKind {
    /** The values of each thread's ThreadLocals, named by the thread's name. */
    THREAD_LOCALS(List.of("name")) {
        @Override
        public RuleMatch matchRule(ClassInfo ci) {
            return ci.isSubclassOf(THREAD) ? new RuleMatch(List.of("threadLocals", "table"), null, THREAD) : null;
        }

        @Override
        public TargetRule getTargetRule(ClassInfo ci) {
            return ci != null && ci.isSubclassOf(THREAD_LOCAL_ENTRY) ? new TargetRule(List.of("value"), THREAD_LOCAL_ENTRY) : null;
        }
    },
    /**
     * Jetty's layered attributes: the layer's own map shadows the wrapped, persistent attributes,
     * and a layer entry holding the REMOVED marker hides the persistent one.
     */
    JETTY_ATTRIBUTES(List.of()) {
        @Override
        public RuleMatch matchRule(ClassInfo ci) {
            return JETTY_LAYER.equals(ci.getName())
                   ? new RuleMatch(List.of("_layer", "_map"), List.of("_wrapped", "_map"), JETTY_LAYER)
                   : null;
        }
    };

    private static final String THREAD = "java.lang.Thread";
    private static final String THREAD_LOCAL_ENTRY = "java.lang.ThreadLocal$ThreadLocalMap$Entry";
    private static final String JETTY_LAYER = "org.eclipse.jetty.util.Attributes$Layer";

    private final List<String> namePath;

    ReferenceKind(List<String> namePath) {
        this.namePath = namePath;
    }

    /** The rule for holders of this class, or null if the class holds no attributes of this kind. */
    public abstract RuleMatch matchRule(ClassInfo ci);

    /** Empty when holders of this kind have no name. */
    public List<String> getNamePath() {
        return namePath;
    }

    /** null when elements of this class are indexed as they are. */
    public TargetRule getTargetRule(ClassInfo ci) {
        return null;
    }

    public static class RuleMatch {
        private final List<String> path;
        private final List<String> secondaryPath;
        private final String ownerClassName;

        RuleMatch(List<String> path, List<String> secondaryPath, String ownerClassName) {
            this.path = path;
            this.secondaryPath = secondaryPath;
            this.ownerClassName = ownerClassName;
        }

        public List<String> getPath() {
            return path;
        }

        /** null for a holder with a single layer. */
        public List<String> getSecondaryPath() {
            return secondaryPath;
        }

        /** The class whose fields (or inherited fields) start the paths. */
        public String getOwnerClassName() {
            return ownerClassName;
        }
    }

    public static class TargetRule {
        private final List<String> fieldNames;
        private final String ownerClassName;

        TargetRule(List<String> fieldNames, String ownerClassName) {
            this.fieldNames = fieldNames;
            this.ownerClassName = ownerClassName;
        }

        /** Tried in order; the first that holds a reference wins. */
        public List<String> getFieldNames() {
            return fieldNames;
        }

        public String getOwnerClassName() {
            return ownerClassName;
        }
    }
}
