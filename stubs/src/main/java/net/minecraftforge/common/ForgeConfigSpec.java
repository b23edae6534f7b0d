// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.core.utils.UnmodifiableConfigWrapper;
import java.util.*;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraftforge.fml.config.IConfigSpec;

/** A config layout: the wrapped config maps each path to its ValueSpec; the loaded data is a night-config CommentedConfig. */
public class ForgeConfigSpec extends UnmodifiableConfigWrapper<UnmodifiableConfig> implements IConfigSpec<ForgeConfigSpec> {
    private final Map<List<String>, String> levelComments;
    private CommentedConfig childConfig;
    private boolean isCorrecting;

    private ForgeConfigSpec(UnmodifiableConfig storage, Map<List<String>, String> levelComments) {
        super(storage);
        this.levelComments = levelComments;
    }

    public boolean isLoaded() { return childConfig != null; }
    /** The loaded data; before loading, an in-memory copy filled with the defaults. */
    CommentedConfig data() {
        if (childConfig == null) { CommentedConfig c = CommentedConfig.inMemory(); correct(c); childConfig = c; }
        return childConfig;
    }

    /** Correct the data where it is wrong (saving a file config), then take it as this spec's values. */
    @Override public void acceptConfig(CommentedConfig data) {
        if (data != null && !isCorrect(data)) {
            correct(data);
            if (data instanceof FileConfig f) f.save();
        }
        childConfig = data;
    }
    @Override public boolean isCorrecting() { return isCorrecting; }
    @Override public boolean isCorrect(CommentedConfig data) { return correct(config, data, List.of(), true) == 0; }
    @Override public int correct(CommentedConfig data) {
        isCorrecting = true;
        try { return correct(config, data, List.of(), false); } finally { isCorrecting = false; }
    }
    /**
     * Empty: Forge resets each value's cached result here, but this stub caches nothing, since get
     * reads the loaded config on every call.
     */
    @Override public void afterReload() {}

    /** Writes the loaded values to their file. */
    public void save() { if (childConfig instanceof FileConfig f) f.save(); }

    private int correct(UnmodifiableConfig spec, CommentedConfig data, List<String> parent, boolean dry) {
        int count = 0;
        Map<String, Object> specMap = spec.valueMap();
        for (Map.Entry<String, Object> e : specMap.entrySet()) {
            List<String> key = List.of(e.getKey());
            List<String> path = concat(parent, e.getKey());
            Object current = data.getRaw(key);
            if (e.getValue() instanceof UnmodifiableConfig sub) {
                if (!(current instanceof CommentedConfig)) {
                    if (dry) return 1;
                    count++;
                    current = data.createSubConfig();
                    data.set(key, current);
                }
                int n = correct(sub, (CommentedConfig) current, path, dry);
                if (dry && n > 0) return 1;
                count += n;
                String c = levelComments.get(path);
                if (!dry && c != null) data.setComment(key, c);
            } else {
                ValueSpec vs = (ValueSpec) e.getValue();
                if (!vs.test(current)) {
                    if (dry) return 1;
                    count++;
                    data.set(key, vs.correct(current));
                }
                if (!dry && vs.comment != null) data.setComment(key, vs.comment);
            }
        }
        for (String k : new ArrayList<>(data.valueMap().keySet())) {
            if (specMap.containsKey(k)) continue;
            if (dry) return 1;
            count++;
            data.remove(List.of(k));
            data.removeComment(List.of(k));
        }
        return count;
    }

    private static List<String> concat(List<String> parent, String key) {
        List<String> l = new ArrayList<>(parent);
        l.add(key);
        return List.copyOf(l);
    }
    private static List<String> split(String path) { return List.of(path.split("\\.")); }

    static Object stored(Object v) { return v instanceof Enum<?> en ? en.name() : v; }

    /** How one value is checked and corrected. */
    public static class ValueSpec {
        final String comment, translationKey;
        final boolean worldRestart;
        final Supplier<?> supplier;
        final Predicate<Object> validator;
        final Range<?> range;

