package stubs.host;

import blue.endless.jankson.Jankson;
import blue.endless.jankson.JsonArray;
import blue.endless.jankson.JsonElement;
import blue.endless.jankson.JsonObject;
import blue.endless.jankson.JsonPrimitive;
import blue.endless.jankson.api.SyntaxError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for the Fabric and Forge loaders' mod discovery: finds fabric.mod.json and META-INF/mods.toml files on
 * the classpath, weaves their mixins and starts their entrypoints. {@link #LOADED} holds the ids found.
 */
public final class Mods {
    public static final Map<String, JsonObject> LOADED = new LinkedHashMap<>();
    private static final Pattern TOML = Pattern.compile("^\\s*(modId|config)\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    private Mods() {
    }

    public static Path gameDir() {
        return Path.of(System.getProperty("stubs.gameDir", "run"));
    }

    /**
     * Fabric: weaves each mod's mixins, then calls its "client" entrypoints.
     */
    public static void loadFabric() throws IOException {
        ClassLoader loader = loader();
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod = json(url);
            LOADED.put(mod.get(String.class, "id"), mod);
            mods.add(mod);
        }
        // Each mixins entry is read as a plain string, so the object form Fabric accepts, with
        // "config" and "environment" keys, fails here with a ClassCastException.
        for (JsonObject mod : mods) for (String config : strings(mod.get(JsonArray.class, "mixins"))) Weaver.apply(config, loader);
        // Only "client" entrypoints are started, and the "main" entrypoints that Fabric Loader
        // runs first on a client are never called.
        for (Object entrypoint : entrypoints("client")) ((net.fabricmc.api.ClientModInitializer) entrypoint).onInitializeClient();
        Host.LOG.info("Fabric loaded {}", LOADED.keySet());
    }

    /**
     * The named entrypoints of every Fabric mod found, each class constructed.
     */
    public static List<Object> entrypoints(String key) {
        List<Object> result = new ArrayList<>();
        for (JsonObject mod : LOADED.values()) {
            JsonObject entrypoints = mod.get(JsonObject.class, "entrypoints");
            // Entrypoint entries given as objects with "value" and "adapter" fail the string cast
            // here, unlike Fabric Loader, which accepts them.
            if (entrypoints != null) for (String name : strings(entrypoints.get(JsonArray.class, key))) result.add(construct(name));
        }
        return result;
    }

    /**
     * Forge: reads each mods.toml for its mod ids and mixin configs, weaves them, then constructs the classes
     * annotated with {@code @Mod} on the classpath.
     */
    public static void loadForge() throws IOException, ClassNotFoundException {
        ClassLoader loader = loader();
        List<URL> modFiles = Collections.list(loader.getResources("META-INF/mods.toml"));
        for (URL url : modFiles) {
            try (InputStream in = url.openStream()) {
                Matcher matcher = TOML.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (matcher.find()) {
                    if (matcher.group(1).equals("modId")) LOADED.put(matcher.group(2), new JsonObject());
                    else Weaver.apply(matcher.group(2), loader);
                }
            }
        }
        for (URL url : modFiles) {
            for (String name : annotated(url, "Lnet/minecraftforge/fml/common/Mod;")) {
                if (Class.forName(name, false, loader).isAnnotationPresent(net.minecraftforge.fml.common.Mod.class)) construct(name);
            }
        }
        Host.LOG.info("Forge loaded {}", LOADED.keySet());
    }

    static JsonObject json(ClassLoader loader, String resource) throws IOException {
        URL url = loader.getResource(resource);
        if (url == null) throw new IOException("Missing " + resource);
        return json(url);
    }

    private static JsonObject json(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return Jankson.builder().build().load(in);
        } catch (SyntaxError error) {
            throw new IOException(url + ": " + error.getCompleteMessage());
        }
    }

    private static List<String> strings(JsonArray array) {
        List<String> result = new ArrayList<>();
        if (array != null) for (JsonElement element : array) result.add(((JsonPrimitive) element).asString());
        return result;
    }

    private static Object construct(String name) {
        try {
            return Class.forName(name, true, loader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not construct " + name, exception);
        }
    }

    /**
     * Class names in a mod's folder or jar whose bytes name the annotation, as Forge's scan of a mod file finds them.
     */
    private static List<String> annotated(URL modsToml, String descriptor) throws IOException {
        List<String> result = new ArrayList<>();
        byte[] needle = descriptor.getBytes(StandardCharsets.UTF_8);
        String location = modsToml.toString().substring(0, modsToml.toString().length() - "META-INF/mods.toml".length());
        if (location.startsWith("jar:")) {
            try (JarFile jar = new JarFile(Path.of(URI.create(location.substring(4, location.length() - 2))).toFile())) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        if (contains(in.readAllBytes(), needle)) result.add(entry.getName().replace('/', '.').replaceAll("\\.class$", ""));
                    }
                }
            }
        } else {
            Path root = Path.of(URI.create(location));
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    if (contains(Files.readAllBytes(file), needle)) result.add(root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", ""));
                }
            }
        }
        return result;
    }

    private static boolean contains(byte[] bytes, byte[] needle) {
        outer:
        for (int i = 0; i <= bytes.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (bytes[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : Mods.class.getClassLoader();
    }
}
