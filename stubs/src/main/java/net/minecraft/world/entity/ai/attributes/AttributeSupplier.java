// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import java.util.function.Consumer;

/** The attributes an entity type starts with, and their base values. */
public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;

    public AttributeSupplier(Map<Attribute, AttributeInstance> instances) {
        this.instances = Collections.unmodifiableMap(new LinkedHashMap<>(instances));
    }

    private AttributeInstance getAttributeInstance(Attribute attribute) {
        AttributeInstance i = instances.get(attribute);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return i;
    }

    public double m_22245_(Attribute attribute) { return getAttributeInstance(attribute).m_22135_(); }
    public double m_22253_(Attribute attribute) { return getAttributeInstance(attribute).m_22115_(); }
    public boolean m_22258_(Attribute attribute) { return instances.containsKey(attribute); }

    public AttributeInstance m_22250_(Consumer<AttributeInstance> onDirty, Attribute attribute) {
        AttributeInstance template = instances.get(attribute);
        if (template == null) return null;
        AttributeInstance i = new AttributeInstance(attribute, onDirty);
        i.m_22102_(template);
        return i;
    }

    public static Builder m_22244_() { return new Builder(); }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new LinkedHashMap<>();

        public Builder() {}

        /** Forge: a builder starting from an existing supplier. */
        public Builder(AttributeSupplier from) { from.instances.forEach((a, i) -> create(a).m_22102_(i)); }

        private AttributeInstance create(Attribute attribute) {
            AttributeInstance i = new AttributeInstance(attribute, x -> { });
            builder.put(attribute, i);
            return i;
        }

        public Builder m_22266_(Attribute attribute) { create(attribute); return this; }

        public Builder m_22268_(Attribute attribute, double value) { create(attribute).m_22100_(value); return this; }

        /** Forge: whether the builder holds the attribute. */
        public boolean hasAttribute(Attribute attribute) { return builder.containsKey(attribute); }

        /** A supplier holding copies of the instances so far; the builder stays usable. */
        public AttributeSupplier m_22265_() {
            // The game's build hands its own instances to the supplier and freezes them, so any
            // later change to one throws UnsupportedOperationException. Here the supplier gets
            // copies, and no change to a builder's or a supplier's instance ever throws.
            Map<Attribute, AttributeInstance> copy = new LinkedHashMap<>();
            builder.forEach((a, i) -> { AttributeInstance c = new AttributeInstance(a, x -> { }); c.m_22102_(i); copy.put(a, c); });
            return new AttributeSupplier(copy);
        }
    }
}
