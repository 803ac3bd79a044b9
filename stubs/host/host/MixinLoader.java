/*
 * Mixin applies the listed mixins by changing the target classes; here the targets stay unchanged
 * and only @Inject hooks are gathered for the start to call, other injectors such as @Redirect or
 * @ModifyArg are not read, and of the config plugin only onLoad and shouldApplyMixin are called.
 */
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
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
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Plays Fabric Loader's and Mixin's part in the start: reads fabric.mod.json and each mixin config
 * it lists, asks the config's plugin which mixins apply, resolves each @Inject method string
 * through the refmap and hooks the handler to the target method it names. Where Mixin would merge
 * a mixin into its target, a subclass defined at run time makes the abstract mixin concrete, and
 * the start calls its handlers with the target's arguments.
 */
public final class MixinLoader {

    /** An applied @Inject handler: its target ("owner.name"), its point (HEAD, TAIL) and how to call it. */
    public record Hook(String mixin, String target, String at, Object instance, Method handler) {

        void call(Object... arguments) throws ReflectiveOperationException {
            Object[] withInfo = Arrays.copyOf(arguments, arguments.length + 1);
            withInfo[arguments.length] = new CallbackInfo(handler.getName(), false);
            handler.invoke(instance, withInfo);
        }
    }

    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String CALLBACK_INFO = Type.getDescriptor(CallbackInfo.class);

    /** A class is defined once per JVM, so each mixin's merged instance is kept for the next game. */
    private static final Map<String, Object> MERGED = new HashMap<>();

    private MixinLoader() {
    }

    /** Loads the mod as Fabric Loader does: every mixin config that fabric.mod.json lists. */
    public static List<Hook> loadMod() throws IOException, ReflectiveOperationException {
        List<Hook> hooks = new ArrayList<>();
        // Each entry is read as a plain string, while Fabric Loader also accepts an object entry
        // that names a config and an environment; such an entry fails here.
        for (JsonElement config : readJson("fabric.mod.json").getAsJsonArray("mixins")) {
            hooks.addAll(loadConfig(config.getAsString()));
        }
        return hooks;
    }

    /** Loads one mixin config: the hooks of the mixins its plugin lets apply. */
    public static List<Hook> loadConfig(String name) throws IOException, ReflectiveOperationException {
        JsonObject config = readJson(name);
        String mixinPackage = config.get("package").getAsString();
        IMixinConfigPlugin plugin = null;
        if (config.has("plugin")) {
            plugin = (IMixinConfigPlugin) Class.forName(config.get("plugin").getAsString())
                    .getDeclaredConstructor().newInstance();
            plugin.onLoad(mixinPackage);
        }
        JsonObject refmap = config.has("refmap")
                ? readJson(config.get("refmap").getAsString()).getAsJsonObject("mappings") : new JsonObject();
        List<Hook> hooks = new ArrayList<>();
        // Mixin also reads a server list and applies the client list only on the client; here only
        // these two lists are read, and both always apply.
        for (String side : new String[] {"mixins", "client"}) {
            if (!config.has(side)) {
                continue;
            }
            for (JsonElement entry : config.getAsJsonArray(side)) {
                String mixin = mixinPackage + "." + entry.getAsString();
                ClassNode node = readClass(mixin);
                String target = ((Type) annotationValue(mixinAnnotation(node), "value", List.class).get(0))
                        .getInternalName();
                if (plugin == null || plugin.shouldApplyMixin(target.replace('/', '.'), mixin)) {
                    hooks.addAll(hooks(mixin, node, target, refmap));
                }
            }
        }
        return hooks;
    }

