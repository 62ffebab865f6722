// Stand-in for NeoForge's ModConfigSpec: config values under section paths, with defaults and ranges.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {

    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Takes each value from config at its path; a missing one, or one of the wrong type or out of range, gets its default. */
    public void acceptConfig(UnmodifiableConfig config) {
        values.forEach(value -> value.load(config.get(value.path)));
    }

    public static class Builder {

        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** Comments go into the file NeoForge writes; this stand-in writes none. */
        public Builder comment(String... comment) {
            return this;
        }

        public Builder push(String path) {
            currentPath.add(path);
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue));
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(path(path), defaultValue,
                    raw -> defaultValue.getClass().isInstance(raw) ? (T) raw : null));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue,
                    raw -> raw instanceof Integer i && i >= min && i <= max ? i : null));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), defaultValue,
                    raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max ? n.doubleValue() : null));
        }

        /** A list whose every element passes elementValidator; an empty list is allowed. */
        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                                                                       Supplier<T> newElementSupplier,
                                                                       Predicate<Object> elementValidator) {
            // newElementSupplier goes unused in this stub; NeoForge keeps it for adding new
            // entries to the list.
            return add(new ConfigValue<>(path(path), defaultValue,
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator) ? (List<? extends T>) list : null));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {

        private final List<String> path;
        private final T defaultValue;
        /** Gives the value a raw config entry stands for, or null when the entry is not valid. */
        private final Function<Object, T> reader;
        private T value;

        ConfigValue(List<String> path, T defaultValue, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.reader = reader;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            // Before any load this returns the default; NeoForge's get() throws
            // IllegalStateException until the config is loaded.
            return value;
        }

        public void set(T value) {
            // Held in this field only and not checked against the reader; NeoForge's set() writes
            // the value into the loaded config so that it can be saved.
            this.value = value;
        }

        void load(Object raw) {
            T read = raw == null ? null : reader.apply(raw);
            value = read != null ? read : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {

        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {

        IntValue(List<String> path, int defaultValue, Function<Object, Integer> reader) {
            super(path, defaultValue, reader);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {

        DoubleValue(List<String> path, double defaultValue, Function<Object, Double> reader) {
            super(path, defaultValue, reader);
        }
    }
}
