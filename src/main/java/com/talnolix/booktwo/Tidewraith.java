/*
 * Runs the Ashfall Shore boss fight through static hooks: rise spawns the tagged Drowned, builds
 * the cages and opens the boss bar, and tick then drives targeting, name stealing and the one-time
 * last phase. State shared with AshfallShore.RUN (boss id, cage centres, lastPhase, on) links the
 * calls, and it must be set by rise before tick, onHurt or onBreak act on it. Breaking a cage's
 * core block removes it from RUN.cages, which ends the damage cut and the stealing once the list
 * is empty. slain gives names back before handing the win to AshfallShore, and endBar drops the
 * static bar.
 */
package com.talnolix.booktwo;

import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The Tidewraith, the boss of the Ashfall Shore. While any of its cages stands it takes a
 * quarter of the damage dealt to it and keeps stealing the names of the players fighting
 * it; breaking a cage gives the names back. Below half health it enters its last phase.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Tidewraith {
    /**
     * Scoreboard tag that marks the boss; isBoss checks for it, so onHurt only touches entities
     * that rise created.
     */
    static final String TAG = "shadowslave_tidewraith";
    /** Centres of the three cages. */
    static final BlockPos[] CAGES = {
            new BlockPos(34, 64, -14), new BlockPos(38, 64, 0), new BlockPos(34, 64, 14),
    };

    /**
     * Static and shared by every run: null before rise and after endBar, so each use checks for
     * null.
     */
    @Nullable private static ServerBossEvent bar;
    /**
     * Countdown in tick calls until the next theft; rise resets it to 20 because the static value
     * would otherwise carry over from an earlier run.
     */
    private static int stealIn = 20;

    private Tidewraith() {}

    static boolean isBoss(Entity e) { return e != null && e.m_19880_().contains(TAG); }

    /**
     * Resolves the stored boss id in this level and returns it only if it is a Drowned that passes
     * m_6084_; otherwise null, and tick then does nothing.
     */
    @Nullable static Drowned boss(ServerLevel l) {
        if (AshfallShore.RUN.boss == null) return null;
        return l.m_8791_(AshfallShore.RUN.boss) instanceof Drowned d && d.m_6084_() ? d : null;
    }

    // ---- spawn ----

    static void rise(MinecraftServer server, ServerLevel l) {
        Drowned d = EntityType.f_20562_.m_20615_(l);
        if (d == null) { AshfallShore.won(server); return; } // no boss could be created: the run counts as won
        // An empty player set still counts as one, so health never drops below the base.
        int players = Math.max(1, AshfallShore.RUN.inside.size());
        d.m_7678_(46.5, 64, 0.5, 90, 0);
        d.m_20049_(TAG);
        d.m_21530_();
        d.m_6593_(Component.m_237115_("booktwo.shadowslave.tidewraith.name").m_130940_(ChatFormatting.DARK_AQUA));
        d.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42713_));
        d.m_21409_(EquipmentSlot.MAINHAND, 0);
        // For example, three players give 260 + 120 * 2 = 500 health, and one or none give 260.
        d.m_21051_(Attributes.f_22276_).m_22100_(260 + 120 * (players - 1)); // more health for each extra player
        d.m_21051_(Attributes.f_22281_).m_22100_(9);
        d.m_21051_(Attributes.f_22284_).m_22100_(8);
        d.m_21051_(Attributes.f_22278_).m_22100_(0.8);
        d.m_7292_(new MobEffectInstance(MobEffects.f_19607_, -1, 0, false, false));
        // Sets health to the new maximum after the attribute change, so the fight starts full.
        d.m_21153_(d.m_21233_());
        l.m_7967_(d);
        AshfallShore.RUN.boss = d.m_20148_();

        // Clears cage centres left from an earlier run before registering the three new ones.
        AshfallShore.RUN.cages.clear();
        for (BlockPos c : CAGES) {
            cage(l, c);
            AshfallShore.RUN.cages.add(c);
        }
        stealIn = 20;
        bar = new ServerBossEvent(d.m_5446_(), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
        for (ServerPlayer p : AshfallShore.players(server)) {
            bar.m_6543_(p);
            Spell.say(p, "booktwo.shadowslave.tidewraith.rises");
            p.m_6330_(SoundEvents.f_11880_, SoundSource.HOSTILE, 1, 0.7F);
        }
    }

    /** Builds a 3x3x3 shell around the cage, hollow in the middle, with its core block at the centre. */
    static void cage(ServerLevel l, BlockPos c) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = 0; dy <= 2; dy++) {
                    // Every block off the central column is shell, plus the top of that column, so
                    // the centre column below the top is air.
                    boolean shell = dx != 0 || dz != 0 || dy == 2;
                    l.m_7731_(c.m_7918_(dx, dy, dz), shell ? Blocks.f_50183_.m_49966_()
                            : Blocks.f_50016_.m_49966_(), 3);
                }
        // Placed after the loop so the core overwrites the air at the centre; onBreak matches only
        // this position.
        l.m_7731_(c, Blocks.f_50682_.m_49966_(), 3);
    }

    // ---- the fight ----

    static void tick(MinecraftServer server, ServerLevel l) {
        Drowned d = boss(l);
        if (d == null) return;
        List<ServerPlayer> in = AshfallShore.players(server);

        if (bar != null) {
            // Progress is current health over maximum, for example 250 of 500 shows half.
            bar.m_142711_(d.m_21223_() / d.m_21233_());
            // Re-adds each non-forgotten player every tick, which keeps players who join late on
            // the bar while the forgotten stay off it.
            for (ServerPlayer p : in) if (!p.m_19880_().contains("shadowslave_forgotten")) bar.m_6543_(p);
        }

        // Without a living target, go for the nearest player.
        if (d.m_5448_() == null || !d.m_5448_().m_6084_()) {
            ServerPlayer near = null;
            double best = Double.MAX_VALUE;
            for (ServerPlayer p : in) {
                // Keeps the first player with the smallest m_20280_ value; with no players the
                // target stays as it was.
                if (p.m_20280_(d) < best) { best = p.m_20280_(d); near = p; }
            }
            if (near != null) d.m_6710_(near);
        }

        // While any cage stands, a random player's name is stolen every so often.
        if (!AshfallShore.RUN.cages.isEmpty()) {
            // Fires once every 20 calls, and the count only runs while a cage stands.
            if (--stealIn <= 0 && !in.isEmpty()) {
                stealIn = 20;
                ServerPlayer victim = in.get(l.f_46441_.m_188503_(in.size()));
                victim.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 1200, 0));
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 1200, 0));
                victim.m_20049_("shadowslave_forgotten");
                // The victim loses the bar until giveNamesBack adds it again.
                if (bar != null) bar.m_6539_(victim);
                for (ServerPlayer p : in) {
                    Spell.whisper(p, "booktwo.shadowslave.tidewraith.steals", victim.m_5446_());
                }
                l.m_8767_(ParticleTypes.f_235898_, victim.m_20185_(), victim.m_20186_() + 1.5, victim.m_20189_(),
                        20, 0.3, 0.5, 0.3, 0.02);
            }
        }

        // The lastPhase flag makes this block run once per run, at or below half of maximum
        // health.
        if (!AshfallShore.RUN.lastPhase && d.m_21223_() <= d.m_21233_() / 2) {
            AshfallShore.RUN.lastPhase = true;
            d.m_21051_(Attributes.f_22279_).m_22100_(d.m_21051_(Attributes.f_22279_).m_22115_() * 1.3);
            d.m_21051_(Attributes.f_22281_).m_22100_(13);
            for (ServerPlayer p : in) {
                Spell.say(p, "booktwo.shadowslave.tidewraith.last_phase");
                // The last phase gives back every remaining shard of the seal.
                while (NightmareSeal.sealed(p) && NightmareSeal.shards(p) < 3) NightmareSeal.shard(p);
            }
        }
    }

    /** Lifts the forgotten mark and its effects, and shows the boss bar again. */
    static void giveNamesBack(MinecraftServer server) {
        for (ServerPlayer p : AshfallShore.players(server)) {
            // Only players who held the mark are touched; remove returns false for the rest.
            if (!p.m_19880_().remove("shadowslave_forgotten")) continue;
            p.m_21195_(MobEffects.f_216964_);
            p.m_21195_(MobEffects.f_19613_);
            if (bar != null) bar.m_6543_(p);
        }
    }

    // ---- the kill ----

    static void slain(MinecraftServer server) {
        // Returns early when the run is already over or there is no server, so the win cannot fire
        // twice.
        if (server == null || !AshfallShore.RUN.on) return;
        // Names come back before the win so no player stays marked or off the bar.
        giveNamesBack(server);
        for (ServerPlayer p : AshfallShore.players(server)) {
            Spell.say(p, "booktwo.shadowslave.tidewraith.slain");
        }
        AshfallShore.won(server);
    }

    static void endBar() {
        if (bar != null) bar.m_7706_();
        bar = null;
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Uses the live cage list, so damage goes through in full the moment the last cage breaks.
        if (isBoss(event.getEntity()) && !AshfallShore.RUN.cages.isEmpty()) {
            // For example, a 20-damage hit lands as 5.
            event.setAmount(event.getAmount() * 0.25F); // caged: only a quarter of the damage gets through
        }
    }

    // ---- cages ----

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel l) || l.m_46472_() != AshfallShore.DIMENSION
                || !AshfallShore.RUN.on) return;
        BlockPos p = event.getPos();
        // Only a cage centre still in the list counts; breaking a shell block or an already opened
        // core does nothing.
        if (!AshfallShore.RUN.cages.remove(p)) return;
        breakCage(l, p);
    }

    /** Opens one cage: clears its blocks and gives the stolen names back. */
    static void breakCage(ServerLevel l, BlockPos c) {
        // Kept even though onBreak already removed the centre, so direct callers also shrink the
        // list.
        AshfallShore.RUN.cages.remove(c);
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = 0; dy <= 2; dy++) {
                    l.m_7731_(c.m_7918_(dx, dy, dz), Blocks.f_50016_.m_49966_(), 3);
                }
        l.m_8767_(ParticleTypes.f_123746_, c.m_123341_() + 0.5, c.m_123342_() + 1, c.m_123343_() + 0.5,
                30, 0.5, 0.6, 0.5, 0.05);
        l.m_5594_(null, c, SoundEvents.f_11983_, SoundSource.BLOCKS, 1.2F, 0.7F);

        giveNamesBack(l.m_7654_());

        List<ServerPlayer> in = new ArrayList<>(AshfallShore.players(l.m_7654_()));
        for (ServerPlayer p : in) {
            // Each player is told how many cages are left after this one.
            Spell.whisper(p, "booktwo.shadowslave.tidewraith.cage", AshfallShore.RUN.cages.size());
        }
    }
}
