/*
 * Compiles the user scripts of probe configs with the JDK's compiler, in memory. A script's source
 * is the body of a method with the parameters and return type its config declares; the generated
 * class implements the script interface, whose one method casts its arguments and calls the body.
 * The compiler sees the class path and the classes of the interface and the parameter types; the
 * class is loaded by a class loader below the config's.
 */
package com.zendeno.agent.probe;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class ScriptCompiler {
    private static final String PACKAGE = "com.zendeno.agent.scripts.generated";
    private static final AtomicInteger scriptCount = new AtomicInteger();

    private ScriptCompiler() {
    }

    static Object compile(ProbeRequestData config, String key, String body) throws IOException {
        Class<?> scriptInterface = config.getScriptInterface(key);
        Method method = null;
        for (Method candidate : scriptInterface.getMethods()) {
            if (Modifier.isAbstract(candidate.getModifiers())) {
                method = candidate;
            }
        }
        ClassLoader loader = config.getClass().getClassLoader();
        String[] types = config.getScriptParameterTypes(key);
        String[] names = config.getScriptParameterNames(key);
        Class<?> returnType = config.getScriptReturnType(key);
        Set<Class<?>> used = new LinkedHashSet<>(List.of(scriptInterface, returnType));
        String className = "Script" + scriptCount.incrementAndGet();

        StringBuilder arguments = new StringBuilder();
        StringBuilder parameters = new StringBuilder();
        StringBuilder casts = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            Class<?> type;
            try {
                type = Class.forName(types[i], false, loader);
            } catch (ClassNotFoundException e) {
                throw new IOException("Script " + key + ": no class " + types[i], e);
            }
            used.add(type);
            String separator = i > 0 ? ", " : "";
            arguments.append(separator).append(method.getParameterTypes()[i].getCanonicalName()).append(" a").append(i);
            parameters.append(separator).append(type.getCanonicalName()).append(' ').append(names[i]);
            casts.append(separator).append('(').append(type.getCanonicalName()).append(") a").append(i);
        }
        String source = "package " + PACKAGE + ";\n"
                + "public class " + className + " implements " + scriptInterface.getCanonicalName() + " {\n"
                + "    public " + method.getReturnType().getCanonicalName() + " " + method.getName()
                + "(" + arguments + ") {\n"
                + "        return run(" + casts + ");\n"
                + "    }\n"
                + "    private " + returnType.getCanonicalName() + " run(" + parameters + ") {\n"
                + body + "\n"
                + "    }\n"
                + "}\n";

        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        Map<String, ByteArrayOutputStream> classFiles = new HashMap<>();
        StandardJavaFileManager standard = compiler.getStandardFileManager(diagnostics, null, null);
        ForwardingJavaFileManager<StandardJavaFileManager> fileManager = new ForwardingJavaFileManager<>(standard) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind,
                                                       FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        return classFiles.computeIfAbsent(name, n -> new ByteArrayOutputStream());
                    }
                };
            }
        };
        JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///" + className + ".java"),
                JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        List<String> options = List.of("-proc:none", "-classpath", classPath(used));
        if (!compiler.getTask(null, fileManager, diagnostics, options, null, List.of(file)).call()) {
            StringBuilder message = new StringBuilder("Script " + key + " does not compile:");
            for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                message.append('\n').append(diagnostic.getMessage(null));
            }
            throw new IOException(message.toString());
        }
        ClassLoader scriptLoader = new ClassLoader(loader) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                ByteArrayOutputStream bytes = classFiles.get(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, bytes.toByteArray(), 0, bytes.size());
            }
        };
        try {
            return scriptLoader.loadClass(PACKAGE + "." + className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Script " + key + " can't be created", e);
        }
    }

    /**
     * The JVM's class path and the places the used classes come from.
     */
    private static String classPath(Set<Class<?>> used) {
        List<String> entries = new ArrayList<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        for (Class<?> type : used) {
            CodeSource codeSource = type.getProtectionDomain().getCodeSource();
            if (codeSource != null && codeSource.getLocation() != null) {
                try {
                    entries.add(new File(codeSource.getLocation().toURI()).getPath());
                } catch (Exception ignored) {
                    // not a file: the class path has to do
                }
            }
        }
        return String.join(File.pathSeparator, entries);
    }
}
