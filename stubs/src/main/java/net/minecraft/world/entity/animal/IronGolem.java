// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class IronGolem extends net.minecraft.world.entity.animal.AbstractGolem {
    private boolean playerCreated;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) { super(type, level); }

    public void m_28887_(boolean playerCreated) { this.playerCreated = playerCreated; } // setPlayerCreated

    /**
     * Only PlayerCreated is saved here; the game's iron golem also saves its anger data.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("PlayerCreated", this.playerCreated); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.playerCreated = tag.m_128471_("PlayerCreated"); }
}
