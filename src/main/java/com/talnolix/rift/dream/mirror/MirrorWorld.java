/*
 * Keeps one flag per dimension recording whether that camp has been built, stored in the server's
 * saved data under `NAME`. `get` loads or creates the record, `load` reads both flags, and the
 * write method stores them under the same keys.
 */
package com.talnolix.rift.dream.mirror;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Which of the two Mirror camps have been raised in this world. */
public final class MirrorWorld extends SavedData {

    private static final String NAME = "ssriftbound_mirror";

    /**
     * `MirrorEvents` sets these flags and then calls `m_77762_` on this instance.
     */
    public boolean netherBuilt;
    public boolean endBuilt;

    public static MirrorWorld get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(MirrorWorld::load, MirrorWorld::new, NAME);
    }

    public static MirrorWorld load(CompoundTag tag) {
        MirrorWorld w = new MirrorWorld();
        w.netherBuilt = tag.m_128471_("nether");
        w.endBuilt = tag.m_128471_("end");
        return w;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // These keys must match the ones read in `load`.
        tag.m_128379_("nether", netherBuilt);
        tag.m_128379_("end", endBuilt);
        return tag;
    }
}
