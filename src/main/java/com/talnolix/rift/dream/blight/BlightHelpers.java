package com.talnolix.rift.dream.blight;

import com.talnolix.config.SoulConfig;
import com.talnolix.rift.entity.BlightStalker;
import com.talnolix.rift.entity.Blightmother;
import com.talnolix.rift.entity.Bloomcaster;
import com.talnolix.rift.entity.SporeHusk;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Pays players who hurt Blight creatures when the region boss falls. Helpers not already
 *  covered as arena fighters or noted contributors get the boss reward; those offline at
 *  the kill are marked pending and paid at their next login. */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class BlightHelpers {
    private BlightHelpers() {}

    /** Players noted as contributors; kept in memory only and cleared at each payout. */
    private static final java.util.Set<java.util.UUID> contributors = new java.util.HashSet<>();

    /** Replaces the noted contributors. */
    public static void noteContributors(java.util.List<java.util.UUID> ids) {
        contributors.clear();
        contributors.addAll(ids);
    }

    /** A survival player hurting a Blight creature is recorded as a helper. */
    @SubscribeEvent
    public static void onHurt(net.minecraftforge.event.entity.living.LivingHurtEvent e) {
        LivingEntity t = e.getEntity();
        // Helpers are tracked on the server only.
        if (t.m_9236_().f_46443_) return;
        if (!(t instanceof SporeHusk) && !(t instanceof BlightStalker)
                && !(t instanceof Bloomcaster) && !(t instanceof Blightmother)) return;
        Entity src = e.getSource().m_7639_();
        // Creative and spectator players, and those without a server, are never recorded.
        if (!(src instanceof ServerPlayer p) || p.m_7500_() || p.m_5833_()
                || p.m_20194_() == null) return;
        BlightWorld w = BlightWorld.get(p.m_20194_());
        // Saves only when the player is newly added, so repeated hits do not mark the data dirty
        // again.
        if (w.helpers.add(p.m_20148_())) w.m_77762_();
    }

    /** A helper who was offline at the kill is paid on their return. */
    @SubscribeEvent
    public static void onLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || p.m_20194_() == null) return;
        BlightWorld w = BlightWorld.get(p.m_20194_());
        if (w.pending.remove(p.m_20148_())) {
            w.m_77762_();
            pay(p, true);
        }
    }

    /** Pays every recorded helper except players in the boss arena and noted contributors;
     *  offline helpers are marked pending. */
    static void reward(net.minecraft.server.MinecraftServer server, BlightWorld w) {
        com.talnolix.dream.region.RegionBoss boss = boss();
        java.util.Set<java.util.UUID> paidByBase = new java.util.HashSet<>();
        // With no boss defined, no one is treated as an arena fighter.
        for (ServerPlayer p : server.m_6846_().m_11314_())
            if (boss != null && boss.inArena(p.m_20185_(), p.m_20186_(), p.m_20189_()))
                paidByBase.add(p.m_20148_());
        // Contributors are counted before being cleared, so a later reward with no new note pays
        // them as helpers.
        paidByBase.addAll(contributors);       // the noted contributors
        contributors.clear();                  // one payout per deed
        // Iterates over a copy so the helper set can be cleared after the loop without disturbing
        // it.
        for (java.util.UUID u : new java.util.ArrayList<>(w.helpers)) {
            if (paidByBase.contains(u)) continue;           // arena fighters and contributors are skipped
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p == null) { w.pending.add(u); continue; }   // offline: paid at login
            pay(p, false);
        }
        // Helpers are cleared even when pending ones were set aside, so each kill pays each helper
        // at most once.
        w.helpers.clear();
        w.m_77762_();
    }

    private static void pay(ServerPlayer p, boolean late) {
        com.talnolix.dream.region.RegionBoss boss = boss();
        // Without a boss nothing is paid, and a pending login entry removed beforehand is not
        // restored.
        if (boss == null) return;
        com.talnolix.dream.DreamState st = com.talnolix.dream.DreamState.get(p);
        // Memories and the guide step are granted only the first time this player is marked for
        // this boss; coins and the quest event are given on every payout.
        boolean first = !st.bossSlain(boss.key());
        st.markBoss(boss.key());
        com.talnolix.dream.DreamState.save(p, st);
        p.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 1f, 1f);
        p.m_213846_(Component.m_237115_(late ? "ssriftbound.blight.helper.late"
                : "ssriftbound.blight.helper"));
        com.talnolix.economy.Wallet.add(p, com.talnolix.economy.Currency.COINS,
                SoulConfig.ECON_REGION_BOSS_COINS.get().longValue());
        if (first) {
            for (net.minecraft.resources.ResourceLocation r : boss.rewards())
                com.talnolix.memory.Memories.grant(p, r, true);
            if (boss.guideStep() != null)
                com.talnolix.util.Guide.grant(p, boss.guideStep());
        }
        com.talnolix.quest.Quests.event(p, "region_boss");
    }

    private static com.talnolix.dream.region.RegionBoss boss() {
        java.util.List<com.talnolix.dream.region.RegionBoss> b =
                com.talnolix.rift.dream.front.FrontRegion.BLIGHT.bosses();
        // Only the first boss listed for the region is used.
        return b.isEmpty() ? null : b.get(0);
    }
}
