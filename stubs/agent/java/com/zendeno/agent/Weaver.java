/*
 * Part of the stand-in for the native JVMTI agent: weaves the interception definitions of the
 * configured probes (getInterceptionMethods) into the classes they name, with ASM, as the classes
 * load, and into the classes already loaded by retransforming them. A definition's class is
 * slashed or dotted, or "Type|-excluded.A,-excluded.B" for Type and every class that extends or
 * implements it except the listed ones; a plain interface name stands for its implementations too.
 * A descriptor is null for every overload (bridge methods aside); "<init>" names constructors. Each definition gets an id from ProbeCallee.addInterception.
 * The woven method calls ProbeBridge.enter with the id, the receiver and all arguments at its
 * entry (for a constructor, before the super constructor runs and without the receiver) and
 * takes back the argument the handler replaced; it calls ProbeBridge.exit at every return with
 * the result, which the handler may replace, and at every throw with the throwable, which is then
 * thrown on. ProbeBridge sits on the boot class path and forwards to ProbeCallee.
 */
package com.zendeno.agent;

import com.zendeno.agent.boot.ProbeBridge;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.structures.MethodSignature;
import com.zendeno.agent.util.InterceptionDefinition;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class Weaver implements ClassFileTransformer {
    private static final String PREFIX = "ZendeNo> ";
    private static final Type BRIDGE = Type.getType(ProbeBridge.class);
    private static final Type OBJECT = Type.getType(Object.class);
    private static final Type OBJECT_ARRAY = Type.getType(Object[].class);
    private static final Type THROWABLE = Type.getType(Throwable.class);
    private static final Method ENTER = Method.getMethod("Object enter(int, Object, Object[])");
    private static final Method EXIT =
            Method.getMethod("Object exit(int, Object, Object, Object[], Object, Throwable)");

    static {
        ProbeBridge.callee = new ProbeBridge.Callee() {
            @Override
            public Object enter(int interception, Object target, Object[] arguments) {
                return ProbeCallee.enter(interception, target, arguments);
            }

            @Override
            public Object exit(int interception, Object entered, Object target, Object[] arguments, Object result,
                               Throwable throwable) {
                return ProbeCallee.exit(interception, entered, target, arguments, result, throwable);
            }
        };
    }

    /**
     * A definition with its id, its type and the classes its hierarchy form excludes.
     */
    private record Target(InterceptionDefinition definition, int id, String type, Set<String> excluded) {
        boolean matches(String name, String descriptor, int access) {
            if (matches(definition, name, descriptor, access)) {
                return true;
            }
            for (MethodSignature alternative : definition.getAlternatives()) {
                if (matches(alternative, name, descriptor, access)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean matches(MethodSignature signature, String name, String descriptor, int access) {
            return name.equals(signature.getMethodName()) && (signature.getSignature() != null
                    ? signature.getSignature().equals(descriptor) : (access & Opcodes.ACC_BRIDGE) == 0);
        }
    }

    private record ClassInfo(String superName, String[] interfaces, boolean isInterface) {
    }

    private final Instrumentation instrumentation;
    private final Map<String, List<Target>> targetsByClass = new HashMap<>();
    private final List<Target> hierarchyTargets = new ArrayList<>();
    private final Map<String, ClassInfo> classInfos = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> supertypes = new ConcurrentHashMap<>();
    private final ThreadLocal<Boolean> weaving = new ThreadLocal<>();

    /**
     * Adds the definitions of the probes of the contexts. instrumentation is null where the
     * weaving is driven by hand (weave).
     */
    public Weaver(Instrumentation instrumentation, Collection<ProbeContext> contexts) {
        this.instrumentation = instrumentation;
        for (ProbeContext context : contexts) {
            for (InterceptionDefinition definition : context.getProbe().getInterceptionMethods()) {
                String[] spec = definition.getClassName().split("\\|", 2);
                Set<String> excluded = new HashSet<>();
                if (spec.length > 1) {
                    for (String name : spec[1].split(",")) {
                        excluded.add(internalName(name.strip().replaceFirst("^-", "")));
                    }
                }
                Target target = new Target(definition, ProbeCallee.addInterception(context, definition),
                        internalName(spec[0]), excluded);
                targetsByClass.computeIfAbsent(target.type(), type -> new ArrayList<>()).add(target);
                // a plain interface name stands for its implementations too
                if (spec.length > 1 || classInfo(target.type(), ClassLoader.getSystemClassLoader()).isInterface()) {
                    hierarchyTargets.add(target);
                }
            }
        }
    }

    /**
     * Weaves the classes loaded from now on, and the loaded ones.
     */
    public void start() {
        instrumentation.addTransformer(this, true);
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (instrumentation.isModifiableClass(loaded)
                    && !targets(Type.getInternalName(loaded), () -> supertypes(loaded)).isEmpty()) {
                try {
                    instrumentation.retransformClasses(loaded);
                } catch (Throwable e) {
                    System.err.println(PREFIX + "Weaving " + loaded.getName() + " failed: " + e);
                }
            }
        }
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classFile) {
        // Classes that the weaving itself loads are not woven.
        if (className == null || weaving.get() != null) {
            return null;
        }
        weaving.set(Boolean.TRUE);
        try {
            byte[] woven = weave(loader, className, classFile);
            Module bridgeModule = ProbeBridge.class.getModule();
            if (woven != null && module.isNamed() && !module.canRead(bridgeModule)) {
                instrumentation.redefineModule(module, Set.of(bridgeModule), Map.of(), Map.of(), Set.of(), Map.of());
            }
            return woven;
        } catch (Throwable e) {
            System.err.println(PREFIX + "Weaving " + className + " failed: " + e);
            return null;
        } finally {
            weaving.remove();
        }
    }

    /**
     * The class file with the definitions that apply to the class woven in, or null when none
     * applies. loader: the class's loader, which finds the class files of its supertypes.
     */
    public byte[] weave(ClassLoader loader, String className, byte[] classFile) {
        if (hierarchyTargets.isEmpty() && !targetsByClass.containsKey(className)) {
            return null;
        }
        ClassReader reader = new ClassReader(classFile);
        classInfos.putIfAbsent(className, classInfo(reader));
        List<Target> targets = targets(className, () -> supertypes(className, loader));
        if (targets.isEmpty()) {
            return null;
        }
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                return commonSuperClass(type1, type2, loader);
            }
        };
        boolean[] woven = new boolean[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
                List<Target> methodTargets = new ArrayList<>();
                if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0) {
                    for (Target target : targets) {
                        if (target.matches(name, descriptor, access)) {
                            methodTargets.add(target);
                        }
                    }
                }
                if (methodTargets.isEmpty()) {
                    return visitor;
                }
                woven[0] = true;
                return new InterceptedMethod(visitor, access, name, descriptor, methodTargets);
            }
        }, ClassReader.SKIP_FRAMES);
        return woven[0] ? writer.toByteArray() : null;
    }

    /**
     * The definitions that apply to the class, given its supertypes' internal names.
     */
    private List<Target> targets(String className, Supplier<Set<String>> classSupertypes) {
        List<Target> targets = new ArrayList<>(targetsByClass.getOrDefault(className, List.of()));
        if (!hierarchyTargets.isEmpty()) {
            Set<String> names = classSupertypes.get();
            for (Target target : hierarchyTargets) {
                if (names.contains(target.type()) && !target.excluded().contains(className)) {
                    targets.add(target);
                }
            }
        }
        return targets;
    }

    private static Set<String> supertypes(Class<?> type) {
        Set<String> names = new HashSet<>();
        List<Class<?>> direct = new ArrayList<>(List.of(type.getInterfaces()));
        if (type.getSuperclass() != null) {
            direct.add(type.getSuperclass());
        }
        for (Class<?> supertype : direct) {
            names.add(Type.getInternalName(supertype));
            names.addAll(supertypes(supertype));
        }
        return names;
    }

    private Set<String> supertypes(String className, ClassLoader loader) {
        Set<String> names = supertypes.get(className);
        if (names == null) {
            names = new HashSet<>();
            ClassInfo info = classInfo(className, loader);
            List<String> direct = new ArrayList<>(List.of(info.interfaces()));
            if (info.superName() != null) {
                direct.add(info.superName());
            }
            for (String supertype : direct) {
                names.add(supertype);
                names.addAll(supertypes(supertype, loader));
            }
            supertypes.put(className, names);
        }
        return names;
    }

    /**
     * The nearest common superclass, as ClassWriter's, found from the class files that the loader
     * gives instead of loading the classes.
     */
    private String commonSuperClass(String type1, String type2, ClassLoader loader) {
        if (classInfo(type1, loader).isInterface() || classInfo(type2, loader).isInterface()) {
            return "java/lang/Object";
        }
        Set<String> superclasses = new HashSet<>();
        for (String type = type1; type != null; type = classInfo(type, loader).superName()) {
            superclasses.add(type);
        }
        for (String type = type2; type != null; type = classInfo(type, loader).superName()) {
            if (superclasses.contains(type)) {
                return type;
            }
        }
        return "java/lang/Object";
    }

    /**
     * The class's header, read from its class file; a class whose file is not found counts as a
     * class without supertypes.
     */
    private ClassInfo classInfo(String className, ClassLoader loader) {
        ClassInfo info = classInfos.get(className);
        if (info == null) {
            String resource = className + ".class";
            try (InputStream in = loader != null ? loader.getResourceAsStream(resource)
                    : ClassLoader.getSystemResourceAsStream(resource)) {
                info = in != null ? classInfo(new ClassReader(in)) : null;
            } catch (IOException e) {
                info = null;
            }
            if (info == null) {
                // not cached: another loader may find the class file
                return new ClassInfo(null, new String[0], false);
            }
            classInfos.put(className, info);
        }
        return info;
    }

    private static ClassInfo classInfo(ClassReader reader) {
        return new ClassInfo(reader.getSuperName(), reader.getInterfaces(),
                (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0);
    }

    private static String internalName(String className) {
        return className.replace('.', '/');
    }

    /**
     * A method with the calls of its definitions woven in: the entries in the definitions' order,
     * the exits in reverse order.
     */
    private static final class InterceptedMethod extends AdviceAdapter {
        private final List<Target> targets;
        private final boolean constructor;
        private final Label start = new Label();
        private int arguments;
        private int[] entered;

        InterceptedMethod(MethodVisitor visitor, int access, String name, String descriptor, List<Target> targets) {
            super(Opcodes.ASM9, visitor, access, name, descriptor);
            this.targets = targets;
            constructor = name.equals("<init>");
        }

        @Override
        public void visitCode() {
            super.visitCode();
            if (constructor) {
                enter(false);
            }
        }

        @Override
        protected void onMethodEnter() {
            if (!constructor) {
                enter(true);
            }
            mark(start);
        }

        private void enter(boolean withTarget) {
            arguments = newLocal(OBJECT_ARRAY);
            loadArguments();
            storeLocal(arguments);
            entered = new int[targets.size()];
            for (int i = 0; i < targets.size(); i++) {
                push(targets.get(i).id());
                loadTarget(withTarget);
                loadLocal(arguments);
                invokeStatic(BRIDGE, ENTER);
                entered[i] = newLocal(OBJECT);
                storeLocal(entered[i]);
                int parameter = targets.get(i).definition().getCallbackParameter();
                if (parameter >= 0 && parameter < getArgumentTypes().length) {
                    loadLocal(arguments);
                    push(parameter);
                    arrayLoad(OBJECT);
                    unbox(getArgumentTypes()[parameter]);
                    storeArg(parameter);
                }
            }
        }

        @Override
        protected void onMethodExit(int opcode) {
            if (opcode == ATHROW) {
                // thrown on to the handler below
                return;
            }
            Type type = getReturnType();
            int result = type.getSort() == Type.VOID ? -1 : newLocal(type);
            if (result >= 0) {
                storeLocal(result);
            }
            for (int i = targets.size() - 1; i >= 0; i--) {
                exit(i, result, -1);
                if (result >= 0) {
                    unbox(type);
                    storeLocal(result);
                } else {
                    pop();
                }
            }
            if (result >= 0) {
                loadLocal(result);
            }
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            Label end = mark();
            catchException(start, end, null);
            int thrown = newLocal(THROWABLE);
            storeLocal(thrown);
            for (int i = targets.size() - 1; i >= 0; i--) {
                exit(i, -1, thrown);
                pop();
            }
            loadLocal(thrown);
            throwException();
            super.visitMaxs(maxStack, maxLocals);
        }

        /**
         * Calls the bridge's exit for the i-th definition with the result or the throwable in
         * those locals (-1 for none).
         */
        private void exit(int i, int result, int thrown) {
            push(targets.get(i).id());
            loadLocal(entered[i]);
            loadTarget(true);
            loadArguments();
            if (result >= 0) {
                loadLocal(result);
                valueOf(getReturnType());
            } else {
                push((Type) null);
            }
            if (thrown >= 0) {
                loadLocal(thrown);
            } else {
                push((Type) null);
            }
            invokeStatic(BRIDGE, EXIT);
        }

        private void loadTarget(boolean withTarget) {
            if (withTarget && (methodAccess & ACC_STATIC) == 0) {
                loadThis();
            } else {
                push((Type) null);
            }
        }

        /**
         * An array of all arguments, boxed.
         */
        private void loadArguments() {
            Type[] types = getArgumentTypes();
            push(types.length);
            newArray(OBJECT);
            for (int i = 0; i < types.length; i++) {
                dup();
                push(i);
                loadArg(i);
                valueOf(types[i]);
                arrayStore(OBJECT);
            }
        }
    }
}
