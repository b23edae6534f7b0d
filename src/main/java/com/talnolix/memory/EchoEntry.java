package com.talnolix.memory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** A player's echo: its type, summon state, growth and lent gear. */
public class EchoEntry {

    /**
     * reformAt is stored as given and not checked here.
     */
    public EchoEntry(ResourceLocation type, boolean summoned, long reformAt) {
        this.type = type;
        this.summoned = summoned;
        this.reformAt = reformAt;
    }

    public ResourceLocation type;
    public boolean summoned;
    public long reformAt;

    /**
     * The stage runs from 0 to 6 and the level from 1 to 5; load clamps both to these ranges.
     */
    public int stage = 0;

    /** The echo's level, and the xp toward the next one. */

    public int level = 1;
    public int xp = 0;
    /** The echo's chosen form, if any. */
    @Nullable public ResourceLocation form;
    /** Memories the player lent: ids under "weapon" and "armor" and a list under "charms";
     *  null when nothing is lent. */
    @Nullable public CompoundTag gear;

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("type", type.toString());
        tag.m_128379_("summoned", summoned);
        tag.m_128356_("reform_at", reformAt);
        tag.m_128405_("stage", stage);
        tag.m_128405_("level", level);
        tag.m_128405_("xp", xp);
        if (form != null) tag.m_128359_("form", form.toString());
        // An empty gear tag is not saved, so after a reload it comes back as null.
        if (gear != null && !gear.m_128456_()) tag.m_128365_("gear", gear.m_6426_());
        return tag;
    }

    @Nullable
    public static EchoEntry load(CompoundTag tag) {
        // An unparsable type drops the whole echo, and the caller gets null.
        ResourceLocation type = ResourceLocation.m_135820_(tag.m_128461_("type"));
        if (type == null) return null;
        EchoEntry e = new EchoEntry(type, tag.m_128471_("summoned"), tag.m_128454_("reform_at"));
        e.stage = Math.max(0, Math.min(6, tag.m_128451_("stage")));
        // A missing level means 1 rather than 0, so old saves start at the lowest level.
        e.level = Math.max(1, Math.min(5, tag.m_128441_("level") ? tag.m_128451_("level") : 1));
        // Negative xp is raised to 0; there is no upper limit.
        e.xp = Math.max(0, tag.m_128451_("xp"));
        if (tag.m_128441_("form")) e.form = ResourceLocation.m_135820_(tag.m_128461_("form"));
        // The gear tag read from disk is used directly rather than copied.
        if (tag.m_128441_("gear")) e.gear = tag.m_128469_("gear");
        return e;
    }
}
