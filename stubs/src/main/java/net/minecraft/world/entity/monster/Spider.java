// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** Climbs while it pushes against a wall. */
public class Spider extends net.minecraft.world.entity.monster.Monster {
    private boolean climbing;

    public Spider(EntityType<? extends Spider> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder m_33815_() { return Monster.m_33035_().m_22268_(Attributes.f_22276_, 16.0D).m_22268_(Attributes.f_22279_, 0.3D); } // createAttributes

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_) this.climbing = this.f_19862_;
    }

    public boolean m_33816_() { return this.climbing; }         // isClimbing
}
