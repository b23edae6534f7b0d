/*
 * Runs the guardian fight for each shard shrine. A player standing in a shrine room calls
 * onPlayerInRoom, which finds or spawns that shrine's guardian and adds the player to a per-shrine
 * boss bar. A once-per-second tick then keeps the bar in step with the room, counts empty seconds
 * toward dismissal, holds the guardian at its altar and fires its ability. On death, each credited
 * active dreamer gets the shrine's bit set in DreamState.guardians, which mayClaim reads to open
 * the shard. The static BARS map is shared by all of these handlers, and dismiss, reset and the
 * death handler each clear it for their shrine.
 */
package com.talnolix.dream;

import com.talnolix.config.SoulConfig;
import com.talnolix.dream.region.RegionBosses;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.entity.HornedBeast;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.party.Parties;
import com.talnolix.registry.ModEntities;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.trait.Traits;
import com.talnolix.util.Guide;
import com.talnolix.util.PartyScaling;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The guardians of the seven shard shrines. Entering a shrine's room wakes its guardian; an uncleared
 * guardian vanishes once the room stays empty long enough. Slaying it makes that shard claimable and
 * rolls its {@link Memories#SUPREME} memory.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShardGuardians {

    /**
     * Scoreboard tag that marks a guardian; the tick, death and drop handlers all test for it
     * before doing anything else.
     */
    public static final String GUARDIAN_TAG = "shadowslave.shard_guardian";
    /**
     * Tag on summoned minions; onDrops cancels their loot, and the cleanup sweeps find them by
     * this tag plus INDEX_KEY.
     */
    public static final String MINION_TAG = "shadowslave.guardian_minion";
    /**
     * Persistent-data key holding the shrine index on guardians and minions, used to match
     * entities back to their shrine.
     */
    private static final String INDEX_KEY = "shadowslave_guardian";
    /**
     * Seconds counted since the last ability, kept in the mob's persistent data so it travels with
     * the entity.
     */
    private static final String TIMER_KEY = "shadowslave_guardian_timer";
    /** Consecutive empty-room checks (one per second) before an uncleared guardian vanishes. */
    private static final String IDLE_KEY = "shadowslave_guardian_idle";
    /**
     * At one check per second, 30 empty checks in a row means the room has been empty for about 30
     * seconds.
     */
    private static final int IDLE_LIMIT = 30;

    /**
     * Per-shrine stats: entity type, base health and damage (later multiplied by config), and the
     * ability interval in seconds before the 1.5 scaling.
     */
    private record Guardian(Supplier<? extends EntityType<? extends Mob>> type, double health,
                            double damage, int abilityEvery, ChatFormatting color) {}

    /**
     * Position in this array is the shrine index, so it must line up with ShoreShards.SHRINES;
     * ability() and spawn() branch on the same indices.
     */
    private static final Guardian[] GUARDIANS = {
            new Guardian(DreamRegistry.CARAPACE_SCAVENGER, 120, 7, 6, ChatFormatting.GOLD),
            new Guardian(DreamRegistry.DARK_SEA_WRETCH, 110, 7, 8, ChatFormatting.DARK_AQUA),
            new Guardian(DreamRegistry.CARAPACE_SCAVENGER, 160, 8, 12, ChatFormatting.RED),
            new Guardian(ModEntities.STARVING_HOUND, 100, 7, 10, ChatFormatting.WHITE),
            new Guardian(ModEntities.SHADOW_STALKER, 120, 8, 7, ChatFormatting.DARK_GRAY),
            new Guardian(ModEntities.FROZEN_DEAD, 110, 6, 9, ChatFormatting.DARK_RED),
            new Guardian(ModEntities.HORNED_BEAST, 220, 10, 10, ChatFormatting.LIGHT_PURPLE)
    };

    /**
     * Boss bars keyed by shrine index only, not by level, created lazily by bar() and removed when
     * the guardian is dismissed or dies.
     */
    private static final Map<Integer, ServerBossEvent> BARS = new HashMap<>();

    // ---- shard gating ----------------------------------------------------------------------

    public static boolean slain(DreamState st, int index) {
        // Each shrine owns one bit of the guardians mask; for index 2 the test is mask & 4.
        return (st.guardians & (1 << index)) != 0;
    }

    /** The shard gate: with guardians on, the shrine's guardian must be dead. */
    static boolean mayClaim(ServerPlayer sp, ShoreShards.Shrine s) {
        // With guardians turned off in config, or on Peaceful difficulty, no guardian ever spawns,
        // so the shard is claimable without a kill.
        if (!DreamConfig.GUARDIANS.get() || sp.m_9236_().m_46791_() == Difficulty.PEACEFUL) return true;
        return slain(DreamState.get(sp), s.index());
    }

    // ---- summon-on-enter -------------------------------------------------------------------

    /** Wakes the shrine's guardian for a player in its room and adds the player to its bar. */
    static void onPlayerInRoom(ServerPlayer sp, ShoreShards.Shrine s) {
        // The guard also skips players whose mode would let them watch the fight without being
        // part of it.
        if (!DreamConfig.GUARDIANS.get() || sp.m_7500_() || sp.m_5833_()) return;
        if (sp.m_9236_().m_46791_() == Difficulty.PEACEFUL) return; // nothing to bar the way
        DreamState st = DreamState.get(sp);
        // Only players currently marked active in their dream state wake guardians.
        if (!st.active) return;
        // A slain guardian stays down until its rest has passed.
        if (slain(st, s.index())
                && st.bossRestLeft("guardian_" + s.index(), RegionBosses.restMillis()) > 0) return;
        // Reuses a living guardian already in the room, so several players entering share one
        // fight instead of stacking spawns.
        ServerLevel level = sp.m_284548_();
        Mob guardian = find(level, s);
        if (guardian == null) {
            guardian = spawn(level, s, sp);
            if (guardian == null) return;
        }
        // The membership check makes scaling happen once per new player; the count passed is the
        // whole bar, so the second player rescales to two, and so on, with the config per-player
        // bonus halved for guardians.
        if (!bar(s.index()).m_8324_().contains(sp)) {
            bar(s.index()).m_6543_(sp);
            // Scale health by the number of players on the bar.
            PartyScaling.scaleHealth(guardian,
                    bar(s.index()).m_8324_().size(),
                    SoulConfig.PARTY_HEALTH_PER_PLAYER.get() * 0.5);
        }
    }

    @Nullable
    private static Mob find(ServerLevel level, ShoreShards.Shrine s) {
        // The box runs 8 blocks either side of the shrine centre plus one to cover the last block
        // column, so 17 by 17 wide and 9 tall from the floor.
        int h = 8;
        AABB room = new AABB(s.x() - h, s.floor(), s.z() - h,
                s.x() + h + 1, s.floor() + 9, s.z() + h + 1);
        // Matches only living mobs carrying the guardian tag whose stored index equals this
        // shrine; the first hit wins.
        return level.m_6443_(Mob.class, room,
                        m -> m.m_6084_() && m.m_19880_().contains(GUARDIAN_TAG)
                                && m.getPersistentData().m_128451_(INDEX_KEY) == s.index())
                .stream().findFirst().orElse(null);
    }

    @Nullable
    private static Mob spawn(ServerLevel level, ShoreShards.Shrine s, ServerPlayer summoner) {
        // The shrine index selects the stats row; an index outside GUARDIANS would throw here.
        Guardian g = GUARDIANS[s.index()];
        Mob mob = g.type().get().m_20615_(level);
        if (mob == null) return null;
        Vec3 at = s.guardianSpawn();
        mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180f, 0f);
        // Base stat times the config multiplier, with floors of 10 health and 1 damage; for
        // example 120 health at 0.05 gives 6, raised to 10.
        base(mob.m_21051_(Attributes.f_22276_), Math.max(10, g.health() * DreamConfig.GUARDIAN_HEALTH.get()));
        base(mob.m_21051_(Attributes.f_22281_), Math.max(1, g.damage() * DreamConfig.GUARDIAN_DAMAGE.get()));
        // Knockback resistance: the guardian holds its ground.
        base(mob.m_21051_(Attributes.f_22278_), 0.6);
        // Max health was just changed, so current health is filled up to it; otherwise the
        // guardian would start at the entity's default health.
        mob.m_21153_(mob.m_21233_());
        mob.m_21530_();
        mob.m_20049_(GUARDIAN_TAG);
        // Tagged as a nightmare boss and for contributor tracking.
        mob.m_20049_("shadowslave.nightmare_boss");
        mob.m_20049_("shadowslave.track_contributors");
        // This stored index is how the tick, death and cleanup paths find the shrine again.
        mob.getPersistentData().m_128405_(INDEX_KEY, s.index());
        mob.m_6593_(name(s.index()));
        mob.m_20340_(true);
        // The Horned Beast keeps its home at the altar.
        if (mob instanceof HornedBeast horned) horned.setHome(at);
        // The sixth guardian gets an enchanted bow.
        if (s.index() == 5) {
            // Only shrine index 5 gets this bow, with its drop chance set to zero below.
            ItemStack bow = new ItemStack(Items.f_42411_);
            bow.m_41663_(Enchantments.f_44990_, 1);
            bow.m_41663_(Enchantments.f_44988_, 2);
            mob.m_8061_(EquipmentSlot.MAINHAND, bow);
            // The bow never drops.
            mob.m_21409_(EquipmentSlot.MAINHAND, 0f);
        }
        // Starts on the player who woke it.
        mob.m_6710_(summoner);
        level.m_7967_(mob);
        level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 40, 0.6, 1.0, 0.6, 0.02);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12563_,
                SoundSource.HOSTILE, 0.6f, 1.6f);
        // Each player already in the room sees the title: 10 ticks fade in, 50 shown, 15 fade out.
        for (ServerPlayer p : playersIn(level, s)) {
            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 50, 15));
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(name(s.index())));
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                    Component.m_237115_("dream.shadowslave.guardian.subtitle").m_130940_(ChatFormatting.GRAY)));
        }
        return mob;
    }

    /**
     * Some entity types lack an attribute; a null instance is skipped rather than failing the
     * spawn.
     */
    private static void base(@Nullable AttributeInstance attr,
                             double value) {
        if (attr != null) attr.m_22100_(value);
    }

    /**
     * Translation key built from the shrine's name, coloured per guardian; used for the mob's
     * name, the title and the bar.
     */
    private static Component name(int index) {
        return Component.m_237115_("dream.shadowslave.guardian."
                + ShoreShards.SHRINES.get(index).name())
                .m_130940_(GUARDIANS[index].color());
    }

    /**
     * Creates a red six-notch bar on first use; later calls return the same bar until something
     * removes it from BARS.
     */
    private static ServerBossEvent bar(int index) {
        return BARS.computeIfAbsent(index, i -> new ServerBossEvent(name(i),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_6));
    }

    /**
     * Players are counted by the shrine's own inRoom test, not the box used by find(), and only
     * living players not in spectator mode count.
     */
    private static List<ServerPlayer> playersIn(ServerLevel level, ShoreShards.Shrine s) {
        return level.m_8795_(p -> p.m_6084_() && !p.m_5833_()
                && s.inRoom(p.m_20185_(), p.m_20186_(), p.m_20189_()));
    }

    // ---- fight: purpose-built abilities, sized by the damage multiplier --------------------

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Every step below runs only on the server and only every 20 ticks, so all counters here
        // count seconds.
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!(mob.m_9236_() instanceof ServerLevel level) || mob.f_19797_ % 20 != 0) return;
        if (!mob.m_19880_().contains(GUARDIAN_TAG)) return;
        int index = mob.getPersistentData().m_128451_(INDEX_KEY);
        // Guards against a bad stored index; a tagged mob with no stored index reads as 0.
        if (index < 0 || index >= GUARDIANS.length) return;
        ShoreShards.Shrine s = ShoreShards.SHRINES.get(index);

        // The bar tracks the room; an empty room means the uncleared guardian runs out his clock.
        List<ServerPlayer> inside = playersIn(level, s);
        ServerBossEvent bar = bar(index);
        // Iterates a copy because removing players from the bar while looping its live list would
        // fail; players who left the room drop off the bar.
        for (ServerPlayer p : List.copyOf(bar.m_8324_())) if (!inside.contains(p)) bar.m_6539_(p);
        // Health fraction drives the bar, clamped so it never goes below zero.
        bar.m_142711_(Math.max(0f, mob.m_21223_() / mob.m_21233_()));

        // Counts consecutive empty seconds, and any occupied second resets the count to 0.
        int idle = inside.isEmpty() ? mob.getPersistentData().m_128451_(IDLE_KEY) + 1 : 0;
        mob.getPersistentData().m_128405_(IDLE_KEY, idle);
        // Returns right after dismissing so a removed guardian does not teleport, retarget or use
        // its ability.
        if (idle >= IDLE_LIMIT) { dismiss(level, mob, index); return; }

        // Pulls a guardian that has been knocked or lured out of the room back to its spawn point.
        if (!s.inRoom(mob.m_20185_(), mob.m_20186_(), mob.m_20189_())) {
            Vec3 at = s.guardianSpawn();
            mob.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_); // no leaving the altar
        }
        if (mob.m_5448_() == null && !inside.isEmpty()) mob.m_6710_(inside.get(0));

        // Signature ability on a steady clock.
        int timer = mob.getPersistentData().m_128451_(TIMER_KEY) + 1;
        // The interval is scaled by 1.5 and rounded up, so abilityEvery 7 gives 11 seconds and 6
        // gives 9; while the room is empty the timer keeps climbing, so the ability fires as soon
        // as someone is inside again.
        if (timer >= (int) Math.ceil(GUARDIANS[index].abilityEvery() * 1.5) && !inside.isEmpty()) {
            timer = 0;
            ability(level, mob, index, s, inside);
        }
        mob.getPersistentData().m_128405_(TIMER_KEY, timer);
    }

    /**
     * Picks the ability by shrine index; indices 0 to 5 have their own cases and the default
     * covers index 6.
     */
    private static void ability(ServerLevel level, Mob mob, int index, ShoreShards.Shrine s,
                                List<ServerPlayer> inside) {
        switch (index) {
            case 0 -> { // Stomp: a burning shockwave around it
                ring(level, mob, ParticleTypes.f_123744_, 4.0);
                level.m_5594_(null, mob.m_20183_(), SoundEvents.f_11874_, SoundSource.HOSTILE, 1.2f, 0.7f);
                for (ServerPlayer p : near(inside, mob, 4.5)) {
                    // Damage comes from power(), so it scales with the same config multiplier as
                    // the guardian's attack.
                    p.m_6469_(mob.m_269291_().m_269333_(mob), power(4f));
                    p.m_20254_(3);
                }
            }
            case 1 -> { // Wave-Siren: everyone in the hall is drawn to it
                level.m_5594_(null, mob.m_20183_(), SoundEvents.f_11880_, SoundSource.HOSTILE, 0.8f, 1.2f);
                for (ServerPlayer p : inside) {
                    // The direction from the player to the guardian, normalised and scaled to 0.9,
                    // plus a fixed upward 0.25, pulls each player toward it.
                    Vec3 pull = mob.m_20182_().m_82546_(p.m_20182_()).m_82541_().m_82490_(0.9);
                    p.m_5997_(pull.f_82479_, 0.25, pull.f_82481_);
                    // Flags the player's motion as changed so the new velocity reaches the client.
                    p.f_19864_ = true;
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0)); // slowness
                    level.m_8767_(ParticleTypes.f_123774_, p.m_20185_(), p.m_20186_() + 1,
                            p.m_20189_(), 15, 0.3, 0.5, 0.3, 0.05);
                }
            }
            case 2 -> { // Rally: new scuttlers crawl out of the carapace (capped)
                // One scuttler per cast, held to at most two living minions nearby.
                summonMinions(level, mob, index, DreamRegistry.CARAPACE_SCAVENGER.get(), 1, 2);
            }
            case 3 -> { // Long Howl: hounds join the fight (capped)
                level.m_5594_(null, mob.m_20183_(), SoundEvents.f_12620_, SoundSource.HOSTILE, 1.5f, 0.6f);
                summonMinions(level, mob, index, ModEntities.STARVING_HOUND.get(), 1, 2);
            }
            case 4 -> { // Hollow Moan: blind the room
                level.m_5594_(null, mob.m_20183_(), SoundEvents.f_215768_, SoundSource.HOSTILE, 1.0f, 0.8f);
                for (ServerPlayer p : inside) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0));
                }
            }
            case 5 -> { // Burst: damages and burns the near
                ring(level, mob, ParticleTypes.f_123756_, 5.0);
                level.m_5594_(null, mob.m_20183_(), SoundEvents.f_11705_, SoundSource.HOSTILE, 1.2f, 0.6f);
                for (ServerPlayer p : near(inside, mob, 5.5)) {
                    p.m_6469_(mob.m_269291_().m_269333_(mob), power(5f));
                    p.m_20254_(3);
                }
            }
            default -> { // Shockwave: knockback and damage to the near
                ring(level, mob, ParticleTypes.f_123813_, 5.0);
                level.m_5594_(null, mob.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0f, 0.6f);
                for (ServerPlayer p : near(inside, mob, 6.0)) {
                    // The reverse of the Wave-Siren pull: it points from the guardian to the
                    // player and is scaled to 1.4 with a 0.5 upward lift.
                    Vec3 push = p.m_20182_().m_82546_(mob.m_20182_()).m_82541_().m_82490_(1.4);
                    p.m_5997_(push.f_82479_, 0.5, push.f_82481_);
                    p.f_19864_ = true;
                    p.m_6469_(mob.m_269291_().m_269333_(mob), power(6f));
                }
            }
        }
    }

    /**
     * Base damage times the config multiplier with a floor of 1; for example 4 at 0.1 gives 0.4,
     * raised to 1.
     */
    private static float power(float base) {
        return (float) Math.max(1, base * DreamConfig.GUARDIAN_DAMAGE.get());
    }

    /** Summons up to {@code count} fresh minions, CAPPED at {@code max} living ones near the host. */
    private static void summonMinions(ServerLevel level, Mob guardian, int index,
                                      EntityType<? extends Mob> type, int count, int max) {
        // Counts living mobs with the minion tag within 16 blocks of the guardian, whatever shrine
        // they belong to.
        int alive = level.m_6443_(Mob.class, guardian.m_20191_().m_82400_(16.0),
                m -> m.m_6084_() && m.m_19880_().contains(MINION_TAG)).size();
        // Counting alive up with each spawn keeps the cap; with count 1 and max 2, one minion
        // appears only if fewer than two are alive.
        for (int i = 0; i < count && alive < max; i++, alive++) {
            Mob m = type.m_20615_(level);
            if (m == null) return;
            // A random angle places the minion on a circle of radius 2 around the guardian, at the
            // guardian's height.
            double a = level.m_213780_().m_188500_() * Math.PI * 2;
            m.m_7678_(guardian.m_20185_() + Math.cos(a) * 2, guardian.m_20186_(),
                    guardian.m_20189_() + Math.sin(a) * 2, 0f, 0f);
            m.m_20049_(MINION_TAG);
            m.m_20049_("shadowslave.nightmare_boss");
            // The minion stores its shrine index so clearMinions and reset can find it.
            m.getPersistentData().m_128405_(INDEX_KEY, index);
            // Copies the guardian's current target, which may be null.
            m.m_6710_(guardian.m_5448_());
            level.m_7967_(m);
            level.m_8767_(ParticleTypes.f_123759_, m.m_20185_(), m.m_20186_() + 0.5,
                    m.m_20189_(), 10, 0.3, 0.3, 0.3, 0.02);
        }
    }

    private static void ring(ServerLevel level, Mob mob, ParticleOptions p, double r) {
        // Spreads 32 particles evenly around a circle of radius r, about 11.25 degrees apart.
        for (int i = 0; i < 32; i++) {
            double a = Math.PI * 2 * i / 32;
            level.m_8767_(p, mob.m_20185_() + Math.cos(a) * r, mob.m_20186_() + 0.3,
                    mob.m_20189_() + Math.sin(a) * r, 1, 0, 0.05, 0, 0.01);
        }
    }

    private static List<ServerPlayer> near(List<ServerPlayer> players, Entity from,
                                           double range) {
        // Compares squared distance with the squared range, so a range of 4.5 accepts distances up
        // to 4.5 blocks.
        return players.stream().filter(p -> p.m_20280_(from) <= range * range).toList();
    }

    /** Despawn this shard's guardian and minions and drop its bar. */
    static void reset(ServerLevel level, ShoreShards.Shrine s) {
        // If a guardian is found, dismiss handles its minions and bar; the else branch covers the
        // case where no living guardian is in the room.
        Mob guardian = find(level, s);
        if (guardian != null) {
            dismiss(level, guardian, s.index());
        } else {
            // No host in sight — still clear any stray minions near the altar.
            int h = 8;
            AABB room = new AABB(
                    s.x() - h, s.floor(), s.z() - h, s.x() + h + 1, s.floor() + 9, s.z() + h + 1);
            // Removes this shrine's minions found inside the room box, with no check that they are
            // alive.
            for (Mob m : level.m_6443_(Mob.class, room,
                    mm -> mm.m_19880_().contains(MINION_TAG)
                            && mm.getPersistentData().m_128451_(INDEX_KEY) == s.index())) {
                m.m_146870_();
            }
            // Taking the bar out of BARS means the next bar() call builds a fresh one; clearing it
            // first removes every player from it.
            ServerBossEvent bar = BARS.remove(s.index());
            if (bar != null) bar.m_7706_();
        }
    }

    /** The uncleared guardian gives up and vanishes with its minions; it re-wakes on the next entry. */
    private static void dismiss(ServerLevel level, Mob guardian, int index) {
        // Minions are cleared first, within 24 blocks of the guardian and matched by shrine index.
        clearMinions(level, guardian, index);
        level.m_8767_(ParticleTypes.f_123755_, guardian.m_20185_(), guardian.m_20186_() + 1.0,
                guardian.m_20189_(), 30, 0.5, 1.0, 0.5, 0.02);
        guardian.m_146870_();
        // Removing the bar lets a later wake start with an empty bar and fresh health scaling.
        ServerBossEvent bar = BARS.remove(index);
        if (bar != null) bar.m_7706_();
    }

    private static void clearMinions(ServerLevel level, Mob guardian, int index) {
        for (Mob m : level.m_6443_(Mob.class, guardian.m_20191_().m_82400_(24.0),
                mm -> mm.m_19880_().contains(MINION_TAG)
                        && mm.getPersistentData().m_128451_(INDEX_KEY) == index)) {
            m.m_146870_();
        }
    }

    // ---- death: mark the shard, roll the memory --------------------------------------------

    /**
     * Guardian death: every credited dreamer gets the shard marked claimable (or coins if already
     * claimed) and a roll for the memory; then the minions and the bar are cleared.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.m_9236_() instanceof ServerLevel level)
                || !dead.m_19880_().contains(GUARDIAN_TAG)
                || !(dead instanceof Mob mob)) return;
        // Any event without the guardian tag, off the server, or on a non-Mob entity was already
        // skipped above.
        int index = mob.getPersistentData().m_128451_(INDEX_KEY);
        if (index < 0 || index >= GUARDIANS.length) return;
        ShoreShards.Shrine s = ShoreShards.SHRINES.get(index);
        // Credit every contributor plus everyone in the room at the kill.
        Set<UUID> credited = new HashSet<>(PartyScaling.contributors(mob));
        for (ServerPlayer p : playersIn(level, s)) credited.add(p.m_20148_());
        // Party share: the whole party earns the claim.
        if (DreamConfig.SHARD_PARTY.get()) {
            // Loops over a copy because party members are added to the same set during the loop.
            for (UUID id : List.copyOf(credited)) {
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
                // Offline credited players are skipped, both here and in the grant loop below.
                if (p == null) continue;
                for (ServerPlayer m : Parties.online(p)) {
                    credited.add(m.m_20148_());
                }
            }
        }
        for (UUID id : credited) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
            if (p == null) continue;
            DreamState st = DreamState.get(p);
            if (!st.active) continue; // only actual dreamers earn the claim
            // Kill-time ledger — stamped BEFORE the slain branch so a second kill still rests.
            st.bossTimes.put("guardian_" + index, System.currentTimeMillis());
            if (slain(st, index)) {
                // Already claimed: no re-claim, no re-roll — coins instead.
                DreamState.save(p, st);
                // A repeat kill pays the region-boss coin amount and skips the bit, the guide
                // entry and the memory roll.
                Wallet.add(p, Currency.COINS, SoulConfig.ECON_REGION_BOSS_COINS.get());
                Spell.say(p, "dream.shadowslave.guardian.slain_again", name(index));
                continue;
            }
            // Setting the shrine's bit is what lets mayClaim pass for this player.
            st.guardians |= 1 << index;
            DreamState.save(p, st);
            p.m_6330_(SoundEvents.f_11859_, SoundSource.PLAYERS, 1.0f, 1.2f);
            Spell.say(p, "dream.shadowslave.guardian.slain", name(index));
            Guide.grant(p, "guardian");
            rollSupreme(p, index);
        }
        // Minions and the bar are cleared once, after every credited player is handled.
        clearMinions(level, mob, index);
        ServerBossEvent bar = BARS.remove(index);
        if (bar != null) bar.m_7706_();
    }

    private static void rollSupreme(ServerPlayer p, int index) {
        // No roll when SUPREME has no entry for this shrine index.
        if (index >= Memories.SUPREME.size()) return;
        double chance = DreamConfig.GUARDIAN_SUPREME_CHANCE.get();
        // Traits can scale the chance.
        SoulData soul = SoulDataHelper.get(p).orElse(null);
        if (soul != null) chance *= (double) Traits.multiplier(
                soul, "memory_chance");
        // Succeeds when a uniform draw in [0,1) is below the chance; for example 0.1 base times a
        // 1.5 trait multiplier gives a 15% roll, and 1 or more always succeeds.
        if (chance <= 0 || p.m_217043_().m_188500_() >= chance) return;
        ResourceLocation id = Memories.SUPREME.get(index);
        // If the grant call reports false, the sound and message are skipped.
        if (!Memories.grant(p, id, true)) return;
        p.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0f, 0.8f);
        Spell.say(p, "dream.shadowslave.guardian.supreme",
                Component.m_237115_(MemoryDef.nameKey(id)));
    }

    // ---- drops: shards from the host, nothing from minions ---------------------------------

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity e = event.getEntity();
        // Cancelling the whole drop event removes all minion loot.
        if (e.m_19880_().contains(MINION_TAG)) {
            event.setCanceled(true);            // minions drop nothing
        } else if (e.m_19880_().contains(GUARDIAN_TAG)) {
            // Guardians drop two awakened soul shards.
            event.getDrops().add(new ItemEntity(e.m_9236_(), e.m_20185_(), e.m_20186_(), e.m_20189_(),
                    new ItemStack(ModItems.AWAKENED_SOUL_SHARD.get(), 2)));
        }
    }

    /** Don't leave an empty bar pinned to someone who logged out. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Bars live in a static map, so a logged-out player is removed from each one here.
        if (event.getEntity() instanceof ServerPlayer sp) {
            for (ServerBossEvent bar : BARS.values()) bar.m_6539_(sp);
        }
    }

    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private ShardGuardians() {}
}
