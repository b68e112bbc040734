package stubs.host;

import me.shedaniel.autoconfig.ConfigHolder;
import me.shedaniel.autoconfig.annotation.ConfigEntry;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The neutral part of the stand-in config screen that Cloth AutoConfig gives: lists the config's entries, takes typed
 * values and saves through the holder.
 */
public final class ConfigEditor {
    private final ConfigHolder<?> holder;

    public ConfigEditor(ConfigHolder<?> holder) {
        this.holder = holder;
    }

    /**
     * One line an entry: "category: name = value".
     */
    public List<String> entries() {
        List<String> result = new ArrayList<>();
        for (Field field : fields()) {
            ConfigEntry.Category category = field.getAnnotation(ConfigEntry.Category.class);
            try {
                result.add((category == null ? "default" : category.value()) + ": " + field.getName() + " = " + field.get(this.holder.getConfig()));
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void set(String name, String text) {
        Field field = fields().stream().filter(f -> f.getName().equals(name)).findFirst().orElseThrow(() -> new IllegalArgumentException("No entry " + name));
        Class<?> type = field.getType();
        Object value = type == float.class ? Float.parseFloat(text) : type == double.class ? Double.parseDouble(text)
                : type == int.class ? Integer.parseInt(text) : type == boolean.class ? Boolean.parseBoolean(text)
                : type.isEnum() ? Enum.valueOf((Class<Enum>) type, text) : text;
        try {
            field.set(this.holder.getConfig(), value);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void save() {
        this.holder.save();
    }

    /**
     * "name=value,name=value": each entry typed in, then Save pressed.
     */
    public void apply(String edits) {
        for (String edit : edits.split(",")) {
            if (!edit.isBlank()) set(edit.substring(0, edit.indexOf('=')).trim(), edit.substring(edit.indexOf('=') + 1).trim());
        }
        save();
        Host.LOG.info("Config screen saved: {}", entries());
    }

    private List<Field> fields() {
        List<Field> result = new ArrayList<>();
        for (Field field : this.holder.getConfig().getClass().getFields()) if (!Modifier.isStatic(field.getModifiers())) result.add(field);
        return result;
    }
}
