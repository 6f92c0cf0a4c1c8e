// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A YAML mapping read by dotted paths; keys keep their file order. A value of the wrong type reads
 * as the given default, as in Bukkit.
 */
public class ConfigurationSection {

    private final Map<String, Object> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = normalise(values);
    }

    // YAML keys may load as numbers or booleans; paths look them up as text.
    private static Map<String, Object> normalise(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (map != null) {
            map.forEach((key, value) -> out.put(String.valueOf(key), value instanceof Map<?, ?> child ? normalise(child) : value));
        }
        return out;
    }

    private Object get(String path) {
        Object current = values;
        // An empty path gives null here, since the blank key is looked up; Bukkit returns the
        // section itself for an empty path.
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(part);
        }
        return current;
    }

    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored and only top-level keys come back; in Bukkit, true also lists
        // nested paths such as "a.b".
        return new LinkedHashSet<>(values.keySet());
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : String.valueOf(value);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    out.add(String.valueOf(value));
                }
            }
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value instanceof Number number) {
                    out.add(number.intValue());
                } else if (value instanceof String text && text.trim().matches("-?\\d+")) {
                    out.add(Integer.parseInt(text.trim()));
                }
            }
        }
        return out;
    }
}