        ValueSpec(Supplier<?> supplier, Predicate<Object> validator, String comment, String translationKey, boolean worldRestart, Range<?> range) {
            this.supplier = supplier; this.validator = validator; this.comment = comment;
            this.translationKey = translationKey; this.worldRestart = worldRestart; this.range = range;
        }
        public String getComment() { return comment; }
        public String getTranslationKey() { return translationKey; }
        public boolean needsWorldRestart() { return worldRestart; }
        public Object getDefault() { return supplier.get(); }
        public boolean test(Object value) { return value != null && validator.test(value); }
        public Object correct(Object value) {
            if (range != null && value instanceof Number n && range.sameKind(n)) return range.clamp(n);
            return stored(supplier.get());
        }
    }

    /** A number range of one type (Integer, Long or Double). */
    public static class Range<V extends Number> {
        private final Class<V> type;
        private final V min, max;
        Range(Class<V> type, V min, V max) { this.type = type; this.min = min; this.max = max; }
        public V getMin() { return min; }
        public V getMax() { return max; }
        boolean sameKind(Number n) { return type == Double.class || n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte; }
        public boolean test(Object o) {
            if (!(o instanceof Number n) || !sameKind(n)) return false;
            return type == Double.class ? n.doubleValue() >= min.doubleValue() && n.doubleValue() <= max.doubleValue()
                    : n.longValue() >= min.longValue() && n.longValue() <= max.longValue();
        }
        Object clamp(Number n) {
            if (type == Double.class) return Math.max(min.doubleValue(), Math.min(max.doubleValue(), n.doubleValue()));
            long v = Math.max(min.longValue(), Math.min(max.longValue(), n.longValue()));
            return type == Integer.class ? (Object) (int) v : (Object) v;
        }
        /**
         * Forge writes an Integer range ending at Integer.MAX_VALUE or Integer.MIN_VALUE as ">
         * min" or "< max"; this stub always writes min ~ max, so the "Range:" comment in the file
         * differs for such ranges.
         */
        @Override public String toString() { return min + " ~ " + max; }
    }

    public static class Builder {
        private final Config storage = Config.of(java.util.LinkedHashMap::new, com.electronwill.nightconfig.core.InMemoryFormat.withUniversalSupport());
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment;
        private String translationKey;
        private boolean worldRestart;

        public Builder() {}

        public Builder comment(String... lines) { comment = lines; return this; }
        public Builder translation(String key) { translationKey = key; return this; }
        public Builder worldRestart() { worldRestart = true; return this; }