    private static List<Hook> hooks(String mixin, ClassNode node, String target, JsonObject refmap)
            throws ReflectiveOperationException {
        Class<?> mixinClass = Class.forName(mixin);
        JsonObject mappings = refmap.has(node.name) ? refmap.getAsJsonObject(node.name) : new JsonObject();
        List<Hook> hooks = new ArrayList<>();
        for (MethodNode method : node.methods) {
            AnnotationNode inject = annotation(method.visibleAnnotations, method.invisibleAnnotations, INJECT);
            if (inject == null) {
                continue;
            }
            AnnotationNode at = (AnnotationNode) annotationValue(inject, "at", List.class).get(0);
            for (Object reference : annotationValue(inject, "method", List.class)) {
                // As in Mixin, a string with no refmap entry is taken as it stands.
                String resolved = mappings.has((String) reference)
                        ? mappings.get((String) reference).getAsString() : (String) reference;
                Method targetMethod = targetMethod(target, resolved);
                if (targetMethod == null) {
                    throw new IllegalStateException("@Inject in " + mixin + ": no target method " + resolved + " in "
                            + target + (resolved.equals(reference) ? " (the refmap has no entry for it)" : ""));
                }
                // Mixin also accepts a handler that takes only the CallbackInfo, and it needs a
                // CallbackInfoReturnable for a non-void target; both of these fail this check.
                String expected = Type.getMethodDescriptor(targetMethod).replace(")V", CALLBACK_INFO + ")V");
                if (!method.desc.equals(expected)) {
                    throw new IllegalStateException(mixin + "." + method.name + method.desc
                            + " does not take the arguments of " + resolved + " and a CallbackInfo");
                }
                Method handler = handler(mixinClass, method);
                handler.setAccessible(true);
                hooks.add(new Hook(mixin, target + "." + targetMethod.getName(),
                        annotationValue(at, "value", String.class), merged(mixinClass), handler));
            }
        }
        return hooks;
    }

    /** The stand-in game's method that a resolved string names, or null. */
    private static Method targetMethod(String target, String resolved) throws ClassNotFoundException {
        String owner = target;
        String member = resolved;
        if (resolved.startsWith("L") && resolved.indexOf(';') < resolved.indexOf('(')) {
            owner = resolved.substring(1, resolved.indexOf(';'));
            member = resolved.substring(resolved.indexOf(';') + 1);
        }
        // Mixin can also match a target by its name alone; here a string with no descriptor, or
        // one naming another owner, finds nothing and leads to the exception above.
        if (owner.equals(target) && member.indexOf('(') > 0) {
            String name = member.substring(0, member.indexOf('('));
            String descriptor = member.substring(member.indexOf('('));
            for (Method method : Class.forName(target.replace('/', '.')).getDeclaredMethods()) {
                if (method.getName().equals(name) && Type.getMethodDescriptor(method).equals(descriptor)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method handler(Class<?> mixinClass, MethodNode method) {
        for (Method candidate : mixinClass.getDeclaredMethods()) {
            if (candidate.getName().equals(method.name) && Type.getMethodDescriptor(candidate).equals(method.desc)) {
                return candidate;
            }
        }
        throw new IllegalStateException("no handler " + method.name + " in " + mixinClass.getName());
    }

    /** An instance of the mixin as if merged: a subclass, defined once, that only makes it concrete. */
    private static Object merged(Class<?> mixinClass) throws ReflectiveOperationException {
        Object instance = MERGED.get(mixinClass.getName());
        if (instance == null) {
            String superName = Type.getInternalName(mixinClass);
            ClassWriter writer = new ClassWriter(0);
            writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, superName + "$Merged", null, superName,
                    null);
            MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
            init.visitCode();
            init.visitVarInsn(Opcodes.ALOAD, 0);
            init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
            init.visitInsn(Opcodes.RETURN);
            init.visitMaxs(1, 1);
            init.visitEnd();
            writer.visitEnd();
            Class<?> concrete = MethodHandles.privateLookupIn(mixinClass, MethodHandles.lookup())
                    .defineClass(writer.toByteArray());
            instance = concrete.getDeclaredConstructor().newInstance();
            MERGED.put(mixinClass.getName(), instance);
        }
        return instance;
    }

    private static AnnotationNode mixinAnnotation(ClassNode node) {
        AnnotationNode mixin = annotation(node.visibleAnnotations, node.invisibleAnnotations,
                "Lorg/spongepowered/asm/mixin/Mixin;");
        if (mixin == null) {
            throw new IllegalStateException(node.name + " is listed in a mixin config but is no @Mixin");
        }
        return mixin;
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible,
            String descriptor) {
        List<AnnotationNode> all = new ArrayList<>();
        if (visible != null) {
            all.addAll(visible);
        }
        if (invisible != null) {
            all.addAll(invisible);
        }
        return all.stream().filter(a -> a.desc.equals(descriptor)).findFirst().orElse(null);
    }

    private static <T> T annotationValue(AnnotationNode annotation, String key, Class<T> type) {
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) {
                return type.cast(annotation.values.get(i + 1));
            }
        }
        throw new IllegalStateException(annotation.desc + " has no " + key);
    }

    private static ClassNode readClass(String className) throws IOException {
        try (InputStream in = resource(className.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }

    private static JsonObject readJson(String name) throws IOException {
        try (InputStream in = resource(name)) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = MixinLoader.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("not on the classpath: " + name);
        }
        return in;
    }
}
