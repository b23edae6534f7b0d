package com.talnolix.domain;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Regions;
import com.talnolix.economy.Wallet;
import com.talnolix.forge.FallenSet;
import com.talnolix.registry.ModItems;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * War mode, PvP between war-mode foes in the Godgrave, the Godbone set's
 * damage bonus in the dream, and the war's fragment rewards.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WarGear {
    private WarGear() {}

    public static boolean warMode(ServerPlayer sp) { return Domains.record(sp).m_128471_("warMode"); }

    /** Switches war mode, at most once a minute; turning it on needs a side. */
    public static int mode(ServerPlayer sp, boolean on) {
        CompoundTag r = Domains.record(sp);
        long now = sp.f_8924_.m_129783_().m_46467_();
        // The timestamp is checked with containsKey so a player's first switch is never blocked by
        // the default 0.
        if (now - r.m_128454_("warModeAt") < 1200L && r.m_128441_("warModeAt"))
            return Domains.fail(sp, "war.shadowslave.mode_wait");
        if (on && War.side(sp).isEmpty()) return Domains.fail(sp, "war.shadowslave.status_no_side");
        r.m_128379_("warMode", on);
        r.m_128356_("warModeAt", now);
        sp.m_213846_(Component.m_237115_(on ? "war.shadowslave.mode_on" : "war.shadowslave.mode_off")
                .m_130940_(on ? ChatFormatting.RED : ChatFormatting.GRAY));
        return 1;
    }

    /** Both in war mode, both in the Godgrave, on different sides, during an active war without truce. */
    public static boolean foes(MinecraftServer server, UUID attacker, UUID victim) {
        // Null server guard: callers pass the victim's server field.
        if (server == null || !War.active(server) || War.truce(server)) return false;
        ServerPlayer a = server.m_6846_().m_11259_(attacker);
        ServerPlayer v = server.m_6846_().m_11259_(victim);
        if (a == null || v == null || !warMode(a) || !warMode(v)) return false;
        if (!War.inGodgrave(a) || !War.inGodgrave(v)) return false;
        String sa = War.side(a), sv = War.side(v);
        return !sa.isEmpty() && !sv.isEmpty() && !sa.equals(sv);
    }

    // -------- PvP --------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer killer)) return;
        if (!foes(victim.f_8924_, killer.m_20148_(), victim.m_20148_())) return;

        // A war defeat is not a death: the loser keeps half health and is sent back to the Godgrave arrival.
        event.setCanceled(true);
        victim.m_21153_(victim.m_21233_() * 0.5f);
        // removeAllEffects and clearFire run before the teleport, so no effects or fire carry over
        // to the arrival point.
        victim.m_21219_();
        victim.m_20095_();

        War.score(killer, 5);
        CompoundTag r = Domains.record(killer);
        r.m_128405_("warWins", r.m_128451_("warWins") + 1);
        killer.m_213846_(Component.m_237110_("war.shadowslave.beat", victim.m_5446_())
                .m_130940_(ChatFormatting.GOLD));
        victim.m_213846_(Component.m_237110_("war.shadowslave.beaten", killer.m_5446_())
                .m_130940_(ChatFormatting.RED));
        // The teleport is deferred to the server queue, not run inside the death event, so the
        // victim is not moved between dimensions while the event is still being handled.
        victim.f_8924_.execute(() -> {
            ServerLevel dream = victim.f_8924_.m_129880_(DreamDimensions.DREAM_REALM);
            if (dream == null) return;
            Vec3 v = Regions.GODGRAVE.arrival();
            victim.m_8999_(dream, v.f_82479_, v.f_82480_, v.f_82481_, Regions.GODGRAVE.arrivalYaw(), 0);
            // Resets fall distance so the teleport does not cause fall damage.
            victim.f_19789_ = 0;
        });
    }

    // -------- Godbone set --------

    /** In the dream, Godbone set wearers deal a tenth more damage and take a tenth less. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Both checks can apply: two Godbone wearers hitting each other do 1.1 × 0.9 = 0.99 of the
        // damage.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker
                && attacker.m_9236_().m_46472_() == DreamDimensions.DREAM_REALM && FallenSet.GODBONE.level(attacker) > 0)
            event.setAmount(event.getAmount() * 1.10f);
        if (event.getEntity() instanceof ServerPlayer victim
                && victim.m_9236_().m_46472_() == DreamDimensions.DREAM_REALM && FallenSet.GODBONE.level(victim) > 0)
            event.setAmount(event.getAmount() * 0.9f);
    }

    // -------- spoils --------

    /** God bone fragments from a war chest: three for the winner, one otherwise. */
    static void chestExtras(ServerPlayer sp, boolean won) {
        Wallet.give(sp, new ItemStack(ModItems.GOD_BONE_FRAGMENT.get(), won ? 3 : 1));
    }

    /** Two god bone fragments as battle spoils. */
    static void battleSpoils(ServerPlayer sp) {
        Wallet.give(sp, new ItemStack(ModItems.GOD_BONE_FRAGMENT.get(), 2));
    }
}
