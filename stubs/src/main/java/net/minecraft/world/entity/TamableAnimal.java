// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends net.minecraft.world.entity.animal.Animal implements net.minecraft.world.entity.OwnableEntity {
    private boolean tame;
    @Nullable private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    public boolean m_21824_() { return this.tame; }                       // isTame
    @Nullable public UUID m_21805_() { return this.ownerUUID; }           // getOwnerUUID
    public void m_21828_(Player player) { this.tame = true; this.ownerUUID = player.m_20148_(); } // tame
    public boolean m_21830_(LivingEntity e) { return this.ownerUUID != null && this.ownerUUID.equals(e.m_20148_()); } // isOwnedBy

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.ownerUUID != null) tag.m_128362_("Owner", this.ownerUUID);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The game also reads the "Sitting" flag here, and when no owner is stored it leaves the
        // current owner and tame flag as they were.
        this.ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.tame = this.ownerUUID != null;
    }
}
