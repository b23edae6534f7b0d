package com.talnolix.creature;

import com.talnolix.aspect.Allies;
import com.talnolix.config.SoulConfig;
import com.talnolix.registry.ModItems;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Creature application + loot multipliers.
 *
 * <p>Every mob joining a server level gets its creature data applied once.
 *
 * <p><b>Loot:</b> the rank table supplies the shard scalars; the class table scales
 * them. Shard quantity is a per-item roll so every point of looting raises the
 * expected count.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CreatureEvents {
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-side levels are skipped, so creature data is only ever applied on the server.
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof Mob mob) {
            Creatures.applyOnce(mob);
        }
    }

    /**
     * Bonus loot added to the drop list: shards, family parts, extra parts and ichor,
     * only when a player or an ally made the kill.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDrops(LivingDropsEvent event) {
        // LOW priority runs after most other handlers, and a handler that cancelled the drops
        // suppresses all of the bonus loot.
        if (event.isCanceled() || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Nightmare mobs and echoes drop nothing extra.
        if (mob.m_19880_().contains("shadowslave.echo")) {
            return;
        }
        if (mob.m_19880_().contains("shadowslave.nightmare_mob")) {
            return;
        }
        // Kills without a player attacker get bonus loot only when the killing entity is some
        // player's ally.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer) && !killedByAlly(event)) {
            return;
        }
        CreatureDef def = Creatures.def(mob);
        CreatureRank rank = Creatures.rankOf(mob);
        if (def == null || rank == null) {
            return;
        }
        TierTable.RankStats r = Creatures.tiers().rank(rank);
        TierTable.ClassStats c = Creatures.tiers().cls(def.cls());

        // If the rank's shard item is not registered, the family parts and ichor are skipped as
        // well.
        Item shard = ForgeRegistries.ITEMS.getValue(r.shard());
        if (shard == null) {
            return;
        }

        // Example: a 0.3 base chance, a 1.5 class multiplier and looting 2 give min(1, 0.45 +
        // 0.10) = 0.55 per roll.
        float chance = Math.min(1.0f,
                r.shardChance() * c.shardChanceMultiplier() + 0.05f * event.getLootingLevel());
        int count = 0;
        // Each of the shardCount rolls is independent, so the expected stack is shardCount times
        // the chance.
        for (int i = 0; i < c.shardCount(); i++) {
            if (mob.m_217043_().m_188501_() < chance) {
                count++;
            }
        }
        if (count > 0) {
            event.getDrops().add(new ItemEntity(level, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(),
                    new ItemStack(shard, count)));
        }

        // Family parts: each item is its own roll at the part chance.
        float partChance = Math.min(1.0f, r.partChance() + 0.05f * event.getLootingLevel());
        for (Item part : def.family().parts()) {
            if (mob.m_217043_().m_188501_() < partChance) {
                event.getDrops().add(new ItemEntity(level, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(),
                        new ItemStack(part)));
            }
        }
        // Extra parts from the definition — same roll, own list.
        for (ResourceLocation partId : def.parts()) {
            // Unregistered extra part ids are skipped without consuming a roll.
            Item part = ForgeRegistries.ITEMS.getValue(partId);
            if (part != null && mob.m_217043_().m_188501_() < partChance) {
                event.getDrops().add(new ItemEntity(level, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(),
                        new ItemStack(part)));
            }
        }

        // The Ichor — separate roll, never from spawner mobs; the drop glows.
        if (!mob.m_19880_().contains("shadowslave.from_spawner")
                && mob.m_217043_().m_188500_() < ichorChance(def, rank)) {
            ItemEntity ichor = new ItemEntity(level, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(),
                    new ItemStack(ModItems.ICHOR.get()));
            // The glowing flag makes the dropped ichor easy to find.
            ichor.m_146915_(true);
            event.getDrops().add(ichor);
        }
    }

    /**
     * Chance that a kill drops ichor: zero when disabled or the config isn't loaded,
     * the boss chance for bosses, otherwise the base chance times the rank multiplier
     * raised to the rank's ordinal, capped at 1.
     */
    public static double ichorChance(CreatureDef def, CreatureRank rank) {
        // IllegalStateException is caught because reading the config before it loads throws it;
        // that case counts as a chance of 0.
        try {
            if (!SoulConfig.ICHOR.get()) {
                return 0.0;
            }
            if (def.boss()) {
                return SoulConfig.ICHOR_BOSS_CHANCE.get();
            }
            // Example: a 0.01 base, a multiplier of 2 and CORRUPTED (ordinal 3) give 0.01 * 8 =
            // 0.08.
            return Math.min(1.0, SoulConfig.ICHOR_CHANCE.get()
                    * Math.pow(SoulConfig.ICHOR_RANK_MULTIPLIER.get(), rank.ordinal()));
        } catch (IllegalStateException notLoaded) {
            return 0.0;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onExperience(LivingExperienceDropEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        CreatureDef def = Creatures.def(mob);
        CreatureRank rank = Creatures.rankOf(mob);
        if (def == null || rank == null) {
            return;
        }
        float factor = Creatures.tiers().rank(rank).xp() * Creatures.tiers().cls(def.cls()).xp();
        // Both factors multiply and the result is rounded: 10 XP with factors 1.5 and 1.2 drops
        // 18.
        event.setDroppedExperience(Math.round(event.getDroppedExperience() * factor));
    }

    /**
     * Night creatures fade away by day; day creatures fade at night or once their
     * type is off the day roster. Checked every 100 ticks; a mob with a target stays,
     * otherwise it fades with a 30% chance per check.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // Because tickCount is the mob's own age, checks are spread across mobs rather than all
        // landing on the same tick.
        if (mob.f_19797_ % 100 != 0) {
            return;
        }
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        boolean night = mob.m_19880_().contains("shadowslave.night_creature");
        boolean day = mob.m_19880_().contains("shadowslave.day_creature");
        if (!night && !day) {
            return;
        }
        boolean outOfTime;
        if (night) {
            // Night creatures fade whenever the level reports daytime.
            outOfTime = level.m_46461_();
        } else {
            // Day-roster creature: out of time at night or when not on the roster.
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
            outOfTime = level.m_46462_()
                    || id == null
                    || !DayRoster.onRoster(level.m_7654_().m_129783_(), id);
        }
        if (!outOfTime) {
            return;
        }
        // This keeps fading to a 30% chance per check and never removes a mob that has a target.
        if (mob.m_5448_() != null || mob.m_217043_().m_188501_() > 0.3f) {
            return;
        }
        level.m_8767_(ParticleTypes.f_123755_,
                mob.m_20185_(), mob.m_20186_() + mob.m_20206_() / 2.0F, mob.m_20189_(),
                12, 0.3, 0.4, 0.3, 0.02);
        mob.m_146870_();
        // The tick is cancelled so the discarded mob does no further processing this tick.
        event.setCanceled(true);
    }

    /** True when the killer is someone's ally. */
    private static boolean killedByAlly(LivingDropsEvent event) {
        return event.getSource().m_7639_() != null
                && Allies.allyOf(event.getSource().m_7639_()) != null;
    }

    private CreatureEvents() {
    }
}
