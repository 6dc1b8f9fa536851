// Stand-in for the Bukkit API: a configuration file's values; a dotted path names nested sections.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {
    protected final Map<String, Object> data = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final Options options = new Options();

    public static class Options {
        private boolean copyDefaults;

        /** With true, the next save writes each default whose key is missing. */
        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }
    }

    private Object get(String path) {
        Object node = data;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) return null;
            node = section.get(key);
        }
        return node;
    }

    private List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : List.of();
    }

    /**
     * Only values that were set or loaded count here; a value given only through addDefault does
     * not, unlike Bukkit, whose contains also finds defaults.
     */
    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    /** A new list, which the caller may change. */
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        for (Object item : getList(path)) if (item != null) strings.add(item.toString());
        return strings;
    }

    /**
     * Only Number items are kept, whereas Bukkit also parses numeric strings and chars.
     */
    public List<Integer> getIntegerList(String path) {
        List<Integer> numbers = new ArrayList<>();
        for (Object item : getList(path)) if (item instanceof Number number) numbers.add(number.intValue());
        return numbers;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = data;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) node.put(keys[i], child = new LinkedHashMap<String, Object>());
            node = (Map<String, Object>) child;
        }
        node.put(keys[keys.length - 1], value);
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    public Options options() {
        return options;
    }

    public void save(File file) throws IOException {
        if (options.copyDefaults) defaults.forEach((path, value) -> {
            if (!contains(path)) set(path, value);
        });
        Files.writeString(file.toPath(), saveToString());
    }

    protected abstract String saveToString();
}
