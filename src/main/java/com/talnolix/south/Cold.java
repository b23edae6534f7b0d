package com.talnolix.south;

import com.talnolix.config.SoulConfig;
import com.talnolix.spell.Spell;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * The south quadrant is not warm.
 *
 * Heat comes from fire, from armour, and from the fort's walls (see {@link FalconScott#safe}).
 * Everywhere else a character grows cold, and a cold character is slowed and weakened.
 *
 * Cold runs itself, through one number on the player. When the config prefers Tough as Nails
 * and that mod is loaded, the built-in system stays off.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Cold {

    private Cold() {}

    static final String KEY = "shadowslave_chill";

    /** The chill bar runs 0..MAX. */
    public static final int MAX = 100;

    /** Whether this quadrant is cold at all. */
    public static boolean builtIn() {
        // Tough as Nails replaces the built-in cold only when the config prefers it and the mod is
        // loaded.
        return SoulConfig.SOUTH_COLD.get()
                && !(SoulConfig.SOUTH_USE_TAN.get() && ModList.get().isLoaded("toughasnails"));
    }

    public static int chill(ServerPlayer player) {
        return player.getPersistentData().m_128451_(KEY);
    }

    public static void set(ServerPlayer player, int value) {
        // Clamps into 0..MAX, so a caller may pass any raw sum; -4 stores 0 and 130 stores MAX.
        player.getPersistentData().m_128405_(KEY, Math.max(0, Math.min(MAX, value)));
    }

    /** Clears the chill and any vanilla freezing. */
    public static void reset(ServerPlayer player) {
        set(player, 0);
        player.m_146917_(0);
    }

    /**
     * How many worn armour pieces keep the cold out: leather, or anything {@link SouthGear#warm}
     * accepts.
     */
    public static int warmPieces(ServerPlayer player) {
        int warm = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = player.m_6844_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            // Leather counts even when SouthGear.warm would reject it.
            if (stack.m_41720_() instanceof ArmorItem armour
                    && armour.m_40401_() == ArmorMaterials.LEATHER) {
                warm++;
            } else if (SouthGear.warm(stack)) {
                warm++;
            }
        }
        return warm;
    }

    public static boolean nearFire(ServerPlayer player) {
        BlockPos at = player.m_20183_();
        // Scans a 9 by 5 by 9 box around the player's block and stops at the first match.
        for (BlockPos pos : BlockPos.m_121940_(at.m_7918_(-4, -2, -4), at.m_7918_(4, 2, 4))) {
            BlockState state = player.m_9236_().m_8055_(pos);
            if (state.m_204336_(BlockTags.f_13087_)
                    || state.m_204336_(BlockTags.f_13076_)
                    || state.m_60713_(Blocks.f_49991_)
                    || state.m_60713_(Blocks.f_50450_)) {
                return true;
            }
        }
        return false;
    }

    /* ------------------------------------------------------------------ */
    /* The loop                                                            */
    /* ------------------------------------------------------------------ */

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (!SouthernQuadrant.in(player)) {
            // Leaving the quadrant drops the chill entirely, so coming back starts from zero.
            if (player.getPersistentData().m_128441_(KEY)) {
                player.getPersistentData().m_128473_(KEY);
            }
            return;
        }
        // Creative and spectator players keep their chill but neither gain nor lose it here.
        if (!builtIn() || player.m_7500_() || player.m_5833_()) {
            return;
        }

        int chill = chill(player);

        // Mirror the chill onto vanilla freeze ticks, kept one short of full freezing.
        if (chill > 0 && !player.f_146808_) {
            // With a full-freeze threshold of 140, chill 50 gives 50 * 139 / 100 = 69; the min
            // keeps chill MAX at 139, one tick short.
            player.m_146917_(Math.min(player.m_146891_() - 1, chill * (player.m_146891_() - 1) / MAX));
        }

        // The bar itself moves once a second; the freeze display is updated every tick.
        if (player.f_19797_ % 20 != 0) {
            return;
        }
        tickChill(player);
    }

    static void tickChill(ServerPlayer player) {
        int chill = chill(player);
        int before = chill;
        // Sheltered ground and nearby fire both only lower chill, by 6 a second, whatever the
        // weather or armour.
        boolean safe = FalconScott.safe(player.m_20183_()) || nearFire(player);

        if (safe) {
            chill -= 6;
        } else {
            int attack = SouthernQuadrant.blizzard(player.f_8924_) ? 4 : 2;
            int defence = warmPieces(player);
            int rate = attack * (4 - defence);
            if (player.m_20069_()) {
                rate += 8; // being in water chills much faster
            }
            // Full warm armour stops gain on dry land; otherwise at least 1 per second. With a
            // blizzard and one warm piece, 4 * 3 / 4 = 3.
            chill += Math.max(defence >= 4 ? 0 : 1, rate / 4);
        }
        set(player, chill);
        // Re-read so the thresholds below see the clamped value, not the raw sum.
        chill = chill(player);

        // Effects by chill level; at full chill, occasional damage that never drops health below 4.
        if (chill >= 40) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0, true, false));
        }
        if (chill >= 70) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 40, 0, true, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, true, false));
        }
        // The tick counter is a multiple of 20 here, so this fires every third second. Damage is
        // capped at 1 and at health above 4, so it never drops health below 4.
        if (chill >= MAX && player.f_19797_ % 60 == 0 && player.m_21223_() > 4.0F) {
            player.m_6469_(player.m_269291_().m_269109_(), Math.min(1.0F, player.m_21223_() - 4.0F));
        }
        // Messages fire only on the second the bar crosses a level upward, never while it stays
        // above it.
        if (before < 40 && chill >= 40) Spell.whisper(player, "south.shadowslave.chill_1");
        if (before < 70 && chill >= 70) Spell.whisper(player, "south.shadowslave.chill_2");
        if (before < MAX && chill >= MAX) Spell.whisper(player, "south.shadowslave.chill_3");
    }
}