        public Builder push(String path) { return push(split(path)); }
        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (comment != null) levelComments.put(List.copyOf(currentPath), String.join("\n", comment));
            clearContext();
            return this;
        }
        public Builder pop() { return pop(1); }
        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " levels when only " + currentPath.size() + " exist");
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private void clearContext() { comment = null; translationKey = null; worldRestart = false; }

        private <T, V extends ConfigValue<T>> V define(String path, Supplier<T> def, Predicate<Object> validator, Range<?> range, String extraComment, V value) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            if (storage.contains(full)) throw new IllegalArgumentException("Config value " + String.join(".", full) + " defined twice");
            List<String> lines = new ArrayList<>();
            if (comment != null) lines.addAll(Arrays.asList(comment));
            if (extraComment != null) lines.add(extraComment);
            storage.set(full, new ValueSpec(def, validator, lines.isEmpty() ? null : String.join("\n", lines), translationKey, worldRestart, range));
            clearContext();
            value.init(List.copyOf(full), def);
            values.add(value);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue instanceof List ? List.class : defaultValue.getClass();
            return define(path, () -> defaultValue, type::isInstance);
        }
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) { return define(path, () -> defaultValue, validator); }
        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return define(path, defaultSupplier, validator, null, null, new ConfigValue<T>());
        }
        public <T> ConfigValue<T> define(List<String> path, T defaultValue, Predicate<Object> validator) {
            return define(String.join(".", path), defaultValue, validator);
        }
        public BooleanValue define(String path, boolean defaultValue) {
            return define(path, () -> defaultValue, o -> o instanceof Boolean, null, null, new BooleanValue());
        }
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            Range<Integer> r = new Range<>(Integer.class, min, max);
            return define(path, () -> defaultValue, r::test, r, "Range: " + r, new IntValue());
        }
        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            Range<Long> r = new Range<>(Long.class, min, max);
            return define(path, () -> defaultValue, r::test, r, "Range: " + r, new LongValue());
        }
        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            Range<Double> r = new Range<>(Double.class, min, max);
            return define(path, () -> defaultValue, r::test, r, "Range: " + r, new DoubleValue());
        }
        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            EnumValue<V> v = new EnumValue<>(type);
            return define(path, () -> defaultValue, o -> v.parse(o) != null, null,
                    "Allowed Values: " + String.join(", ", Arrays.stream(type.getEnumConstants()).map(Enum::name).toList()), v);
        }
        /** A list whose elements must all pass the validator; an empty list is corrected to the default. */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(path, () -> defaultValue, elementValidator, false);
        }
        public <T> ConfigValue<List<? extends T>> defineList(String path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return defineList(path, defaultSupplier, elementValidator, false);
        }
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(path, () -> defaultValue, elementValidator, true);
        }
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return defineList(String.join(".", path), defaultSupplier, elementValidator, true);
        }
        private <T> ConfigValue<List<? extends T>> defineList(String path, Supplier<List<? extends T>> def, Predicate<Object> elementValidator, boolean allowEmpty) {
            return define(path, def, o -> o instanceof List<?> l && (allowEmpty || !l.isEmpty()) && l.stream().allMatch(elementValidator),
                    null, null, new ConfigValue<List<? extends T>>());
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(storage, Map.copyOf(levelComments));
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }
    }

    /** One value: its default until the spec is loaded, then what the loaded config holds. */
    public static class ConfigValue<T> implements Supplier<T> {
        private List<String> path;
        private Supplier<T> defaultSupplier;
        ForgeConfigSpec spec;

        ConfigValue() {}
        void init(List<String> path, Supplier<T> defaultSupplier) { this.path = path; this.defaultSupplier = defaultSupplier; }

        public List<String> getPath() { return path; }
        public T getDefault() { return defaultSupplier.get(); }

        @Override public T get() {
            if (spec == null) throw new IllegalStateException("Cannot get config value before the spec is built");
            if (!spec.isLoaded()) return getDefault();
            Object raw = spec.childConfig.get(path);
            T v = raw == null ? null : convert(raw);
            return v == null ? getDefault() : v;
        }
        @SuppressWarnings("unchecked")
        protected T convert(Object raw) { return (T) raw; }

        /**
         * Before any config is accepted, this writes into an in-memory copy built from the
         * defaults, which also makes isLoaded true; Forge's set instead fails when no config has
         * been assigned.
         */
        public void set(T value) {
            if (spec == null) throw new IllegalStateException("Cannot set config value before the spec is built");
            spec.data().set(path, stored(value));
        }
        /**
         * Does nothing when the spec is not built or no file config is loaded, where Forge's
         * ConfigValue.save and ForgeConfigSpec.save fail on a missing spec or config.
         */
        public void save() { if (spec != null) spec.save(); }
        /**
         * Empty because get never caches, where Forge drops the value it cached so the next get
         * reads the config again.
         */
        public void clearCache() {}
    }

    public static class BooleanValue extends ConfigValue<Boolean> { BooleanValue() {} }
    public static class IntValue extends ConfigValue<Integer> {
        IntValue() {}
        @Override protected Integer convert(Object raw) { return raw instanceof Number n ? n.intValue() : null; }
    }
    public static class LongValue extends ConfigValue<Long> {
        LongValue() {}
        @Override protected Long convert(Object raw) { return raw instanceof Number n ? n.longValue() : null; }
    }
    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue() {}
        @Override protected Double convert(Object raw) { return raw instanceof Number n ? n.doubleValue() : null; }
    }
    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;
        EnumValue(Class<T> type) { this.type = type; }
        T parse(Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            if (raw instanceof String s) for (T c : type.getEnumConstants()) if (c.name().equalsIgnoreCase(s)) return c;
            return null;
        }
        @Override protected T convert(Object raw) { return parse(raw); }
    }
}
