// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import com.google.common.collect.Multimap;
import java.util.*;

/** An entity's attribute instances, created on first use from its type's supplier. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Set<AttributeInstance> dirty = new HashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    public AttributeInstance m_22146_(Attribute attribute) {
        // Every change to any instance puts it in the dirty set here, whereas the game adds only
        // instances whose attribute is marked for syncing (m_22086_).
        return attributes.computeIfAbsent(attribute, a -> supplier.m_22250_(dirty::add, a));
    }

    public boolean m_22171_(Attribute attribute) {
        return attributes.get(attribute) != null || supplier.m_22258_(attribute);
    }

    public double m_22181_(Attribute attribute) {
        AttributeInstance i = attributes.get(attribute);
        return i != null ? i.m_22135_() : supplier.m_22245_(attribute);
    }

    public double m_22185_(Attribute attribute) {
        AttributeInstance i = attributes.get(attribute);
        return i != null ? i.m_22115_() : supplier.m_22253_(attribute);
    }

    public Set<AttributeInstance> m_22145_() { return dirty; }

    /** Takes over the other map's base values and modifiers. */
    public void m_22159_(AttributeMap other) {                                   // assignValues
        other.attributes.forEach((a, i) -> {
            AttributeInstance mine = m_22146_(a);
            if (mine != null && i != null) mine.m_22102_(i);
        });
    }

    /** Every attribute instance made so far, as the game saves them (by attribute id). */
    public net.minecraft.nbt.ListTag save() {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (AttributeInstance i : attributes.values()) if (i != null) list.add(i.save());
        return list;
    }
    /** Reads them back: each known attribute this entity has. */
    public void load(net.minecraft.nbt.ListTag list) {
        for (int n = 0; n < list.size(); n++) {
            net.minecraft.nbt.CompoundTag t = list.m_128728_(n);
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(t.m_128461_("Name"));
            // For a name the registry does not know, the game logs a warning that it ignores the
            // attribute, but here the entry is skipped without a word.
            Attribute a = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.f_256951_.m_7745_(id);
            if (a != null && m_22171_(a)) { AttributeInstance i = m_22146_(a); if (i != null) i.load(t); }
        }
    }

    public void m_22161_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.asMap().forEach((a, ms) -> {
            AttributeInstance i = attributes.get(a);
            if (i != null) ms.forEach(i::m_22130_);
        });
    }

    public void m_22178_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((a, m) -> {
            AttributeInstance i = m_22146_(a);
            if (i != null) { i.m_22130_(m); i.m_22125_(m); }
        });
    }
}
