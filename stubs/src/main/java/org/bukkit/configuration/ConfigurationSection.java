// Stand-in for Bukkit's ConfigurationSection (Paper API, refused by the registry): a section of a
// YAML configuration, read and written through dotted paths into nested sections.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    /** Values by key; a nested section is held as a ConfigurationSection. */
    protected final Map<String, Object> values = new LinkedHashMap<>();
    /** Answers the paths this section lacks; set on a whole configuration through setDefaults. */
    protected ConfigurationSection defaults;

    public Object get(String path) {
        int dot = path.indexOf('.');
        Object value = dot < 0 ? values.get(path)
                : values.get(path.substring(0, dot)) instanceof ConfigurationSection child
                        ? child.get(path.substring(dot + 1)) : null;
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    /** Sets the value at the path, making the sections on the way; null removes it. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(path);
            else values.put(path, value instanceof Map<?, ?> map ? sectionOf(map) : value);
            return;
        }
        String key = path.substring(0, dot);
        Object child = values.get(key);
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) return;
            child = new ConfigurationSection();
            values.put(key, child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /** @param deep ignored: only this section's own keys are returned */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null && !(value instanceof ConfigurationSection) ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    /** Puts the entries of a map read from YAML here: keys as strings, nested maps as sections. */
    protected void putAll(Map<?, ?> map) {
        map.forEach((key, value) -> values.put(String.valueOf(key),
                value instanceof Map<?, ?> inner ? sectionOf(inner) : value));
    }

    private static ConfigurationSection sectionOf(Map<?, ?> map) {
        ConfigurationSection section = new ConfigurationSection();
        section.putAll(map);
        return section;
    }

    /** Turns this section back into plain maps for YAML. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key,
                value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }
}
