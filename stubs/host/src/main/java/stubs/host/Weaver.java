package stubs.host;

import blue.endless.jankson.JsonArray;
import blue.endless.jankson.JsonElement;
import blue.endless.jankson.JsonObject;
import blue.endless.jankson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stand-in for Mixin's weaving, for which no launcher is served: reads a mixins json, finds each mixin's target in
 * its class-retained {@code @Mixin} with ASM, checks every {@code @Shadow} field and {@code @Inject} method against
 * the target (a missing one fails the start, as in Mixin), and runs the handlers at HEAD and RETURN of the stand-in
 * targets' methods, which call {@link #run}.
 */
public final class Weaver {
    private static final Map<String, List<Handler>> HANDLERS = new HashMap<>();

    private Weaver() {
    }

    public static void apply(String config, ClassLoader loader) throws IOException {
        JsonObject json = Mods.json(loader, config);
        String pkg = json.get(String.class, "package");
        for (String key : new String[]{"mixins", "client"}) {
            JsonArray names = json.get(JsonArray.class, key);
            if (names != null) for (JsonElement name : names) mixin(loader, pkg + "." + ((JsonPrimitive) name).asString());
        }
    }

    private static void mixin(ClassLoader loader, String name) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new IllegalStateException("Mixin class not found: " + name);
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        AnnotationNode annotation = annotation(node.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
        if (annotation == null) throw new IllegalStateException(name + " has no @Mixin");
        try {
            // The mixin class is loaded and initialised as an ordinary class, which Mixin itself
            // refuses for a mixin class.
            Class<?> type = Class.forName(name, true, loader);
            Object instance = instantiate(type, node);
            for (Object target : (List<?>) value(annotation, "value")) {
                Class<?> targetClass = Class.forName(((Type) target).getClassName(), false, loader);
                for (FieldNode field : node.fields) {
                    // Only @Shadow fields are checked, and @Shadow methods are never looked up in
                    // the target, unlike Mixin, which fails on a missing one.
                    if (annotation(field.visibleAnnotations, "Lorg/spongepowered/asm/mixin/Shadow;") == null && annotation(field.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Shadow;") == null) continue;
                    if (Arrays.stream(targetClass.getDeclaredFields()).noneMatch(f -> f.getName().equals(field.name) && Type.getDescriptor(f.getType()).equals(field.desc)))
                        throw new IllegalStateException("@Shadow field " + field.name + " was not located in the target class " + targetClass.getName());
                }
                for (MethodNode method : node.methods) {
                    AnnotationNode inject = annotation(method.visibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Inject;");
                    if (inject == null) inject = annotation(method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Inject;");
                    if (inject == null) continue;
                    Method handler = Arrays.stream(type.getDeclaredMethods()).filter(m -> m.getName().equals(method.name) && Type.getMethodDescriptor(m).equals(method.desc)).findFirst().orElseThrow();
                    handler.setAccessible(true);
                    for (Object targetMethod : (List<?>) value(inject, "method")) {
                        // Target methods match by name alone, so a selector carrying a descriptor,
                        // which Mixin accepts, never matches and fails the start.
                        if (Arrays.stream(targetClass.getDeclaredMethods()).noneMatch(m -> m.getName().equals(targetMethod)))
                            throw new IllegalStateException("@Inject " + name + "." + method.name + ": no method " + targetMethod + " in " + targetClass.getName());
                        for (Object at : (List<?>) value(inject, "at")) {
                            // Every at value is registered, but run fires only HEAD and RETURN, so
                            // other injection points never reach their handlers.
                            HANDLERS.computeIfAbsent(targetClass.getName() + "." + targetMethod + "@" + value((AnnotationNode) at, "value"), k -> new ArrayList<>()).add(new Handler(instance, handler));
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Mixin " + name + " could not be applied", exception);
        }
    }

    /**
     * Runs the body of a woven method between its HEAD and RETURN handlers.
     */
    public static void run(Object target, String method, Runnable body) {
        fire(target, method, "HEAD");
        body.run();
        fire(target, method, "RETURN");
    }

    private static void fire(Object target, String method, String at) {
        for (Handler handler : HANDLERS.getOrDefault(target.getClass().getName() + "." + method + "@" + at, List.of())) {
            try {
                // Handlers run on the $Woven instance of the mixin, not on the target object, so
                // their this and @Shadow fields are not the target's as under Mixin.
                handler.method.invoke(handler.instance, new CallbackInfo(method, false));
            } catch (InvocationTargetException exception) {
                if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
                if (exception.getCause() instanceof Error error) throw error;
                throw new IllegalStateException(exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /**
     * A mixin class is abstract and its handlers are instance methods: a concrete subclass is defined beside it to
     * call them on.
     */
    private static Object instantiate(Class<?> type, ClassNode node) throws ReflectiveOperationException {
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER | Opcodes.ACC_FINAL, node.name + "$Woven", null, node.name, null);
        MethodVisitor constructor = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        constructor.visitCode();
        constructor.visitVarInsn(Opcodes.ALOAD, 0);
        constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, node.name, "<init>", "()V", false);
        constructor.visitInsn(Opcodes.RETURN);
        constructor.visitMaxs(1, 1);
        constructor.visitEnd();
        writer.visitEnd();
        Class<?> woven = MethodHandles.privateLookupIn(type, MethodHandles.lookup()).defineClass(writer.toByteArray());
        return woven.getDeclaredConstructor().newInstance();
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
        if (annotations != null) for (AnnotationNode annotation : annotations) if (annotation.desc.equals(desc)) return annotation;
        return null;
    }

    private static Object value(AnnotationNode annotation, String name) {
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(name)) {
                Object value = annotation.values.get(i + 1);
                return value;
            }
        }
        return List.of();
    }

    private record Handler(Object instance, Method method) {
    }
}
