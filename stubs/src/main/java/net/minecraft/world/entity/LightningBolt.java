// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Keeps its cause; unless visual only it strikes (thunderHit) the entities within 3 blocks on its first tick, then fades. */
public class LightningBolt extends net.minecraft.world.entity.Entity {
    private int life = 2;
    private boolean visualOnly, struck;
    @Nullable private ServerPlayer cause;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; } // setVisualOnly
    public void m_20879_(@Nullable ServerPlayer cause) { this.cause = cause; } // setCause
    @Nullable public ServerPlayer m_147158_() { return this.cause; }          // getCause

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // Unlike Minecraft, it lights no fire and posts no EntityStruckByLightningEvent before
        // each thunderHit.
        if (!this.struck && !this.visualOnly) {
            this.struck = true;
            for (Entity e : level.m_6249_(this, this.m_20191_().m_82377_(3.0D, 3.0D, 3.0D), Entity::m_6084_)) e.m_8038_(level, this);
        }
        if (--this.life < 0) this.m_146870_();
    }
}
