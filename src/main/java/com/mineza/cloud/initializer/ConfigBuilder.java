package com.mineza.cloud.initializer;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.env.Environment;

public class ConfigBuilder {

    private final Environment environment;
    private final Map<String, Object> config = new HashMap<>();

    ConfigBuilder(Environment environment) {
        this.environment = environment;
    }

    /**
     * Maps a source property to the target only if the target is NOT already defined.
     *
     * @param source source property key
     * @param target target property key
     * @return this builder
     */
    ConfigBuilder mapIfTargetNotSet(String source, String target) {
        return mapInternal(source, target, null, false);
    }

    /**
     * Maps a source property to the target if the target is NOT already defined.
     * If neither the source nor the target property is defined, sets a default value.
     *
     * @param source       source property key
     * @param target       target property key
     * @param defaultValue Default value to set if no values are present
     * @return this builder
     */
    public ConfigBuilder mapIfTargetNotSetOrDefault(String source, String target, Object defaultValue) {
        return mapInternal(source, target, defaultValue, true);
    }

    private ConfigBuilder mapInternal(String source, String target, Object defaultValue, boolean applyDefault) {
        // Only the environment is checked, not earlier entries in this builder, so a later mapping
        // to the same target replaces an earlier one.
        if (!environment.containsProperty(target)) {
            Object value = environment.getProperty(source);
            if (value != null) {
                config.put(target, value);
            } else if (applyDefault) {
                // A null default is stored as a null entry for the target.
                config.put(target, defaultValue);
            }
        }
        return this;
    }

    /**
     * Unlike the map methods, this writes even when the key is already defined in the environment.
     */
    ConfigBuilder set(String key, Object value) {
        this.config.put(key, value);
        return this;
    }

    Map<String, Object> build() {
        // Returns a copy, so later calls never change a map already built.
        return new HashMap<>(config);
    }
}
