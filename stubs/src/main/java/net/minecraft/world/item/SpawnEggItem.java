// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<? extends Mob>, SpawnEggItem> BY_ID = new IdentityHashMap<>();
    private final int backgroundColor, highlightColor;
    @Nullable private final EntityType<?> defaultType;

    public SpawnEggItem(@Nullable EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Properties p) {
        super(p);
        this.defaultType = type; this.backgroundColor = backgroundColor; this.highlightColor = highlightColor;
        if (type != null) BY_ID.put(type, this);
    }
    @Nullable public static SpawnEggItem m_43213_(@Nullable EntityType<?> type) { return BY_ID.get(type); }
    public int m_43211_(int layer) { return layer == 0 ? backgroundColor : highlightColor; }
    /**
     * The tag argument is ignored, unlike the game, which spawns the type named by an EntityTag id
     * in the egg's tag.
     */
    public EntityType<?> m_43228_(@Nullable net.minecraft.nbt.CompoundTag tag) { return defaultType; }

    /**
     * Used on a block: its creature spawns in that block (one with no collision shape) or on the clicked face, turned a
     * random way, through Forge's FinalizeSpawn (reason SPAWN_EGG); one egg is used up when it spawned.
     */
    @Override public InteractionResult m_6225_(UseOnContext ctx) {
        // Unlike the game, a clicked monster spawner is not set to this creature, and the egg's
        // EntityTag data is not applied to the spawn.
        if (!(ctx.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        ItemStack stack = ctx.m_43722_();
        BlockPos pos = ctx.m_8083_();
        BlockPos at = level.m_8055_(pos).m_60812_(level, pos).m_83281_() ? pos : pos.m_121945_(ctx.m_43719_());
        EntityType<?> type = m_43228_(stack.m_41783_());
        Entity e = type == null ? null : type.m_20615_(level);
        if (e == null) return InteractionResult.CONSUME;
        float yaw = level.f_46441_.m_188501_() * 360.0F;
        e.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, yaw, 0.0F);
        if (e instanceof Mob mob) {
            mob.m_5616_(yaw);
            mob.m_5618_(yaw);
            MobSpawnEvent.FinalizeSpawn ev = new MobSpawnEvent.FinalizeSpawn(mob, level, e.m_20185_(), e.m_20186_(), e.m_20189_(), level.m_6436_(at), MobSpawnType.SPAWN_EGG, null, null, null);
            if (!MinecraftForge.EVENT_BUS.post(ev)) mob.m_6518_(level, ev.getDifficulty(), ev.getSpawnType(), ev.getSpawnData(), ev.getSpawnTag());
            if (ev.isSpawnCancelled()) return InteractionResult.CONSUME;
        }
        if (stack.m_41788_()) e.m_6593_(stack.m_41786_());
        if (level.m_7967_(e)) stack.m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
