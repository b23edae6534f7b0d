/*
 * Every EVERY ticks, on the server after each player tick, looks up the player's region, checks
 * the matching full set and that region's condition, and grants hidden short effects or a speed or
 * swim multiplier. Each pass starts with speed and swim at zero and ends by writing both through
 * modify, so taking armor off or leaving the region removes the bonus on the next pass. Effects
 * last longer than the pass interval, so they stay unbroken while conditions hold and lapse soon
 * after. Only one region branch runs per pass.
 */
package com.talnolix.forge;

import com.talnolix.dream.bastion.MirrorLake;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.steppe.SteppeLayout;
import com.talnolix.dream.steppe.Whitewind;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Region-bound set bonuses, refreshed every few ticks: short hidden effects and speed/swim attribute modifiers. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FallenSetEvents {

    /**
     * Passes run when f_19797_ is a multiple of this.
     */
    private static final int EVERY = 5;
    /**
     * Three passes long, so a renewed effect never runs out between passes.
     */
    private static final int EFFECT_TICKS = 15;
    private static final int NIGHT_VISION_TICKS = 260;

    /**
     * Fixed ids let modify find and replace last pass's modifier instead of stacking a new one.
     */
    private static final UUID SPEED_ID = UUID.fromString("7a1f6c0e-3f53-4d6e-9a58-0e2f3d0c51a1");
    private static final UUID SWIM_ID = UUID.fromString("7a1f6c0e-3f53-4d6e-9a58-0e2f3d0c51a2");

    private FallenSetEvents() {}

    /** Speed and swim bonuses are recomputed each pass and reset to zero when no bonus applies. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Skips the start phase and any non-server player, so bonuses are only computed on the
        // server.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (player.f_19797_ % EVERY != 0) {
            return;
        }
        Region region = Regions.of(player);
        double speed = 0;
        double swim = 0;

        if (region == Regions.SHORE) {
            // Wading (in water but not submerged) or standing on sand.
            int level = FallenSet.SHOREBOUND.level(player);
            if (level > 0) {
                boolean wading = player.m_20069_() && !player.m_204029_(FluidTags.f_13131_);
                if (wading) {
                    // With MULTIPLY_BASE, 0.5 adds half the base swim speed and 1.0 doubles it.
                    swim = level >= 2 ? 1.0 : 0.5;
                }
                if (wading || onSand(player)) {
                    // Speed 0.2 on a base of 0.1 adds 0.02; the corrupted set raises it to 0.35.
                    speed = level >= 2 ? 0.35 : 0.2;
                }
                // Checks only m_20069_, so unlike the wading bonus this also holds when fully
                // submerged.
                if (level >= 2 && player.m_20069_()) {
                    quietly(player, MobEffects.f_19593_);
                }
            }
        } else if (region == Regions.PALE_STEPPE) {
            // Only during a gale and outside the holds.
            if (FallenSet.STEPPEWALKER.level(player) >= 2
                    && Whitewind.phase(player.m_9236_().m_46468_()) == Whitewind.Phase.GALE
                    && !SteppeLayout.inHold(player.m_20185_(), player.m_20186_(), player.m_20189_())) {
                // Needs the corrupted set, a GALE phase and a position outside every hold.
                speed = 0.15;
            }
        } else if (region == Regions.BASTION) {
            if (FallenSet.BASTION.level(player) >= 2 && MirrorLake.inLake(player)) {
                quietly(player, MobEffects.f_19593_);
                quietly(player, MobEffects.f_19608_);
            }
        } else if (region == Regions.CHAINED_ISLES) {
            // Only while actually falling: not grounded, sneaking, flying, gliding or in water.
            if (FallenSet.SKYCHAIN.worn(player)
                    && !player.m_20096_() && !player.m_6144_() && !player.m_150110_().f_35935_
                    && !player.m_21255_() && !player.m_20069_()
                    && (player.f_19789_ > 2 || player.m_21023_(MobEffects.f_19591_))) {
                // Once granted, the f_19591_ check renews the effect even after f_19789_ drops
                // back to 2 or less, until another condition fails.
                quietly(player, MobEffects.f_19591_);
            }
        } else if (region == Regions.GODGRAVE) {
            if (FallenSet.GRAVEWARDEN.level(player) >= 2
                    && player.m_20096_() && !Regions.GODGRAVE.inCamp(player.m_20185_(), player.m_20189_())) {
                quietly(player, MobEffects.f_19605_);
            }
        } else if (region == Regions.HOLLOW_MOUNTAINS) {
            // Under cover: an effect for any full set; in the open: speed for the corrupted set.
            int level = FallenSet.DEEPDELVER.level(player);
            // under is true when m_45527_ is false for the player's block position.
            boolean under = !player.m_9236_().m_45527_(player.m_20183_());
            if (level > 0 && under) {
                // Uses the longer NIGHT_VISION_TICKS instead of quietly, but is likewise ambient
                // and hidden.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, NIGHT_VISION_TICKS, 0, true, false, false));
            }
            if (level >= 2 && !under) {
                speed = 0.15;
            }
        } else if (region == Regions.RAVENHEART) {
            if (FallenSet.RAVENBOUND.level(player) >= 2 && !Regions.RAVENHEART.inCamp(player.m_20185_(), player.m_20189_())) {
                speed = 0.2;
            }
        }

        // Both are written every pass, including zero, which is how a lost bonus gets removed.
        modify(player, Attributes.f_22279_, SPEED_ID, "Fallen set speed", speed);
        modify(player, ForgeMod.SWIM_SPEED.get(), SWIM_ID, "Fallen set swimming", swim);
    }

    private static boolean onSand(ServerPlayer player) {
        // Not grounded means no sand check.
        if (!player.m_20096_()) {
            return false;
        }
        // Reads the block at m_20097_(), matched against a block tag or one named block.
        BlockState under = player.m_9236_().m_8055_(player.m_20097_());
        return under.m_204336_(BlockTags.f_13029_) || under.m_60713_(Blocks.f_49994_);
    }

    private static void quietly(ServerPlayer player, MobEffect effect) {
        // The three flags make it ambient, without particles and without an icon.
        player.m_7292_(new MobEffectInstance(effect, EFFECT_TICKS, 0, true, false, false));
    }

    private static void modify(ServerPlayer player, Attribute attribute, UUID id, String name, double amount) {
        AttributeInstance instance = player.m_21051_(attribute);
        // If the player has no such attribute, nothing is changed.
        if (instance == null) {
            return;
        }
        AttributeModifier current = instance.m_22111_(id);
        // Same amount as before: skip, so the modifier is not removed and re-added every pass.
        if (current != null && current.m_22218_() == amount) {
            return;
        }
        if (current != null) {
            // The id is reused, so the old modifier must go before a new one is added.
            instance.m_22120_(id);
        }
        // Zero leaves no modifier at all rather than one of amount 0.
        if (amount != 0) {
            instance.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.MULTIPLY_BASE));
        }
    }
}
