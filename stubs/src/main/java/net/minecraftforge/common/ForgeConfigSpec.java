// Stand-in for Forge's ForgeConfigSpec: real behaviour, written from this mod's calls.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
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
        // Takes only a Runnable that writes the file; Forge's setConfig takes the loaded
        // CommentedConfig itself.
        this.writer = writer;
    }

    /** Writes the spec's values to its file. */
    public void save() {
        if (writer == null) throw new IllegalStateException("Cannot save config value without assigned Config object present");
        writer.run();
    }

    /** Every value of this spec by its dotted path (section.key), in definition order. */
    public Map<String, ConfigValue<?>> getValues() {
        // Forge returns a nested config of values here, not a flat map.
        return values;
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Boolean defaultValue, Predicate<Object> validator) {
            super(path, defaultValue, validator, null);
        }
    }
    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        /**
         * Drops the lines; Forge keeps them and writes them above the next value or section in the
         * file.
         */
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
            return add(name, new ConfigValue<>(path(name), defaultValue, validator, null));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(path(name), defaultValue,
                    o -> o instanceof Number n && n.longValue() >= min && n.longValue() <= max, n -> n.longValue() < min ? min : max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(name, new LongValue(path(name), defaultValue,
                    o -> o instanceof Number n && n.longValue() >= min && n.longValue() <= max, n -> n.longValue() < min ? min : max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(path(name), defaultValue,
                    o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max, n -> n.doubleValue() < min ? min : max));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(new LinkedHashMap<>(values));
            values.values().forEach(v -> v.spec = spec);
            return spec;
        }
    }
    /** A setting: its default until set; a value its spec refuses is corrected as Forge corrects a config file
     *  (on load and reload): a number out of its range to the nearer bound, anything else to the default. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private final Function<Number, T> clamp;
        private T value;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator, Function<Number, T> clamp) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.clamp = clamp;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            return value != null ? value : defaultValue;
        }

        public void set(T value) {
            // Unlike Forge's set, which writes the value unchecked, this corrects it at once: with
            // a range of 0 to 10, a given 15 is kept as 10.
            this.value = validator.test(value) ? value : clamp != null && value instanceof Number n ? clamp.apply(n) : null;
        }

        /** Writes its spec's file. */
        public void save() {
            spec.save();
        }
    }
    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Double defaultValue, Predicate<Object> validator, Function<Number, Double> clamp) {
            super(path, defaultValue, validator, clamp);
        }
    }
    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Integer defaultValue, Predicate<Object> validator, Function<Number, Integer> clamp) {
            super(path, defaultValue, validator, clamp);
        }
    }
    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, Long defaultValue, Predicate<Object> validator, Function<Number, Long> clamp) {
            super(path, defaultValue, validator, clamp);
        }
    }
}
