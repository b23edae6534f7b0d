package com.talnolix.memory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One enchantment held in a soul's store, optionally queued for imbuing.
 * The level is kept along with the enchantment.
 */
public final class StoredEnchant {

    public final ResourceLocation id;
    /** Always ≥ 1 — a level 0 enchantment is no enchantment at all. */
    public final int level;
    /** Several entries may be queued at once. */
    public boolean queued;

    public StoredEnchant(ResourceLocation id, int level, boolean queued) {
        this.id = id;
        // Levels below 1, including a missing tag read as 0, are raised to 1.
        this.level = Math.max(1, level);
        this.queued = queued;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("id", id.toString());
        t.m_128405_("level", level);
        t.m_128379_("queued", queued);
        return t;
    }

    /** Null when the stored id does not parse. */
    @Nullable
    public static StoredEnchant load(CompoundTag t) {
        // An id that does not parse gives null, and load returns no entry.
        ResourceLocation id = ResourceLocation.m_135820_(t.m_128461_("id"));
        // A missing "queued" key reads as false.
        return id == null ? null : new StoredEnchant(id, t.m_128451_("level"), t.m_128471_("queued"));
    }
}
