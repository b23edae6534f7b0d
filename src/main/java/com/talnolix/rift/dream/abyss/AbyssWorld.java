package com.talnolix.rift.dream.abyss;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** The Abyss's persistent state: where the site stands, and the boss state. */
public final class AbyssWorld extends SavedData {

    private static final String NAME = "ssriftbound_abyss";

    // the site
    public boolean built;
    /**
     * These are valid only once built is true; before that they read as zero.
     */
    public int sx, sy, sz;

    // the boss
    public boolean active;
    /**
     * Null when no boss is tracked; it is saved only when set, and load restores null from a
     * missing key.
     */
    public UUID boss;
    public long nextRise;    // game time of the next expected rise
    public int risen;        // lifetime rises
    public int felled;       // lifetime kills

    /**
     * Any dimension asking gets the same single instance, so writes from one place are seen
     * everywhere.
     */
    public static AbyssWorld get(MinecraftServer server) {
        // stored in the overworld's data storage regardless of which dimension asks
        return server.m_129783_().m_8895_()
                .m_164861_(AbyssWorld::load, AbyssWorld::new, NAME);
    }

    public static AbyssWorld load(CompoundTag tag) {
        AbyssWorld data = new AbyssWorld();
        data.built = tag.m_128471_("built");
        data.sx = tag.m_128451_("sx");
        data.sy = tag.m_128451_("sy");
        data.sz = tag.m_128451_("sz");
        data.active = tag.m_128471_("active");
        // The key check keeps a missing UUID as null instead of letting the getter fill in a
        // value.
        data.boss = tag.m_128403_("boss") ? tag.m_128342_("boss") : null;
        data.nextRise = tag.m_128454_("nextRise");
        data.risen = tag.m_128451_("risen");
        data.felled = tag.m_128451_("felled");
        return data;
    }

    /**
     * Every field written here must be read back in load under the same key and type, or it resets
     * to zero on reload.
     */
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("built", built);
        tag.m_128405_("sx", sx);
        tag.m_128405_("sy", sy);
        tag.m_128405_("sz", sz);
        tag.m_128379_("active", active);
        if (boss != null) {
            tag.m_128362_("boss", boss);
        }
        tag.m_128356_("nextRise", nextRise);
        tag.m_128405_("risen", risen);
        tag.m_128405_("felled", felled);
        return tag;
    }
}
