// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.raid;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Raider extends net.minecraft.world.entity.monster.PatrollingMonster {
    private boolean canJoinRaid;

    protected Raider(EntityType<? extends Raider> type, Level level) { super(type, level); }

    public void m_37897_(boolean can) { this.canJoinRaid = can; }          // setCanJoinRaid

    /**
     * Saves and reads only CanJoinRaid here, where Minecraft's raider also keeps its wave and,
     * when in a raid, the raid's id.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("CanJoinRaid", this.canJoinRaid); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.canJoinRaid = tag.m_128471_("CanJoinRaid"); }
}
