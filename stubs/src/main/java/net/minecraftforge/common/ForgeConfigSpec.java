// Stand-in for Forge's ForgeConfigSpec: real behaviour, written from this mod's calls.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    private Runnable writer;

    /** Ties the spec to its loaded file: the host gives the writer of that file. */
    public void setConfig(Runnable writer) {
        this.writer = writer;
    }

    /** Writes the spec's values to its file. */
    public void save() {
        if (writer == null) throw new IllegalStateException("Cannot save config value without assigned Config object present");
        writer.run();
    }

    /** Every value of this spec by its dotted path (section.key), in definition order. */
    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Boolean defaultValue, Predicate<Object> validator) {
            super(path, defaultValue, validator);
        }
    }
    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder comment(String... lines) {
            return this;
        }

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            values.put(String.join(".", value.getPath()), value);
            return value;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return path;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(path(name), defaultValue, o -> o instanceof Boolean));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(name, new ConfigValue<>(path(name), defaultValue, validator));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(path(name), defaultValue,
                    o -> o instanceof Number n && n.longValue() >= min && n.longValue() <= max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(name, new LongValue(path(name), defaultValue,
                    o -> o instanceof Number n && n.longValue() >= min && n.longValue() <= max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(path(name), defaultValue,
                    o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(new LinkedHashMap<>(values));
            values.values().forEach(v -> v.spec = spec);
            return spec;
        }
    }
    /** A setting: its default until set; set() takes only what the validator accepts. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private T value;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            return value != null ? value : defaultValue;
        }

        public void set(T value) {
            if (validator.test(value)) this.value = value;
        }

        /** Writes its spec's file. */
        public void save() {
            spec.save();
        }
    }
    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Double defaultValue, Predicate<Object> validator) {
            super(path, defaultValue, validator);
        }
    }
    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Integer defaultValue, Predicate<Object> validator) {
            super(path, defaultValue, validator);
        }
    }
    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, Long defaultValue, Predicate<Object> validator) {
            super(path, defaultValue, validator);
        }
    }
}
