package com.talnolix.dream.region;

import com.talnolix.config.SoulConfig;
import com.talnolix.dream.DreamState;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.memory.Memories;
import com.talnolix.party.Parties;
import com.talnolix.quest.Quests;
import com.talnolix.spell.Spell;
import com.talnolix.util.Guide;
import com.talnolix.util.PartyScaling;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Regional boss encounters: a boss spawns when a player enters its arena, scales its health
 * with the number of challengers, rewards everyone credited with the kill (memories and the
 * guide step only on a player's first slaying), and then rests for a configured time.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RegionBosses {

    /** Marks a spawned region boss. */
    public static final String TAG = "shadowslave.region_boss";
    /**
     * Persistent-data key holding the boss definition's key; it survives reloads and lets a fight
     * be rebuilt when FIGHTS has no entry.
     */
    private static final String KEY = "shadowslave_region_boss";

    /** Seconds a fight survives without a single challenger before the boss is removed. */
    private static final int IDLE_LIMIT = 30;

    /** A spawned boss's standing fight — the health bar, the challengers, the idle count. */
    private static final class Fight {
        /**
         * Compared by identity in find, so it must be the same RegionBoss instance the region
         * hands out.
         */
        final RegionBoss boss;
        /**
         * Insertion-ordered, so a player appears at most once and adding a known player is a
         * no-op.
         */
        final Set<UUID> challengers = new LinkedHashSet<>();
        final ServerBossEvent bar;
        /**
         * Counted in seconds, because the living tick runs its body only once every 20 ticks.
         */
        int idle = 0;

        Fight(RegionBoss boss, Component name) {
            this.boss = boss;
            this.bar = new ServerBossEvent(name, boss.bar(), BossEvent.BossBarOverlay.NOTCHED_10);
        }
    }

    /** Fights by boss-mob UUID. Not persisted — rebuilt from the boss's persistent key when missing. */
    private static final Map<UUID, Fight> FIGHTS = new HashMap<>();

    /**
     * Engagement for one player, called from the region tick: summon the boss when the
     * rest is spent, and add the player to the fight when they stand inside the arena.
     */
    static void tick(ServerPlayer sp, DreamState st, Region region) {
        // Players who are spectating, in creative or dead neither summon nor join a boss.
        if (sp.m_7500_() || sp.m_5833_() || !sp.m_6084_()) return;
        if (sp.m_9236_().m_46791_() == Difficulty.PEACEFUL) return;

        for (RegionBoss boss : region.bosses()) {
            if (!boss.inArena(sp.m_20185_(), sp.m_20186_(), sp.m_20189_())) continue;

            Mob living = find(sp.m_284548_(), boss);
            if (living == null) {
                // A boss this player has never slain spawns at once; the rest applies only after
                // their own kill.
                if (st.bossSlain(boss.key())) {
                    long left = st.bossRestLeft(boss.key(), RegionBosses.restMillis());
                    if (left > 0) {
                        // Shows the resting message for one second out of every ten, not on every
                        // tick.
                        if (sp.f_19797_ % 200 < 20) {
                            sp.m_5661_(Component.m_237110_("boss.shadowslave.resting",
                                    Component.m_237115_(boss.langKey("title")), (left + 59_999) / 60_000), true);
                        }
                        continue;
                    }
                }
                living = spawn(sp, boss);
                // Spawning can fail when the entity type yields no mob; the player is then not
                // added.
                if (living == null) continue;
            }
            join(sp, living, boss);
        }
    }

    /** The arena's living boss, if any — by tracked fight, then by tag within the leash. */
    @Nullable
    private static Mob find(ServerLevel level, RegionBoss boss) {
        // A living tracked fight wins over a tag search, so a known boss is never counted twice.
        for (var e : FIGHTS.entrySet()) {
            if (e.getValue().boss != boss) continue;
            Entity ent = level.m_8791_(e.getKey());
            if (ent instanceof Mob m && m.m_6084_()) return m;
        }
        // A chunk unload or a reload forgot the fight — find our boss by its tag instead.
        for (Mob m : level.m_6443_(Mob.class,
                new AABB(boss.spawn(), boss.spawn()).m_82400_(boss.leash()),
                c -> c.m_6084_() && boss.key().equals(c.getPersistentData().m_128461_(KEY)))) {
            // Re-registers a boss found only by its tag so that later ticks find its fight
            // directly.
            FIGHTS.computeIfAbsent(m.m_20148_(), id -> new Fight(boss, m.m_5446_()));
            return m;
        }
        return null;
    }

    @Nullable
    private static Mob spawn(ServerPlayer sp, RegionBoss boss) {
        ServerLevel level = sp.m_284548_();
        Mob mob = boss.type().get().m_20615_(level);
        if (mob == null) return null;

        mob.m_7678_(boss.spawn().f_82479_, boss.spawn().f_82480_, boss.spawn().f_82481_,
                level.f_46441_.m_188501_() * 360F, 0F);
        // Keeps the boss from despawning, so only idle removal or death ends it.
        mob.m_21530_();
        // Must equal TAG, or the living tick and death handlers skip this mob.
        mob.m_20049_("shadowslave.region_boss");
        mob.m_20049_("shadowslave.nightmare_boss");
        mob.m_20049_("shadowslave.track_contributors");
        // Written before the mob joins the level, so even its first tick can rebuild the fight.
        mob.getPersistentData().m_128359_(KEY, boss.key());
        mob.m_6710_(sp);
        level.m_7967_(mob);

        // Registered after spawning, so the join that follows in tick finds the fight.
        FIGHTS.put(mob.m_20148_(), new Fight(boss, Component.m_237115_(boss.langKey("title"))));
        for (ServerPlayer p : level.m_45976_(ServerPlayer.class,
                mob.m_20191_().m_82400_(boss.radius() + 8))) {
            title(p, boss);
        }
        level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                SoundEvents.f_12563_, SoundSource.HOSTILE, 1F, 0.7F);
        return mob;
    }

    /** Add a standing player to the fight — once. */
    private static void join(ServerPlayer sp, Mob boss, RegionBoss def) {
        Fight fight = FIGHTS.get(boss.m_20148_());
        if (fight == null) return;
        // A player already in the fight is skipped, so health is never scaled twice for one
        // person.
        if (!fight.challengers.add(sp.m_20148_())) return; // already in

        fight.bar.m_6543_(sp);
        fight.idle = 0;
        // Health is scaled to the new challenger count before the bar reads it, so the bar shows
        // the scaled fraction.
        PartyScaling.scaleHealth(boss, fight.challengers.size(), SoulConfig.PARTY_HEALTH_PER_PLAYER.get());
        fight.bar.m_142711_(Math.max(0F, boss.m_21223_() / boss.m_21233_()));

        sp.m_6330_(SoundEvents.f_12363_, SoundSource.HOSTILE, 1.2F, 0.6F);
    }

    /** Per-boss fight maintenance — health bar, challenger range, idle removal and the walk back to spawn. */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        // Work runs once a second for tagged region bosses only; every other entity leaves at
        // once.
        if ((entity.f_19797_ % 20) != 0 || !entity.m_19880_().contains(TAG)) return;

        Fight fight = FIGHTS.get(entity.m_20148_());
        if (fight == null) {
            // A reloaded boss keeps its tag but forgot its fight; rebuild from the persistent key.
            String key = entity.getPersistentData().m_128461_(KEY);
            Region region = Regions.of(entity);
            RegionBoss def = region == null ? null : region.bosses().stream()
                    .filter(b -> b.key().equals(key)).findFirst().orElse(null);
            if (def == null) {
                // A boss whose definition cannot be found is discarded rather than left without a
                // fight.
                entity.m_146870_();
                return;
            }
            fight = new Fight(def, Component.m_237115_(def.langKey("title")));
            FIGHTS.put(entity.m_20148_(), fight);
        }

        MinecraftServer server = entity.m_20194_();
        // Checked after the rebuild, so a fight may be registered even when no server is
        // reachable.
        if (server == null) return;

        Fight f = fight;
        f.challengers.removeIf(id -> {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // Players who are offline, dead, in another dimension or beyond the leash are all
            // dropped.
            boolean gone = p == null || !p.m_6084_() || p.m_9236_() != entity.m_9236_()
                    || p.m_20270_(entity) > f.boss.leash();
            // An offline player cannot be removed from the bar or told anything, so only the id is
            // dropped.
            if (gone && p != null) {
                // Leaving the leash range, dying or changing dimension drops the player from the fight.
                f.bar.m_6539_(p);
                Spell.whisper(p, "boss.shadowslave.left_fight");
            }
            return gone;
        });

        f.bar.m_142711_(Math.max(0F, entity.m_21223_() / entity.m_21233_()));

        if (f.challengers.isEmpty()) {
            // With IDLE_LIMIT at 30 and one pass a second, an empty fight lasts about 30 seconds.
            if (++f.idle >= IDLE_LIMIT) { // no challengers for too long: the boss is removed
                f.bar.m_7706_();
                FIGHTS.remove(entity.m_20148_());
                entity.m_146870_();
            }
        } else {
            f.idle = 0;
            // Without a target and far from its spawn, the boss walks back home.
            if (entity instanceof Mob m && m.m_5448_() == null && entity.m_20238_(f.boss.spawn()) > 256) {
                m.m_21573_().m_26519_(f.boss.spawn().f_82479_, f.boss.spawn().f_82480_, f.boss.spawn().f_82481_, 1.0D);
            }
        }
    }

    /** A boss falls: reward everyone credited with the kill. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_() || !entity.m_19880_().contains(TAG)) return;

        // Removing the fight first means a second death event for the same mob finds no fight and
        // rewards nothing.
        Fight fight = FIGHTS.remove(entity.m_20148_());
        MinecraftServer server = entity.m_20194_();
        if (fight == null || server == null) return;

        fight.bar.m_7706_();
        RegionBoss boss = fight.boss;

        // Credit the challengers, the contributors, players nearby and their nearby party members.
        Set<UUID> credited = new HashSet<>(fight.challengers);
        credited.addAll(PartyScaling.contributors(entity));
        for (ServerPlayer p : entity.m_9236_().m_45976_(ServerPlayer.class,
                entity.m_20191_().m_82400_(boss.radius() + 8))) credited.add(p.m_20148_());
        // A set, so a player reached through several of these paths is rewarded only once.
        credited = new HashSet<>(Parties.withNearbyParty(credited, server, entity));
        for (UUID id : credited) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) continue; // offline players get no credit

            DreamState st = DreamState.get(p);
            // Read before markBoss, so it reflects whether this player had slain the boss before
            // this kill.
            boolean first = !st.bossSlain(boss.key());
            st.markBoss(boss.key());
            DreamState.save(p, st);

            p.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 1F, 1F);
            Spell.say(p, boss.langKey("slain"));
            // Coins are paid on every kill; memories and the guide step come only on the first.
            Wallet.add(p, Currency.COINS, SoulConfig.ECON_REGION_BOSS_COINS.get());
            if (first) {
                for (ResourceLocation reward : boss.rewards()) Memories.grant(p, reward, true);
                if (boss.guideStep() != null) Guide.grant(p, boss.guideStep());
            }
            Quests.event(p, "region_boss");
        }
    }

    /** The configured rest, in ms; 30 minutes while the config is not loaded. */
    public static long restMillis() {
        // The config value throws IllegalStateException before it is loaded, hence the fallback.
        try { return SoulConfig.BOSS_REST_MINUTES.get() * 60_000L; } catch (IllegalStateException notLoaded) { return 30 * 60_000L; }
    }

    /** Is this player standing and fighting a region boss right now? */
    public static boolean inFight(ServerPlayer sp) {
        for (Fight f : FIGHTS.values()) {
            if (f.challengers.contains(sp.m_20148_())) return true;
        }
        return false;
    }

    /** Drop a player from every fight. */
    public static void leaveAll(ServerPlayer sp) {
        for (Fight f : FIGHTS.values()) {
            // The bar is only updated for players who were actually in that fight.
            if (f.challengers.remove(sp.m_20148_())) f.bar.m_6539_(sp);
        }
    }

    /** Show the arrival title to a player in range, in the boss's own colour. */
    private static void title(ServerPlayer sp, RegionBoss boss) {
        // Timings are in ticks: a 1 s fade-in, 3.5 s hold and 1 s fade-out.
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(20, 70, 20));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237115_(boss.langKey("subtitle"))
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_(boss.langKey("title"))
                .m_130940_(boss.color())));
    }

    private RegionBosses() {}
}
