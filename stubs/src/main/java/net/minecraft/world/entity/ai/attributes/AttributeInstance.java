// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import java.util.function.Consumer;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<AttributeModifier.Operation, Set<AttributeModifier>> byOperation = new EnumMap<>(AttributeModifier.Operation.class);
    private final Map<UUID, AttributeModifier> byId = new LinkedHashMap<>();
    private final Set<AttributeModifier> permanent = new HashSet<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;
    private boolean dirty = true;
    private double cachedValue;

    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.m_22082_();
    }

    public Attribute m_22099_() { return attribute; }
    public double m_22115_() { return baseValue; }

    public void m_22100_(double value) {
        if (value == baseValue) return;
        baseValue = value;
        setDirty();
    }

    public Set<AttributeModifier> m_22104_(AttributeModifier.Operation op) {
        return byOperation.computeIfAbsent(op, o -> new LinkedHashSet<>());
    }

    public Set<AttributeModifier> m_22122_() { return Set.copyOf(byId.values()); }
    public AttributeModifier m_22111_(UUID id) { return byId.get(id); }
    public boolean m_22109_(AttributeModifier m) { return byId.get(m.m_22209_()) != null; }

    private void addModifier(AttributeModifier m) {
        if (byId.putIfAbsent(m.m_22209_(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        m_22104_(m.m_22217_()).add(m);
        setDirty();
    }

    public void m_22125_(AttributeModifier m) { addModifier(m); }
    public void m_22118_(AttributeModifier m) { addModifier(m); permanent.add(m); }
    public void addPermanentModifier(AttributeModifier m) { m_22118_(m); }

    public void m_22130_(AttributeModifier m) {
        m_22104_(m.m_22217_()).remove(m);
        byId.remove(m.m_22209_());
        permanent.remove(m);
        setDirty();
    }

    public void m_22120_(UUID id) {
        AttributeModifier m = m_22111_(id);
        if (m != null) m_22130_(m);
    }

    public void removeModifier(UUID id) { m_22120_(id); }

    public boolean m_22127_(UUID id) {
        AttributeModifier m = m_22111_(id);
        if (m == null || !permanent.contains(m)) return false;
        m_22130_(m);
        return true;
    }

    public void m_22132_() { for (AttributeModifier m : m_22122_()) m_22130_(m); }

    public double m_22135_() {
        if (dirty) { cachedValue = calculateValue(); dirty = false; }
        return cachedValue;
    }

    // Additions to the base, then multiples of the base, then multiples of the running total.
    private double calculateValue() {
        double base = baseValue;
        for (AttributeModifier m : m_22104_(AttributeModifier.Operation.ADDITION)) base += m.m_22218_();
        double value = base;
        for (AttributeModifier m : m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) value += base * m.m_22218_();
        for (AttributeModifier m : m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) value *= 1.0 + m.m_22218_();
        return attribute.m_22083_(value);
    }

    public void m_22102_(AttributeInstance other) {
        baseValue = other.baseValue;
        byOperation.clear(); byId.clear(); permanent.clear();
        for (AttributeModifier m : other.byId.values()) { byId.put(m.m_22209_(), m); m_22104_(m.m_22217_()).add(m); }
        permanent.addAll(other.permanent);
        setDirty();
    }

    /** As the game saves it: the attribute's id, its base value and its permanent modifiers. */
    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128359_("Name", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.f_256951_.m_7981_(attribute)));
        tag.m_128347_("Base", baseValue);
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (AttributeModifier m : permanent) {
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            t.m_128359_("Name", m.m_22214_());
            t.m_128347_("Amount", m.m_22218_());
            t.m_128405_("Operation", m.m_22217_().m_22235_());
            t.m_128362_("UUID", m.m_22209_());
            list.add(t);
        }
        if (!list.isEmpty()) tag.m_128365_("Modifiers", list);
        return tag;
    }
    public void load(net.minecraft.nbt.CompoundTag tag) {
        baseValue = tag.m_128459_("Base");
        net.minecraft.nbt.ListTag list = tag.m_128437_("Modifiers", 10);
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag t = list.m_128728_(i);
            // A stored operation number with no matching operation makes this throw and stop the
            // whole load, whereas the game's modifier loader catches that failure, logs a warning
            // and skips only that modifier.
            AttributeModifier m = new AttributeModifier(t.m_128342_("UUID"), t.m_128461_("Name"), t.m_128459_("Amount"), AttributeModifier.Operation.m_22236_(t.m_128451_("Operation")));
            m_22120_(m.m_22209_());
            m_22118_(m);
        }
        setDirty();
    }

    protected void setDirty() {
        dirty = true;
        if (onDirty != null) onDirty.accept(this);
    }
}
