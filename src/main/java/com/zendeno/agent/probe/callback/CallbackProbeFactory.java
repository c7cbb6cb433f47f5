/*
 * Generates, with ASM, the classes of the wrappers that probes put around a library's listeners
 * and callbacks. A generated class has the given internal name, implements the wrapped interface
 * and WrappedListener, and forwards every method of the interface to the wrapped object. It is
 * defined by a class loader of its own below the interface's, which also sees the agent's
 * classes, as an ordinary named class, so the probes' interceptions of its methods apply. Each
 * class is generated once per interface and name.
 */
package com.zendeno.agent.probe.callback;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CallbackProbeFactory {
    /**
     * How a field of the generated class is declared: FINAL makes it final.
     */
    public enum AccessMode {
        NONE,
        FINAL
    }

    private static final String WRAPPED_LISTENER = Type.getInternalName(WrappedListener.class);
    private static final Map<List<Object>, CallbackFactory> factories = new ConcurrentHashMap<>();

    private CallbackProbeFactory() {
    }

    /**
     * The factory of the wrappers of wrappedInterface with the class name internalName (slashed).
     * intercepted: the probes intercept methods of the generated class. payloadAccess, dataAccess
     * and delegateAccess declare the fields that hold the payload, the data and the wrapped object.
     * forwardDefaultMethods: default methods are forwarded too, not run as the interface's.
     */
    public static CallbackFactory createFactory(Class<?> wrappedInterface, String internalName,
                                                boolean intercepted, AccessMode payloadAccess,
                                                AccessMode dataAccess, AccessMode delegateAccess,
                                                boolean forwardDefaultMethods) {
        return factories.computeIfAbsent(List.of(wrappedInterface, internalName), key -> {
            byte[] classFile = generate(wrappedInterface, internalName, payloadAccess, dataAccess,
                    delegateAccess, forwardDefaultMethods);
            Class<?> wrapperClass = new WrapperLoader(wrappedInterface.getClassLoader())
                    .define(internalName.replace('/', '.'), classFile);
            try {
                return new Factory(wrappedInterface, wrapperClass.getConstructor(wrappedInterface,
                        Object.class, Object.class, int.class));
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static byte[] generate(Class<?> wrappedInterface, String internalName, AccessMode payloadAccess,
                                   AccessMode dataAccess, AccessMode delegateAccess,
                                   boolean forwardDefaultMethods) {
        String interfaceName = Type.getInternalName(wrappedInterface);
        String delegateType = Type.getDescriptor(wrappedInterface);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, internalName,
                null, "java/lang/Object", new String[] {interfaceName, WRAPPED_LISTENER});
        writer.visitField(access(delegateAccess), "delegate", delegateType, null, null).visitEnd();
        writer.visitField(access(payloadAccess), "payload", "Ljava/lang/Object;", null, null).visitEnd();
        writer.visitField(access(dataAccess), "data", "Ljava/lang/Object;", null, null).visitEnd();
        writer.visitField(access(AccessMode.FINAL), "type", "I", null, null).visitEnd();

        MethodVisitor constructor = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>",
                "(" + delegateType + "Ljava/lang/Object;Ljava/lang/Object;I)V", null, null);
        constructor.visitCode();
        constructor.visitVarInsn(Opcodes.ALOAD, 0);
        constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        String[][] fields = {{"delegate", delegateType}, {"payload", "Ljava/lang/Object;"},
                {"data", "Ljava/lang/Object;"}};
        for (int i = 0; i < fields.length; i++) {
            constructor.visitVarInsn(Opcodes.ALOAD, 0);
            constructor.visitVarInsn(Opcodes.ALOAD, i + 1);
            constructor.visitFieldInsn(Opcodes.PUTFIELD, internalName, fields[i][0], fields[i][1]);
        }
        constructor.visitVarInsn(Opcodes.ALOAD, 0);
        constructor.visitVarInsn(Opcodes.ILOAD, 4);
        constructor.visitFieldInsn(Opcodes.PUTFIELD, internalName, "type", "I");
        constructor.visitInsn(Opcodes.RETURN);
        constructor.visitMaxs(0, 0);
        constructor.visitEnd();

        getter(writer, internalName, "__ejt_getPayload", "payload", "Ljava/lang/Object;");
        getter(writer, internalName, "__ejt_getData", "data", "Ljava/lang/Object;");
        getter(writer, internalName, "__ejt_getType", "type", "I");

        Set<String> generated = new HashSet<>();
        for (Method method : wrappedInterface.getMethods()) {
            String descriptor = Type.getMethodDescriptor(method);
            if (Modifier.isStatic(method.getModifiers()) || (method.isDefault() && !forwardDefaultMethods)
                    || isObjectMethod(method) || !generated.add(method.getName() + descriptor)) {
                continue;
            }
            String[] exceptions = new String[method.getExceptionTypes().length];
            for (int i = 0; i < exceptions.length; i++) {
                exceptions[i] = Type.getInternalName(method.getExceptionTypes()[i]);
            }
            MethodVisitor forward = writer.visitMethod(Opcodes.ACC_PUBLIC, method.getName(), descriptor, null,
                    exceptions);
            forward.visitCode();
            forward.visitVarInsn(Opcodes.ALOAD, 0);
            forward.visitFieldInsn(Opcodes.GETFIELD, internalName, "delegate", delegateType);
            int slot = 1;
            for (Type argument : Type.getArgumentTypes(descriptor)) {
                forward.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slot);
                slot += argument.getSize();
            }
            forward.visitMethodInsn(Opcodes.INVOKEINTERFACE, Type.getInternalName(method.getDeclaringClass()),
                    method.getName(), descriptor, true);
            forward.visitInsn(Type.getReturnType(descriptor).getOpcode(Opcodes.IRETURN));
            forward.visitMaxs(0, 0);
            forward.visitEnd();
        }
        writer.visitEnd();
        return writer.toByteArray();
    }

    private static int access(AccessMode mode) {
        return Opcodes.ACC_PRIVATE | (mode == AccessMode.FINAL ? Opcodes.ACC_FINAL : 0);
    }

    private static void getter(ClassWriter writer, String owner, String name, String field, String type) {
        MethodVisitor getter = writer.visitMethod(Opcodes.ACC_PUBLIC, name, "()" + type, null, null);
        getter.visitCode();
        getter.visitVarInsn(Opcodes.ALOAD, 0);
        getter.visitFieldInsn(Opcodes.GETFIELD, owner, field, type);
        getter.visitInsn(Type.getType(type).getOpcode(Opcodes.IRETURN));
        getter.visitMaxs(0, 0);
        getter.visitEnd();
    }

    /**
     * A method that an interface redeclares from Object, e.g. equals; the wrapper keeps Object's.
     */
    private static boolean isObjectMethod(Method method) {
        try {
            Object.class.getMethod(method.getName(), method.getParameterTypes());
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static final class WrapperLoader extends ClassLoader {
        WrapperLoader(ClassLoader parent) {
            super(parent);
        }

        /**
         * The agent's classes, e.g. WrappedListener, when the interface's loader doesn't see them.
         */
        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            return CallbackProbeFactory.class.getClassLoader().loadClass(name);
        }

        Class<?> define(String name, byte[] classFile) {
            return defineClass(name, classFile, 0, classFile.length);
        }
    }

    private record Factory(Class<?> wrappedClass, Constructor<?> constructor) implements CallbackFactory {
        @Override
        public WrappedListener create(Object delegate, Object payload, Object data, int type) {
            try {
                return (WrappedListener) constructor.newInstance(delegate, payload, data, type);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Class<?> getWrappedClass() {
            return wrappedClass;
        }
    }
}
