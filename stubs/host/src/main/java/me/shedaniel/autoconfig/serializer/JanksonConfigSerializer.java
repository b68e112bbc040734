package me.shedaniel.autoconfig.serializer;

import blue.endless.jankson.Jankson;
import blue.endless.jankson.api.DeserializationException;
import blue.endless.jankson.api.SyntaxError;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.host.Mods;

/**
 * Stand-in for Cloth AutoConfig's Jankson serializer: config/NAME.json5 in the game folder, read and written with the
 * real Jankson; an absent file gives the class's defaults.
 */
public class JanksonConfigSerializer<T extends ConfigData> implements ConfigSerializer<T> {
    private final Config definition;
    private final Class<T> type;
    private final Jankson jankson = Jankson.builder().build();

    public JanksonConfigSerializer(Config definition, Class<T> type) {
        this.definition = definition;
        this.type = type;
    }

    private Path path() {
        return Mods.gameDir().resolve("config").resolve(this.definition.name() + ".json5");
    }

    @Override
    public void serialize(T config) throws IOException {
        Files.createDirectories(path().getParent());
        Files.writeString(path(), this.jankson.toJson(config).toJson(true, true));
    }

    @Override
    public T deserialize() throws IOException {
        try {
            if (Files.exists(path())) return this.jankson.fromJsonCarefully(this.jankson.load(path().toFile()), this.type);
            return this.type.getDeclaredConstructor().newInstance();
        } catch (SyntaxError | DeserializationException | ReflectiveOperationException exception) {
            throw new IOException("Could not read " + path(), exception);
        }
    }
}
