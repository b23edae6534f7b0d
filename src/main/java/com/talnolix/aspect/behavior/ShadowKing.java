/*
 * Lets a player with the Shadow King aspect turn the shadows of slain mobs and of beaten duel
 * rivals into echoes, stored soldiers, marshals or knights, and gives him five slot abilities:
 * arise, authority, exchange, domain and army. Kills by the king or his allies are recorded by
 * onDeath and onDuelWon in the static FALLEN map, keyed by player UUID and expiring by game time;
 * arise and army then read and remove those entries. Lasting state (granted flags, level, xp,
 * storage, knights, marshals, daily quest) lives in the player's persisted NBT, reached through
 * persisted(). Per-king runtime state (holds, domain centres, live soldier UUIDs, last quest
 * position) lives only in static maps, and onLogout clears it. tickSecond drives grants, level
 * health and the daily quest; tick drives holds, soldier targeting and domain effects; the Forge
 * event handlers cover deaths, joins, drops and friendly fire.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.aspect.Transformations;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.Echoes;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.notice.Notices;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * The Shadow King. Mobs slain by the king or his allies leave a shadow for a
 * short while where they fell; his abilities draw those shadows out as echoes,
 * stored soldiers, marshals or knights.
 *
 * <p>Extraction chance for a mob's shadow:
 * <ul>
 *   <li>base 0.6, +0.05 per rank above Sleeper, -(sourceMaxHealth/150),
 *       -0.30 for a boss source, -0.25 for a great source;</li>
 *   <li>clamped to [0.1, 0.9];</li>
 *   <li>a failed try keeps the shadow until its attempts run out.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class ShadowKing implements AspectBehavior {

    /** The Kamish's Wrath memory granted to the king. */
    public static final ResourceLocation KAMISH =
            TalnoLix.id("kamishs_wrath");

    /** Tag on arisen soldiers and knights. */
    public static final String SOLDIER_TAG = "shadowslave.arisen_soldier";

    /** Tag on the endermites summoned by the daily-quest penalty. */
    public static final String CENTIPEDE_TAG = "shadowslave.penalty_centipede";

    /**
     * Persistent-data key holding the game time after which a soldier, knight or centipede counts
     * as expired; onJoin and onLivingTick compare the current game time against it.
     */
    private static final String UNTIL_KEY = "shadowslave_king_until";

    /**
     * Bit flags: 1 means Kamish's Wrath counts as granted and 4 means the secret line was
     * announced. Every key in this group is read from and written to the tag that persisted()
     * returns.
     */
    private static final String GRANTED = "shadowslave_king";
    private static final String LEVEL = "shadowslave_king_level";
    private static final String XP = "shadowslave_king_xp";
    /**
     * STORAGE holds entity type ids as string tags, KNIGHTS holds the compound records built by
     * onDuelWon, and MARSHALS holds compounds carrying only a "type" string.
     */
    private static final String STORAGE = "shadowslave_king_storage";
    private static final String KNIGHTS = "shadowslave_king_knights";
    private static final String MARSHALS = "shadowslave_king_marshals";

    /**
     * Daily quest state: the overworld day the counters belong to, the king's own hostile kills,
     * on-foot distance, a count of dailyQuest calls, and whether the quest was finished that day.
     */
    private static final String Q_DAY = "shadowslave_king_quest_day";
    private static final String Q_KILLS = "shadowslave_king_quest_kills";
    private static final String Q_DIST = "shadowslave_king_quest_dist";
    private static final String Q_ONLINE = "shadowslave_king_quest_online";
    private static final String Q_DONE = "shadowslave_king_quest_done";

    /**
     * Buff names passed to Buffs.start, Buffs.active and Buffs.end; they hold no data of their
     * own.
     */
    private static final String DOMAIN = "king_domain";
    private static final String PENALTY = "king_penalty";

    /**
     * A fixed UUID lets applyLevel find and replace its own max-health modifier, and lets
     * onPlayerTick remove it, without touching modifiers from elsewhere.
     */
    private static final UUID HEALTH_ID =
            UUID.fromString("5d0a3e43-6f4e-4a3c-9a52-6f6a1f0c2b71");

    /**
     * RGB components in 0..1 plus particle scale; violet is the common shadow colour, deep marks
     * departures and the army rings, and the blue one is used only for level-ups.
     */
    private static final DustParticleOptions VIOLET =
            new DustParticleOptions(new Vector3f(0.45f, 0.2f, 0.85f), 1.3f);
    private static final DustParticleOptions DEEP =
            new DustParticleOptions(new Vector3f(0.12f, 0.05f, 0.3f), 1.6f);
    private static final DustParticleOptions SYSTEM_BLUE =
            new DustParticleOptions(new Vector3f(0.3f, 0.7f, 1.0f), 1.0f);

    // ------------------------------------------------------------------
    // Fallen shadows — a kill leaves one standing where it fell
    // ------------------------------------------------------------------

    private static final class Fallen {
        final ResourceLocation type; // null for a knight
        final Component name;
        final Vec3 pos;
        final ResourceKey<Level> dimension;
        // a tougher source lowers the extraction chance
        final float maxHealth;
        final boolean great;
        final boolean boss;
        /** A world boss's shadow is kept as a marshal. */
        final boolean worldBoss;
        /**
         * Game time in ticks past which fallenNear prunes this shadow, set to the level's game
         * time at death plus the linger_ticks tuning (300 by default).
         */
        final long expires;
        /**
         * The knight record (name, id, max health, gear) set only by onDuelWon; a non-null value
         * is what marks the shadow as a player's and steers arise, refusal and army onto the
         * knight path.
         */
        CompoundTag knight;
        /**
         * The defeated player's soul rank, set only together with knight; refusal and the knight
         * chance compare it against the king's rank.
         */
        Rank rank;

        /** Failed extraction attempts. */
        int tries;

        Fallen(ResourceLocation type, Component name, Vec3 pos,
               ResourceKey<Level> dimension, float maxHealth, boolean great,
               boolean boss, boolean worldBoss, long expires) {
            this.type = type;
            this.name = name;
            this.pos = pos;
            this.dimension = dimension;
            this.maxHealth = maxHealth;
            this.great = great;
            this.boss = boss;
            this.worldBoss = worldBoss;
            this.expires = expires;
        }
    }

    /**
     * One pending Ruler's Authority lift: the held entity's UUID and the ticks left before
     * tickHold throws it.
     */
    private static final class Hold {
        final UUID target;
        int ticks;

        Hold(UUID target, int ticks) {
            this.target = target;
            this.ticks = ticks;
        }
    }

    /**
     * Per-king shadows in order of death, capped at twelve by dropping the oldest. They are kept
     * only in memory, so a restart or logout loses them.
     */
    private static final java.util.Map<UUID, java.util.List<Fallen>> FALLEN = new java.util.HashMap<>();
    /**
     * At most one hold per king; authority ends the old hold before it puts in a new one.
     */
    private static final java.util.Map<UUID, Hold> HOLDS = new java.util.HashMap<>();
    /**
     * Centre of each king's domain, fixed where he stood when he cast it; tick removes it once the
     * buff is gone.
     */
    private static final java.util.Map<UUID, Vec3> DOMAINS = new java.util.HashMap<>();

    /** Soldier uuids each king's army still holds. */
    private static final java.util.Map<UUID, java.util.List<UUID>> SOLDIERS = new java.util.HashMap<>();

    /** Where each king stood at the last quest check, for measuring distance walked. */
    private static final java.util.Map<UUID, Vec3> LAST_POS = new java.util.HashMap<>();

    /**
     * Added to the held entity so onJoin can restore its gravity if the entity was unloaded while
     * the hold flag was still set.
     */
    private static final String HELD_TAG = "shadowslave.rulers_hold";

    /**
     * False when the player has no soul data, so anyone without data is never treated as a king.
     */
    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp)
                .map(d -> Aspects.SHADOW_KING.equals(d.getAspect()))
                .orElse(false);
    }

    /** Echo capacity: two at Sleeper, one more per rank above, between one and six. */
    public static int maxEchoes(SoulData data) {
        // For example, a rank two steps above Sleeper gives 2 + 2 = 4; ranks below Sleeper give a
        // negative offset and the result is clamped up to one, while ranks four or more above
        // Sleeper are clamped to six.
        int above = data.getRank().ordinal() - Rank.SLEEPER.ordinal();
        return Math.max(1, Math.min(6, 2 + above));
    }

    /**
     * Maps slots 0 to 4 onto the five abilities; any other slot does nothing. False means nothing
     * happened (no shadow, no target, a refusal, full storage), while a failed extraction roll
     * still returns true.
     */
    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot,
                       AspectTuning.Ability ability, AspectTuning tuning) {
        return switch (slot) {
            case 0 -> arise(sp, data, ability);
            case 1 -> authority(sp, ability);
            case 2 -> exchange(sp, ability);
            case 3 -> domain(sp, ability);
            case 4 -> army(sp, data, ability);
            default -> false;
        };
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // The flags are read once, changed in a local copy and written back together after both
        // checks.
        CompoundTag tag = persisted(sp);
        int got = tag.m_128451_(GRANTED);
        // announced once
        if ((got & 4) == 0) {
            Spell.say(sp, "aspect.shadowslave.shadow_king.secret");
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_,
                    SoundSource.PLAYERS, 1.0f, 0.6f);
            got |= 4;
        }
        // Kamish counts as granted if it is granted now or already owned
        if ((got & 1) == 0) {
            // The grant passes true and its result is checked; if it neither succeeds nor finds
            // the memory already owned, bit 1 stays clear and the grant is tried again the next
            // second.
            if (Memories.grant(sp, KAMISH, true) || data.ownedMemory(KAMISH) != null) {
                got |= 1;
            }
        }
        // Writing the flags back is what keeps the announcement and the grant from repeating after
        // the next call.
        tag.m_128405_(GRANTED, got);
        // the level health bonus is reapplied every second, so a respawn never
        // leaves it behind
        applyLevel(sp, tag.m_128451_(LEVEL));
        // Each call counts as one second online toward the quest's min_online threshold.
        dailyQuest(sp, tag);
    }

    /**
     * Whose kill is this? The king's own, or one by a mob allied to him.
     */
    private static ServerPlayer kingOf(Entity killer, ServerLevel level) {
        // A player killer counts only when he is himself the king; for a mob killer the ally's
        // owner must be online on this server and be a king.
        if (killer instanceof ServerPlayer sp) return is(sp) ? sp : null;
        if (killer instanceof Mob m) {
            UUID owner = Allies.allyOf(m);
            ServerPlayer p = owner == null ? null
                    : level.m_7654_().m_6846_().m_11259_(owner);
            return p != null && is(p) ? p : null;
        }
        return null;
    }

    /**
     * A shadow can be taken only from a pathfinding mob that is not an Npc and has an attack
     * damage attribute, that is not itself an echo, summon or ally, that is not of the excluded
     * entity type or a penalty centipede, and that is not a nightmare mob unless it is also a
     * nightmare boss.
     */
    private static boolean extractable(Mob m) {
        if (!(m instanceof PathfinderMob) || m instanceof net.minecraft.world.entity.npc.Npc
                || m.m_21051_(Attributes.f_22281_) == null) {
            return false;
        }
        if (m.m_19880_().contains("shadowslave.echo")
                || m.m_19880_().contains("shadowslave.summon")
                || Allies.allyOf(m) != null) return false;
        if (m.m_6095_() == EntityType.f_20496_
                || m.m_19880_().contains(CENTIPEDE_TAG)) return false;
        return !m.m_19880_().contains("shadowslave.nightmare_mob")
                || m.m_19880_().contains("shadowslave.nightmare_boss");
    }

    /**
     * Any one of four markers is enough: a WorldBossEntity, either boss tag, or the Forge bosses
     * entity-type tag. The result feeds both the boss penalty and refusal's Supreme requirement.
     */
    private static boolean boss(Mob m) {
        return m instanceof WorldBossEntity
                || m.m_19880_().contains("shadowslave.nightmare_boss")
                || m.m_19880_().contains("shadowslave.sn_boss")
                || m.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // A king who dies drops his held target without throwing it.
        if (dead instanceof ServerPlayer sp) {
            endHold(sp, false);
            return;
        }
        // Only mobs in server levels go further; other living deaths are ignored.
        if (!(dead.m_9236_() instanceof ServerLevel level) || !(dead instanceof Mob m)) return;
        ServerPlayer king = kingOf(event.getSource().m_7639_(), level);
        if (king == null) return;

        // hostile kills by the king or his allies give level xp; only his own
        // kills count toward the daily quest
        boolean own = event.getSource().m_7639_() == king;
        boolean hostile = m instanceof Enemy || Allies.isHostile(m);
        // Echoes and summons give no xp even when hostile; non-hostile mobs give none either, yet
        // they still leave a shadow below.
        if (hostile && !m.m_19880_().contains("shadowslave.summon")
                && !m.m_19880_().contains("shadowslave.echo")) {
            // XP equals the victim's max health capped by xp_cap: a 20-health zombie gives 20, and
            // a 300-health boss gives the default cap of 100.
            gainXp(king, Math.min(flaw().getFloat("xp_cap", 100.0f), m.m_21233_()));
            if (own) questKill(king);
        }

        if (!extractable(m)) return;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(m.m_6095_());
        if (type == null) return;
        CreatureRank r = Creatures.rankOf(m);
        // Creatures without a rank are never great; GREAT and any rank after it in declaration
        // order are.
        boolean great = r != null && r.ordinal() >= CreatureRank.GREAT.ordinal();
        java.util.List<Fallen> list =
                FALLEN.computeIfAbsent(king.m_20148_(), k -> new java.util.ArrayList<>());
        // linger_ticks comes from the primary ability's tuning, the same value onDuelWon uses.
        int linger = AspectTuningLoader.get(Aspects.SHADOW_KING)
                .primary().getInt("linger_ticks", 300);
        list.add(new Fallen(type, m.m_6095_().m_20676_(), m.m_20182_(),
                level.m_46472_(), m.m_21233_(), great,
                boss(m), m instanceof WorldBossEntity,
                level.m_46467_() + linger));
        // Holds the list at twelve entries; a thirteenth kill pushes out the oldest, expired or
        // not.
        if (list.size() > 12) list.remove(0);
        level.m_8767_(VIOLET, m.m_20185_(), m.m_20186_() + 0.6, m.m_20189_(), 16, 0.3, 0.5, 0.3, 0.0);
    }

    /**
     * A duel won by a king leaves the loser's shadow behind, to be arisen as a
     * knight wearing the loser's recorded gear.
     */
    public static void onDuelWon(ServerPlayer won, ServerPlayer lost) {
        // The loser must be in the same level, since the shadow is stored with his position and
        // that level's dimension.
        if (!is(won) || won.m_9236_() != lost.m_9236_()) return;
        CompoundTag knight = new CompoundTag();
        knight.m_128359_("name", lost.m_36316_().getName());
        // The loser's UUID lets keep replace an earlier knight of the same player and lets arise
        // notify him if he is online.
        knight.m_128362_("id", lost.m_20148_());
        knight.m_128350_("health", lost.m_21233_());
        CompoundTag gear = new CompoundTag();
        // Only chest, legs, feet and main hand are copied; the head slot is left out because
        // knight() gives the knight the loser's own head.
        for (EquipmentSlot s : new EquipmentSlot[] {
                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND }) {
            ItemStack stack = lost.m_6844_(s);
            // memory items are not copied to the knight
            if (!stack.m_41619_() && MemoryDef.memoryId(stack) == null) {
                // Each stack is saved as a compound under its slot name, which is the key knight()
                // reads back.
                gear.m_128365_(s.m_20751_(), stack.m_41739_(new CompoundTag()));
            }
        }
        knight.m_128365_("gear", gear);
        int linger = AspectTuningLoader.get(Aspects.SHADOW_KING)
                .primary().getInt("linger_ticks", 300);
        // The type is null and great and boss are false, so refusal judges a knight only by rank.
        Fallen f = new Fallen(null, lost.m_5446_(), lost.m_20182_(),
                lost.m_9236_().m_46472_(), lost.m_21233_(), false, false, false,
                won.m_284548_().m_46467_() + linger);
        f.knight = knight;
        // A loser with no soul data counts as rank NONE, which any king is at least equal to.
        f.rank = SoulDataHelper.get(lost).map(SoulData::getRank).orElse(Rank.NONE);
        java.util.List<Fallen> list =
                FALLEN.computeIfAbsent(won.m_20148_(), k -> new java.util.ArrayList<>());
        list.add(f);
        if (list.size() > 12) list.remove(0);
        won.m_284548_().m_8767_(VIOLET, lost.m_20185_(), lost.m_20186_() + 0.6,
                lost.m_20189_(), 30, 0.3, 0.8, 0.3, 0.0);
        Spell.whisper(won, "aspect.shadowslave.shadow_king.duel_shadow", lost.m_5446_());
        Spell.whisper(lost, "aspect.shadowslave.shadow_king.duel_lingers", won.m_5446_());
    }

    /**
     * Pruning expired entries here also shrinks the stored list as a side effect, so every caller
     * sees only live shadows. The comparison uses squared distance: a radius of 10 keeps shadows
     * within 100 squared blocks in the king's current dimension.
     */
    private static java.util.List<Fallen> fallenNear(ServerPlayer sp, double radius) {
        java.util.List<Fallen> list = FALLEN.get(sp.m_20148_());
        java.util.List<Fallen> near = new java.util.ArrayList<>();
        if (list == null) return near;
        long now = sp.m_284548_().m_46467_();
        list.removeIf(f -> f.expires < now);
        for (Fallen f : list) {
            if (f.dimension == sp.m_9236_().m_46472_()
                    && f.pos.m_82557_(sp.m_20182_()) <= radius * radius) {
                near.add(f);
            }
        }
        return near;
    }

    /**
     * Scores each nearby shadow by distance from the eye times (2 minus the cosine to the look
     * direction), and the lowest score wins. A shadow 4 blocks dead ahead scores 4 × 1 = 4, while
     * one 3 blocks straight behind scores 3 × 3 = 9, so direction counts more than nearness.
     */
    private boolean arise(ServerPlayer sp, SoulData data, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        Fallen pick = null;
        double best = Double.MAX_VALUE;
        Vec3 look = sp.m_20154_();
        for (Fallen f : fallenNear(sp, ability.getFloat("range", 10.0f))) {
            Vec3 to = f.pos.m_82546_(sp.m_146892_());
            double score = to.m_82553_() * (2.0 - look.m_82526_(to.m_82541_()));
            if (score < best) {
                best = score;
                pick = f;
            }
        }
        if (pick == null) {
            Spell.whisper(sp, "aspect.shadowslave.shadow_king.no_shadow");
            return false;
        }
        // A refusal ends the use before any effects play or any tries are counted.
        String refused = refusal(data, pick);
        if (refused != null) {
            Spell.whisper(sp, refused, pick.name);
            return false;
        }
        // Echo room is checked against a fixed six, not against maxEchoes.
        boolean echoRoom = data.getEchoes().size() < 6;
        ListTag storage = persisted(sp).m_128437_(STORAGE, 8);
        // Storage limits only ordinary mobs when the echoes are full; knights and world-boss
        // marshals have their own caps, enforced by keep.
        if (pick.knight == null && !pick.worldBoss && !echoRoom
                && storage.size() >= army().getInt("storage", 20)) {
            Spell.whisper(sp, "aspect.shadowslave.shadow_king.storage_full",
                    army().getInt("storage", 20));
            return false;
        }

        // Worked mob case at Sleeper rank against a 20-health source: 0.6 + 0 − 20/150 ≈ 0.47. A
        // great source with 100 health gives 0.6 − 0.67 − 0.25 < 0, which the clamp below raises
        // to 0.1. For a knight of equal rank the chance is 0.5, and with the king two ranks above
        // it is 0.7.
        float chance;
        if (pick.knight != null) {
            chance = ability.getFloat("player_chance", 0.5f)
                    + ability.getFloat("player_rank_bonus", 0.1f)
                    * (data.getRank().ordinal() - pick.rank.ordinal());
        } else {
            chance = ability.getFloat("base_chance", 0.6f)
                    + ability.getFloat("rank_bonus", 0.05f)
                    * (data.getRank().ordinal() - Rank.SLEEPER.ordinal())
                    - pick.maxHealth / ability.getFloat("health_penalty", 150.0f)
                    - (pick.boss ? ability.getFloat("boss_penalty", 0.3f)
                       : pick.great ? ability.getFloat("great_penalty", 0.25f) : 0.0f);
        }
        // The floor comes from tuning (0.1 by default), while the 0.9 ceiling is fixed.
        chance = Math.max(ability.getFloat("min_chance", 0.1f),
                Math.min(0.9f, chance));

        // The particles, sound and spoken word play before the roll, so they appear on both
        // success and failure.
        Vec3 at = pick.pos;
        level.m_8767_(DEEP, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 30, 0.4, 0.1, 0.4, 0.0);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_215750_,
                SoundSource.PLAYERS, 0.5f, 0.6f);
        Spell.say(sp, "aspect.shadowslave.shadow_king.arise_word");

        // Success needs a uniform random float below the chance; a float equal to or above it
        // fails.
        if (sp.m_217043_().m_188501_() >= chance) {
            // a failed try keeps the shadow until its attempts run out
            pick.tries++;
            int left = ability.getInt("attempts", 3) - pick.tries;
            if (left <= 0) {
                // The list exists here because pick was taken from it via fallenNear.
                FALLEN.get(sp.m_20148_()).remove(pick);
                level.m_8767_(ParticleTypes.f_123762_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_,
                        20, 0.3, 0.4, 0.3, 0.02);
                Spell.whisper(sp, "aspect.shadowslave.shadow_king.extract_lost", pick.name);
            } else {
                Spell.whisper(sp, "aspect.shadowslave.shadow_king.extract_failed", left);
            }
            return true;
        }

        // The shadow is removed before it is stored anywhere, so one shadow can never be arisen
        // twice.
        FALLEN.get(sp.m_20148_()).remove(pick);
        level.m_8767_(VIOLET, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 60, 0.4, 1.0, 0.4, 0.0);
        level.m_8767_(ParticleTypes.f_123746_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_,
                20, 0.3, 0.6, 0.3, 0.05);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12404_,
                SoundSource.PLAYERS, 1.5f, 0.6f);

        if (pick.knight != null) {
            // keep replaces any earlier knight with the same id and trims to the knights cap, five
            // by default.
            keep(sp, KNIGHTS, pick.knight, ability.getInt("knights", 5));
            Spell.say(sp, "aspect.shadowslave.shadow_king.knight_taken", pick.name);
            // The loser is told only if he is online at this moment.
            ServerPlayer loser = level.m_7654_().m_6846_()
                    .m_11259_(pick.knight.m_128342_("id"));
            if (loser != null) {
                Spell.whisper(loser,
                        "aspect.shadowslave.shadow_king.knight_lost", sp.m_5446_());
            }
        } else if (pick.worldBoss) {
            // world-boss shadows are kept apart as marshals
            CompoundTag marshal = new CompoundTag();
            marshal.m_128359_("type", pick.type.toString());
            // Marshal records carry no id, so keep never merges them; only the marshals cap, three
            // by default, trims them, oldest first.
            keep(sp, MARSHALS, marshal, ability.getInt("marshals", 3));
            Spell.say(sp, "aspect.shadowslave.shadow_king.marshal", pick.name);
        } else if (echoRoom) {
            // room among the echoes: the shadow becomes one
            EchoEntry entry = new EchoEntry(pick.type, false, 0L);
            // The form marks the echo as arisen by the king, which arisen() reads to draw its
            // aura.
            entry.form = Aspects.SHADOW_KING;
            SoulDataHelper.modify(sp, d -> d.getEchoes().add(entry));
            Spell.say(sp, "aspect.shadowslave.shadow_king.extracted", pick.name);
            Notices.echo(sp, pick.type);
            // summoned at once where it fell, if another echo may be out
            long out = data.getEchoes().stream().filter(e -> e.summoned).count();
            if (out < Echoes.maxActive(data)) {
                Echoes.summon(sp, data.getEchoes().indexOf(entry));
                // After the summon, the echo whose index matches the new entry is moved to the
                // spot where the shadow fell.
                for (Mob m : Echoes.findEchoes(sp)) {
                    if (Echoes.indexOf(m) == data.getEchoes().indexOf(entry)) {
                        m.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, m.m_146908_(), 0.0f);
                    }
                }
            }
        } else {
            // otherwise it waits in storage for the army
            storage.add(StringTag.m_129297_(pick.type.toString()));
            persisted(sp).m_128365_(STORAGE, storage);
            Spell.say(sp, "aspect.shadowslave.shadow_king.stored",
                    pick.name, storage.size(), army().getInt("storage", 20));
        }
        return true;
    }

    /** Why this shadow cannot be arisen, if there is a reason. */
    private static String refusal(SoulData data, Fallen f) {
        if (f.knight != null) {
            return f.rank.ordinal() > data.getRank().ordinal()
                    ? "aspect.shadowslave.shadow_king.knight_too_strong" : null;
        }
        if (f.boss && !data.getRank().atLeast(Rank.SUPREME)) {
            return "aspect.shadowslave.shadow_king.boss_too_strong";
        }
        if (f.great && !data.getRank().atLeast(Rank.TRANSCENDENT)) {
            return "aspect.shadowslave.shadow_king.too_strong";
        }
        return null;
    }

    /**
     * Remember a shadow oldest-out, unless it is the same one again — a knight
     * arisen twice is still one knight.
     */
    private static void keep(ServerPlayer sp, String key, CompoundTag entry, int cap) {
        // Type 10 reads the list as compounds. Matches are removed from the end backward so
        // removal does not shift indices still to be visited, then entries are trimmed from the
        // front down to max(1, cap): with a cap of 5 and five stored, a sixth from a new player
        // drops the oldest.
        CompoundTag tag = persisted(sp);
        ListTag list = tag.m_128437_(key, 10);
        if (entry.m_128403_("id")) {
            for (int i = list.size() - 1; i >= 0; i--) {
                CompoundTag old = list.m_128728_(i);
                if (old.m_128403_("id")
                        && old.m_128342_("id").equals(entry.m_128342_("id"))) {
                    list.remove(i);
                }
            }
        }
        list.add(entry);
        while (list.size() > Math.max(1, cap)) list.remove(0);
        tag.m_128365_(key, list);
    }

    /**
     * Sneaking gives an area slam around a point; otherwise the single looked-at target is lifted
     * and held.
     */
    private boolean authority(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        float range = ability.getFloat("range", 16.0f);

        // sneaking: crush every enemy around the looked-at spot to the ground
        if (sp.m_6144_()) {
            // With no looked-at target, the slam centre is a point along the look direction from
            // the eye, at most 8 blocks out even when range is larger.
            LivingEntity look = Targeting.lookTarget(sp, range);
            Vec3 at = look != null ? look.m_20182_()
                    : sp.m_146892_().m_82549_(sp.m_20154_()
                            .m_82490_(Math.min(range, 8.0f)));
            java.util.List<LivingEntity> hit =
                    Ascended.enemies(sp, at, ability.getFloat("crush_radius", 5.0f));
            for (LivingEntity e : hit) {
                // Horizontal motion is cut to a fifth and vertical motion set to −2, driving each
                // enemy into the ground; the flag on the next line marks the new motion for
                // sending to clients.
                e.m_20334_(e.m_20184_().f_82479_ * 0.2, -2.0,
                        e.m_20184_().f_82481_ * 0.2);
                e.f_19864_ = true;
                Ascended.hit(sp, e, ability.getFloat("crush_damage", 8.0f));
                // The effect runs 60 ticks at amplifier 2 and names the king as its source.
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 2), sp);
            }
            Ascended.ring(level, at.m_82520_(0, 0.2, 0), ability.getFloat("crush_radius", 5.0f), VIOLET, 48);
            level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_,
                    2, 0.5, 0.1, 0.5, 0.0);
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 0.8f, 0.6f);
            return true;
        }

        // Ruler's Authority: lift the looked-at enemy and hold it
        LivingEntity target = Targeting.lookTarget(sp, range);
        if (target == null) {
            Spell.whisper(sp, "aspect.shadowslave.shadow_king.no_target");
            return false;
        }
        // mighty targets cannot be held; they are struck and pushed instead
        if (Hellbreaker.mighty(target)) {
            // Damage comes from mighty_damage, and the push has strength 0.6 away from the king's
            // position.
            Ascended.hit(sp, target, ability.getFloat("mighty_damage", 10.0f));
            Ascended.push(target, sp.m_20182_(), 0.6);
            level.m_8767_(VIOLET, target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0f,
                    target.m_20189_(), 30, 0.4, 0.5, 0.4, 0.0);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_12314_,
                    SoundSource.PLAYERS, 1.2f, 0.6f);
            return true;
        }

        // Any earlier hold is released without a throw, so a king holds at most one target.
        endHold(sp, false);
        HOLDS.put(sp.m_20148_(), new Hold(target.m_20148_(), ability.getInt("hold_ticks", 40)));
        // Gravity is switched off and the held tag added; a mob also has its current attack target
        // cleared.
        target.m_20242_(true);
        target.m_20049_(HELD_TAG);
        if (target instanceof Mob m) m.m_6710_(null);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12049_,
                SoundSource.PLAYERS, 1.0f, 0.7f);
        return true;
    }

    /**
     * Each tick the target is pulled toward a point hold_distance ahead of the king's eye, lowered
     * by half the target's height so its middle sits there. The velocity is set to 40% of the gap,
     * so a target 10 blocks off moves 4 blocks that tick. Fall distance is zeroed so the later
     * drop does not hurt.
     */
    private static void tickHold(ServerPlayer sp) {
        Hold h = HOLDS.get(sp.m_20148_());
        if (h == null) return;
        Entity e = sp.m_284548_().m_8791_(h.target);
        // The hold ends without a throw if the target is gone from the king's level, dead, or more
        // than 24 blocks away.
        if (!(e instanceof LivingEntity target) || !target.m_6084_()
                || target.m_20270_(sp) > 24.0f) {
            endHold(sp, false);
            return;
        }
        AspectTuning.Ability a = AspectTuningLoader.get(Aspects.SHADOW_KING).secondary();
        Vec3 spot = sp.m_146892_()
                .m_82549_(sp.m_20154_().m_82490_(a.getFloat("hold_distance", 4.0f)))
                .m_82492_(0, target.m_20206_() / 2.0f, 0);
        Vec3 pull = spot.m_82546_(target.m_20182_()).m_82490_(0.4);
        target.m_20256_(pull);
        target.f_19864_ = true;
        target.f_19789_ = 0.0f;
        // Particles appear every third tick of the king's tick count, not on every tick.
        if (sp.f_19797_ % 3 == 0) {
            sp.m_284548_().m_8767_(VIOLET, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() / 2.0f, target.m_20189_(),
                    4, 0.3, 0.4, 0.3, 0.0);
        }
        // The count drops before it is tested, so a hold of 40 throws on its 40th tick.
        if (--h.ticks <= 0) endHold(sp, true);
    }

    /**
     * The hold is removed from the map before anything else, so a second call finds nothing.
     * Gravity and the tag are restored whenever the target can still be found, and only a live
     * target is thrown.
     */
    private static void endHold(ServerPlayer sp, boolean hurl) {
        Hold h = HOLDS.remove(sp.m_20148_());
        if (h == null) return;
        Entity e = sp.m_284548_().m_8791_(h.target);
        if (!(e instanceof LivingEntity target)) return;
        target.m_20242_(false);
        target.m_20137_(HELD_TAG);
        if (hurl && target.m_6084_()) {
            AspectTuning.Ability a = AspectTuningLoader.get(Aspects.SHADOW_KING).secondary();
            Vec3 fling = sp.m_20154_().m_82490_(a.getFloat("throw", 2.0f));
            // The throw follows the king's look scaled by the throw tuning, with vertical speed
            // raised to at least 0.2 so a level or downward look still lifts the target.
            target.m_20334_(fling.f_82479_, Math.max(0.2, fling.f_82480_), fling.f_82481_);
            target.f_19864_ = true;
            Ascended.hit(sp, target, a.getFloat("damage", 6.0f));
            sp.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_12316_,
                    SoundSource.PLAYERS, 1.2f, 0.5f);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        // Runs on both sides; the gravity reset and tag removal happen for any entity that still
        // carries the tag.
        if (e.m_19880_().contains(HELD_TAG)) {
            // a hold does not survive the mob leaving and returning
            e.m_20242_(false);
            e.m_20137_(HELD_TAG);
        }
        // expired soldiers and centipedes do not come back on a chunk reload
        if ((e.m_19880_().contains(CENTIPEDE_TAG) || e.m_19880_().contains(SOLDIER_TAG))
                && !event.getLevel().m_5776_()
                && event.getLevel().m_46467_() > e.getPersistentData().m_128454_(UNTIL_KEY)) {
            event.setCanceled(true);
        }
    }

    // ------------------------------------------------------------------
    // Shadow's Exchange — swap places with the shadow he looks toward
    // ------------------------------------------------------------------

    private static java.util.List<Mob> shadows(ServerPlayer sp) {
        // Echoes come first, then soldiers and knights still alive in the king's level.
        java.util.List<Mob> all = Echoes.findEchoes(sp);
        all.addAll(soldiers(sp));
        return all;
    }

    /**
     * Picks the shadow whose direction best matches the look (highest cosine), ignoring distance
     * among those between 2 and range blocks away. The start value of −2 is below any cosine, so
     * any shadow in range can be picked. Only the king is teleported to the shadow's position; the
     * shadow stays put.
     */
    private boolean exchange(ServerPlayer sp, AspectTuning.Ability ability) {
        float range = ability.getFloat("range", 96.0f);
        Mob pick = null;
        double best = -2.0;
        Vec3 look = sp.m_20154_();
        for (Mob m : shadows(sp)) {
            Vec3 to = m.m_20182_().m_82546_(sp.m_20182_());
            if (to.m_82556_() > range * range || to.m_82556_() < 4.0) continue;
            double dot = look.m_82526_(to.m_82541_());
            if (dot > best) {
                best = dot;
                pick = m;
            }
        }
        if (pick == null) {
            Spell.whisper(sp, "aspect.shadowslave.shadow_king.no_exchange");
            return false;
        }
        ServerLevel level = sp.m_284548_();
        level.m_8767_(DEEP, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 40, 0.3, 0.8, 0.3, 0.0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 0.8f, 0.5f);
        sp.m_6021_(pick.m_20185_(), pick.m_20186_(), pick.m_20189_());
        // Fall distance is cleared so landing after the jump does not hurt.
        sp.f_19789_ = 0.0f;
        level.m_8767_(VIOLET, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 40, 0.3, 0.8, 0.3, 0.0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 0.8f, 0.7f);
        return true;
    }

    // ------------------------------------------------------------------
    // Shadow Domain — a circle around where he stood
    // ------------------------------------------------------------------

    private boolean domain(ServerPlayer sp, AspectTuning.Ability ability) {
        // Both the buff and the centre are needed for inDomain to pass; the centre stays where the
        // king stood for the whole 600-tick default.
        Buffs.start(sp, DOMAIN, ability.getInt("duration", 600));
        DOMAINS.put(sp.m_20148_(), sp.m_20182_());
        ServerLevel level = sp.m_284548_();
        Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.2, 0),
                ability.getFloat("radius", 14.0f), VIOLET, 96);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215772_,
                SoundSource.PLAYERS, 1.2f, 0.6f);
        Spell.say(sp, "aspect.shadowslave.shadow_king.domain");
        return true;
    }

    /**
     * Reads the radius from the fourth ability's tuning each call, so the test matches the ring
     * drawn by domain and tick.
     */
    private static boolean inDomain(ServerPlayer sp, Vec3 at) {
        Vec3 c = DOMAINS.get(sp.m_20148_());
        if (c == null || !Buffs.active(sp, DOMAIN)) return false;
        float r = AspectTuningLoader.get(Aspects.SHADOW_KING).fourth().getFloat("radius", 14.0f);
        return c.m_82557_(at) <= r * r;
    }

    // ------------------------------------------------------------------
    // Shadow Army — every shadow he owns, called at once
    // ------------------------------------------------------------------

    private static void empower(Mob m) {
        // Three effects of 40 ticks each without ambient flag; tick reapplies them every 20 ticks,
        // so they last while the shadow stays in range and fade about two seconds after it leaves.
        m.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 40, 1, false, true));
        m.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 0, false, true));
        m.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, 0, false, true));
    }

    /** Tuning of the fifth ability, Shadow Army. */
    private static AspectTuning.Ability army() {
        return AspectTuningLoader.get(Aspects.SHADOW_KING).fifth();
    }

    /**
     * Steps run in order: free echoes are summoned, nearby fallen shadows rise, marshals and
     * knights appear, the nearby fallen are cleared, stored shadows rise, every shadow is healed
     * and buffed, then the rings, sounds and title with the total risen are shown.
     */
    private boolean army(ServerPlayer sp, SoulData data, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        int ticks = ability.getInt("duration", 600);
        long now = level.m_46467_();

        // echoes that are neither out nor reforming are summoned
        int risen = 0;
        for (int i = 0; i < data.getEchoes().size(); i++) {
            EchoEntry e = data.getEchoes().get(i);
            // Echoes already out, or with a reform time still in the future, are left alone.
            if (e.summoned || e.reformAt > now) continue;
            Echoes.summon(sp, i, true);
            // An echo is counted only if the summon actually marked it as out.
            if (e.summoned) risen++;
        }
        // fallen shadows near him rise as temporary soldiers or knights
        for (Fallen f : fallenNear(sp, ability.getFloat("radius", 16.0f))) {
            // Refused shadows do not rise here but are still cleared by the removeIf below.
            if (refusal(data, f) != null) continue;
            if (f.knight != null ? knight(sp, f.knight, f.pos, ticks) != null
                    : soldier(sp, f.type, f.pos, ticks) != null) risen++;
        }
        CompoundTag tag = persisted(sp);
        // the marshals rise behind him
        ListTag marshals = tag.m_128437_(MARSHALS, 10);
        for (int i = 0; i < marshals.size(); i++) {
            ResourceLocation type = ResourceLocation.m_135820_(marshals.m_128728_(i).m_128461_("type"));
            // Marshals stand 4 blocks behind the king along his horizontal look, spread along
            // world x at −3, 0, +3 for indexes 0, 1, 2.
            Vec3 at = sp.m_20182_().m_82549_(sp.m_20154_().m_82542_(1, 0, 1).m_82541_()
                    .m_82490_(-4)).m_82520_(i * 3 - 3, 0, 0);
            if (type != null && soldier(sp, type, at, ticks) != null) risen++;
        }
        // the knights fall in around him
        ListTag knights = tag.m_128437_(KNIGHTS, 10);
        for (int i = 0; i < knights.size(); i++) {
            // Knights sit on a radius-2 circle starting at 45 degrees and evenly spaced: four
            // knights land at 45, 135, 225 and 315 degrees.
            double ang = 0.7853981633974483 + i * java.lang.Math.PI * 2.0 / knights.size();
            Vec3 at = sp.m_20182_().m_82520_(java.lang.Math.cos(ang) * 2, 0, java.lang.Math.sin(ang) * 2);
            if (knight(sp, knights.m_128728_(i), at, ticks) != null) risen++;
        }

        java.util.List<Fallen> left = FALLEN.get(sp.m_20148_());
        if (left != null) {
            // Clears every shadow within a fixed 16 blocks (256 squared) in the king's dimension,
            // whatever the radius tuning says, so they cannot be arisen again after rising here.
            left.removeIf(f -> f.dimension == sp.m_9236_().m_46472_()
                    && f.pos.m_82557_(sp.m_20182_()) <= 256.0);
        }
        // the stored shadows rise too, up to the army's size
        ListTag storage = tag.m_128437_(STORAGE, 8);
        // Only the first soldiers entries rise, eight by default; entries are not removed from
        // storage, so the same ones rise on every cast.
        int marching = Math.min(storage.size(), ability.getInt("soldiers", 8));
        for (int i = 0; i < marching; i++) {
            ResourceLocation type = ResourceLocation.m_135820_(storage.m_128778_(i));
            double ang = i * java.lang.Math.PI * 2.0 / java.lang.Math.max(1, marching);
            Vec3 at = sp.m_20182_().m_82520_(java.lang.Math.cos(ang) * 3, 0, java.lang.Math.sin(ang) * 3);
            if (type != null && soldier(sp, type, at, ticks) != null) risen++;
        }

        // every shadow is healed and strengthened for the duration
        for (Mob m : shadows(sp)) {
            m.m_21153_(m.m_21233_());
            m.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ticks, 0, false, true));
        }

        // Five rings at radii 3, 6, 9, 12 and 15, with 32 up to 80 particles.
        for (int r = 3; r <= 15; r += 3) {
            Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.2, 0), r, DEEP, 20 + r * 4);
        }
        level.m_8767_(VIOLET, sp.m_20185_(), sp.m_20186_() + 2.0, sp.m_20189_(), 80, 3.0, 1.0, 3.0, 0.0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215781_,
                SoundSource.PLAYERS, 1.5f, 0.8f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12404_,
                SoundSource.PLAYERS, 2.0f, 0.5f);
        // Title timing in ticks: 5 fade-in, 40 shown, 15 fade-out.
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 40, 15));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("aspect.shadowslave.shadow_king.army_title")
                        .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237110_("aspect.shadowslave.shadow_king.army_sub", risen)
                        .m_130940_(ChatFormatting.GRAY)));
        return true;
    }

    /**
     * Returns null, discarding any created entity, when the id is unknown or the entity is not a
     * pathfinding mob. If the chosen spot is blocked for the mob, it is placed at the king's feet
     * instead.
     */
    private static Mob soldier(ServerPlayer sp, ResourceLocation id, Vec3 at, int ticks) {
        ServerLevel level = sp.m_284548_();
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        Entity created = type == null ? null : type.m_20615_(level);
        if (!(created instanceof PathfinderMob m)) {
            if (created != null) created.m_146870_();
            return null;
        }
        m.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, sp.m_146908_(), 0.0f);
        if (!level.m_45786_(m)) {
            m.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), 0.0f);
        }
        m.m_6593_(Component.m_237110_("aspect.shadowslave.shadow_king.soldier",
                type.m_20676_()).m_130940_(ChatFormatting.DARK_PURPLE));
        // skeletons are given a bow and re-pick their attack goal
        if (m instanceof net.minecraft.world.entity.monster.AbstractSkeleton sk) {
            sk.m_8061_(EquipmentSlot.MAINHAND,
                    new ItemStack(net.minecraft.world.item.Items.f_42411_));
            sk.m_32164_();
        }
        // a soldier's gear never drops
        for (EquipmentSlot s : EquipmentSlot.values()) {
            // Drop chance zero on every slot, including slots later filled by the game.
            m.m_21409_(s, 0.0f);
        }
        // The effect lasts the soldier's whole lifetime, with particles off.
        m.m_7292_(new MobEffectInstance(MobEffects.f_19607_, ticks, 0, false, false));
        Allies.summon(m, sp, ticks);
        m.m_20049_(SOLDIER_TAG);
        // The expiry stored here is what onJoin checks when the soldier's chunk reloads.
        m.getPersistentData().m_128356_(UNTIL_KEY, level.m_46467_() + ticks);
        level.m_7967_(m);
        // Recorded so soldiers() can find it for exchange, empowerment, targeting and logout.
        SOLDIERS.computeIfAbsent(sp.m_20148_(), k -> new java.util.ArrayList<>()).add(m.m_20148_());
        level.m_8767_(VIOLET, m.m_20185_(), m.m_20186_() + 0.5, m.m_20189_(), 24, 0.3, 0.6, 0.3, 0.0);
        return m;
    }

    /**
     * An arisen knight: a zombie wearing the defeated player's head and the
     * gear recorded at the duel, with the player's name.
     */
    private static Mob knight(ServerPlayer sp, CompoundTag k, Vec3 at, int ticks) {
        // Always a zombie, whatever the defeated player was; creation failure yields null and the
        // knight is not counted.
        ServerLevel level = sp.m_284548_();
        net.minecraft.world.entity.monster.Zombie z = net.minecraft.world.entity.EntityType.f_20501_.m_20615_(level);
        if (z == null) return null;
        z.m_6863_(false);
        z.m_21553_(false);
        z.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, sp.m_146908_(), 0.0f);
        if (!level.m_45786_(z)) z.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), 0.0f);
        String name = k.m_128461_("name");
        ItemStack head = new ItemStack(net.minecraft.world.item.Items.f_42680_);
        // The head is keyed by the stored player name string, not by UUID.
        head.m_41784_().m_128359_("SkullOwner", name);
        z.m_8061_(EquipmentSlot.HEAD, head);
        CompoundTag gear = k.m_128469_("gear");
        for (EquipmentSlot s : new EquipmentSlot[] {
                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND }) {
            if (gear.m_128441_(s.m_20751_())) {
                // Each recorded slot is rebuilt from its saved compound; slots absent from the
                // record stay as the zombie spawned.
                z.m_8061_(s, ItemStack.m_41712_(gear.m_128469_(s.m_20751_())));
            }
        }
        // A knight that would be empty-handed gets a default weapon.
        if (z.m_21205_().m_41619_()) {
            z.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(net.minecraft.world.item.Items.f_42383_));
        }
        // a knight's gear never drops
        for (EquipmentSlot s : EquipmentSlot.values()) {
            z.m_21409_(s, 0.0f);
        }
        // Max health is at least 40: a 20-health loser gives 40 and a 60-health loser gives 60.
        // Attack is fixed at 5, and health is refilled to the new maximum.
        Ascended.setBase(z, Attributes.f_22276_,
                java.lang.Math.max(40.0f, k.m_128457_("health")));
        Ascended.setBase(z, Attributes.f_22281_, 5.0);
        z.m_21153_(z.m_21233_());
        z.m_6593_(Component.m_237110_("aspect.shadowslave.shadow_king.knight", name)
                .m_130940_(ChatFormatting.DARK_PURPLE));
        z.m_7292_(new MobEffectInstance(MobEffects.f_19607_, ticks, 0, false, false));
        Allies.summon(z, sp, ticks);
        z.m_20049_(SOLDIER_TAG);
        z.getPersistentData().m_128356_(UNTIL_KEY, level.m_46467_() + ticks);
        level.m_7967_(z);
        // The lambda parameter is k2 because k already names the knight record.
        SOLDIERS.computeIfAbsent(sp.m_20148_(), k2 -> new java.util.ArrayList<>()).add(z.m_20148_());
        level.m_8767_(VIOLET, z.m_20185_(), z.m_20186_() + 1.0, z.m_20189_(), 30, 0.3, 0.8, 0.3, 0.0);
        return z;
    }

    /**
     * Looks each UUID up only in the king's current level, so ones dead, unloaded or in another
     * dimension are dropped from the list for good.
     */
    private static java.util.List<Mob> soldiers(ServerPlayer sp) {
        java.util.List<Mob> out = new java.util.ArrayList<>();
        java.util.List<UUID> ids = SOLDIERS.get(sp.m_20148_());
        if (ids == null) return out;
        java.util.Iterator<UUID> it = ids.iterator();
        while (it.hasNext()) {
            Entity e = sp.m_284548_().m_8791_(it.next());
            if (e instanceof Mob m && m.m_6084_()) {
                out.add(m);
            } else {
                it.remove();
            }
        }
        return out;
    }

    /**
     * Soldiers attack what the king last hit, or what last hit him, or else the
     * nearest hostile; idle ones follow him.
     */
    private static void driveSoldiers(ServerPlayer sp) {
        // Runs every 10 ticks from tick, for soldiers and knights only, not echoes.
        for (Mob m : soldiers(sp)) {
            LivingEntity t = m.m_5448_();
            // drop dead, friendly or far-off targets
            if (t != null && (!t.m_6084_() || Allies.isFriendly(sp.m_20148_(), t)
                    || t.m_20270_(sp) > 20.0f)) {
                m.m_6710_(null);
                t = null;
            }
            if (t == null) {
                // Takes what the king last hit if alive, not a player, not friendly and within 16
                // blocks; otherwise what last hit him, which has no distance limit but must
                // likewise be alive, not a player and not friendly.
                LivingEntity next = sp.m_21214_();
                if (next == null || !next.m_6084_() || next instanceof Player
                        || Allies.isFriendly(sp.m_20148_(), next) || next.m_20270_(sp) > 16.0f) {
                    next = sp.m_21188_();
                    if (next != null && (!next.m_6084_() || next instanceof Player
                            || Allies.isFriendly(sp.m_20148_(), next))) {
                        next = null;
                    }
                }
                if (next == null) {
                    // the nearest hostile within 12 blocks
                    double best = 12.0 * 12.0;
                    for (Mob h : sp.m_284548_().m_6443_(
                            Mob.class, sp.m_20191_().m_82400_(12.0),
                            candidate -> candidate.m_6084_()
                                    && Allies.isHostile(candidate)
                                    && !Allies.isFriendly(sp.m_20148_(), candidate))) {
                        double d = h.m_20280_(sp);
                        if (d < best) { best = d; next = h; }
                    }
                }
                if (next != null) m.m_6710_(next);
            }
            // Checked again after targeting, so only soldiers still without a target move: beyond
            // 24 blocks they teleport to the king, between 6 and 24 they path to him at speed 1.2,
            // and closer than 6 they stay put.
            if (m.m_5448_() == null) {
                // idle soldiers walk after him, or are teleported back when far
                double d = m.m_20280_(sp);
                if (d > 24.0 * 24.0) {
                    m.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), m.m_146908_(), 0.0f);
                } else if (d > 6.0 * 6.0) {
                    m.m_21573_().m_5624_(sp, 1.2);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Passives
    // ------------------------------------------------------------------

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // The hold updates every tick, shadow markers and soldier targeting every 10 ticks, and
        // domain work every 20.
        tickHold(sp);
        ServerLevel level = sp.m_284548_();
        if (sp.f_19797_ % 10 == 0) {
            // fallen shadows within 48 blocks are marked where they fell
            for (Fallen f : fallenNear(sp, 48.0)) {
                level.m_8767_(VIOLET, f.pos.f_82479_, f.pos.f_82480_ + 0.3, f.pos.f_82481_,
                        3, 0.25, 0.3, 0.25, 0.0);
                level.m_8767_(ParticleTypes.f_123746_, f.pos.f_82479_, f.pos.f_82480_ + 0.2,
                        f.pos.f_82481_, 1, 0.2, 0.1, 0.2, 0.01);
            }
            driveSoldiers(sp);
        }
        if (sp.f_19797_ % 20 != 0) return;
        boolean domain = Buffs.active(sp, DOMAIN);
        // Transformation widens empowerment to any shadow within 16 blocks (256 squared), domain
        // or not.
        boolean king = Transformations.active(sp);
        // shadows inside his domain, or within 16 blocks while he is
        // transformed, are empowered
        for (Mob m : shadows(sp)) {
            if ((domain && inDomain(sp, m.m_20182_()))
                    || (king && m.m_20280_(sp) <= 256.0)) {
                empower(m);
            }
            // Soldiers, knights and echoes with the king's form get a small violet aura each
            // second.
            if (arisen(sp, data, m)) {
                level.m_8767_(VIOLET, m.m_20185_(), m.m_20186_() + m.m_20206_() * 0.6,
                        m.m_20189_(), 2, 0.2, 0.3, 0.2, 0.0);
            }
        }
        if (domain) {
            Vec3 c = DOMAINS.get(sp.m_20148_());
            float r = tuning.fourth().getFloat("radius", 14.0f);
            if (c != null) {
                Ascended.ring(level, c.m_82520_(0, 0.15, 0), r, VIOLET, 40);
                // Enemies inside the domain get two 40-tick effects with the king as source;
                // refreshing them every second keeps them on.
                for (LivingEntity e : Ascended.enemies(sp, c, r)) {
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 0), sp);
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 40, 0), sp);
                }
            }
        } else {
            // Dropping the centre when the buff ends makes inDomain fail even if the buff is
            // started later by other code.
            DOMAINS.remove(sp.m_20148_());
        }
    }

    /**
     * Tagged soldiers and knights always count; an echo counts only if its index is within the
     * echo list and that entry's form is the king's.
     */
    private static boolean arisen(ServerPlayer sp, SoulData data, Mob m) {
        if (m.m_19880_().contains(SOLDIER_TAG)) return true;
        int i = Echoes.indexOf(m);
        return i >= 0 && i < data.getEchoes().size()
                && Aspects.SHADOW_KING.equals(data.getEchoes().get(i).form);
    }

    /**
     * Level 10 with the default 0.01 per level gives +0.10, and standing in his own domain adds
     * 0.15, so damage is multiplied by 1.25. The domain test uses the king's own position, not the
     * target's.
     */
    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target,
                              DamageSource source, float amount, AspectTuning tuning) {
        // each king level adds damage
        float bonus = persisted(sp).m_128451_(LEVEL)
                * tuning.flaw().getFloat("damage_per_level", 0.01f);
        // striking inside his own domain
        if (inDomain(sp, sp.m_20182_())) bonus += tuning.fourth().getFloat("bonus", 0.15f);
        return amount * (1.0f + bonus);
    }

    // ------------------------------------------------------------------
    // Kamish's Wrath: bonus melee damage while it is held
    // ------------------------------------------------------------------

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount,
                            AspectTuning tuning) {
        // No bonus and no particles unless the memory is held at the moment of the hit.
        if (!Memories.isHeld(sp, KAMISH)) return amount;
        sp.m_284548_().m_8767_(VIOLET, target.m_20185_(),
                target.m_20186_() + target.m_20206_() / 2.0f, target.m_20189_(),
                6, 0.2, 0.3, 0.2, 0.0);
        return amount * (1.0f + tuning.primary().getFloat("kamish_bonus", 0.15f));
    }

    // ------------------------------------------------------------------
    // Penalty: slower essence regeneration while it lasts
    // ------------------------------------------------------------------

    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Halves essence regeneration by default while the penalty buff runs, and leaves it
        // unchanged otherwise.
        return Buffs.active(sp, PENALTY)
                ? tuning.flaw().getFloat("penalty_regen", 0.5f) : 1.0f;
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        // Clears only runtime state; level, xp, storage, knights, marshals and quest progress stay
        // in persisted data.
        endHold(sp, false);
        for (Mob m : soldiers(sp)) {
            m.m_146870_(); // soldiers do not outlive the logout
        }
        SOLDIERS.remove(sp.m_20148_());
        FALLEN.remove(sp.m_20148_());
        DOMAINS.remove(sp.m_20148_());
        LAST_POS.remove(sp.m_20148_());
        Buffs.end(sp, DOMAIN);
        Buffs.end(sp, PENALTY);
    }

    // ------------------------------------------------------------------
    // Levels
    // ------------------------------------------------------------------

    private static AspectTuning.Params flaw() {
        return AspectTuningLoader.get(Aspects.SHADOW_KING).flaw();
    }

    /**
     * Going from level n to n+1 costs per × (n+1). With 60 per level, 200 xp from level 0 gives
     * 200 − 60 = 140, then 140 − 120 = 20, ending at level 2 with 20 banked. At the cap the banked
     * xp is zeroed, and later calls return at once.
     */
    private static void gainXp(ServerPlayer sp, float xp) {
        CompoundTag tag = persisted(sp);
        int level = tag.m_128451_(LEVEL);
        int cap = flaw().getInt("level_cap", 25);
        if (level >= cap) return;
        float have = tag.m_128457_(XP) + xp;
        int per = flaw().getInt("xp_per_level", 60);
        boolean up = false;
        while (level < cap && have >= per * (level + 1)) {
            have -= per * (level + 1);
            level++;
            up = true;
        }
        tag.m_128405_(LEVEL, level);
        tag.m_128350_(XP, level >= cap ? 0.0f : have);
        // The health bonus and the fanfare happen only when at least one level was gained.
        if (!up) return;
        applyLevel(sp, level);
        // level-up presentation
        sp.m_284548_().m_8767_(SYSTEM_BLUE, sp.m_20185_(), sp.m_20186_() + 1.0,
                sp.m_20189_(), 40, 0.4, 1.0, 0.4, 0.0);
        sp.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0f, 1.4f);
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(3, 30, 10));
        // An empty title is sent so the subtitle carrying the level number has a title to appear
        // under.
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_("")));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237110_("aspect.shadowslave.shadow_king.level_up", level)
                        .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD)));
    }

    /**
     * Bonus health is level × health_per_level, e.g. level 25 at 0.4 gives 10. An equal existing
     * modifier means no change; otherwise the old one is removed, a new one added only when
     * positive, and current health clamped to the new maximum.
     */
    private static void applyLevel(ServerPlayer sp, int level) {
        AttributeInstance health = sp.m_21051_(Attributes.f_22276_);
        if (health == null) return;
        double amount = level * flaw().getFloat("health_per_level", 0.4f);
        AttributeModifier have = health.m_22111_(HEALTH_ID);
        if (have != null && have.m_22218_() == amount) return; // nothing changed
        health.m_22120_(HEALTH_ID);
        if (amount > 0) {
            health.m_22118_(new AttributeModifier(
                    HEALTH_ID, "The System", amount, AttributeModifier.Operation.ADDITION));
        }
        if (sp.m_21223_() > sp.m_21233_()) sp.m_21153_(sp.m_21233_());
    }

    /** Removes the level health bonus from players who are no longer the Shadow King. */
    @SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        // Server players only, at the end of the tick and once every 100 ticks of their tick
        // count.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer sp) || sp.f_19797_ % 100 != 0) return;
        AttributeInstance health = sp.m_21051_(Attributes.f_22276_);
        // Kings keep the modifier; anyone else who still has it loses it and has health clamped.
        if (health == null || health.m_22111_(HEALTH_ID) == null || is(sp)) return;
        health.m_22120_(HEALTH_ID);
        if (sp.m_21223_() > sp.m_21233_()) sp.m_21153_(sp.m_21233_());
    }

    // ------------------------------------------------------------------
    // Daily quest: a missed day brings the penalty
    // ------------------------------------------------------------------

    /** Whole overworld days. */
    private static long today(ServerPlayer sp) {
        // Uses the overworld's day time so every dimension shares one quest day; 24000 ticks make
        // one day.
        return sp.m_20194_().m_129783_().m_46468_() / 24000L;
    }

    /**
     * Each call counts one unit online, adds on-foot movement since the last call, and on a day
     * change judges the old day before resetting counters and announcing the new quest.
     */
    private static void dailyQuest(ServerPlayer sp, CompoundTag tag) {
        AspectTuning.Params f = flaw();
        long day = today(sp);
        if (!tag.m_128441_(Q_DAY) || tag.m_128454_(Q_DAY) != day) {
            // a new day — judge the one that just ended
            boolean judged = tag.m_128441_(Q_DAY) && tag.m_128454_(Q_DAY) < day;
            // The penalty applies only if the day was not finished and the player was counted
            // online at least min_online times, 300 by default, which is five minutes at one call
            // a second.
            if (judged && !tag.m_128471_(Q_DONE)
                    && tag.m_128451_(Q_ONLINE) >= f.getInt("min_online", 300)) {
                penalty(sp);
            }
            tag.m_128356_(Q_DAY, day);
            tag.m_128405_(Q_KILLS, 0);
            tag.m_128350_(Q_DIST, 0.0f);
            tag.m_128405_(Q_ONLINE, 0);
            tag.m_128379_(Q_DONE, false);
            // the new day's quest
            sp.m_213846_(Component.m_237110_("aspect.shadowslave.shadow_king.quest",
                    f.getInt("kills", 20), f.getInt("distance", 1500))
                    .m_130940_(ChatFormatting.AQUA));
        }
        tag.m_128405_(Q_ONLINE, tag.m_128451_(Q_ONLINE) + 1);
        // distance counts only on foot: not riding, flying or gliding, and no
        // jumps of more than 12 blocks between checks
        Vec3 now = sp.m_20182_();
        // The position is stored on every call, even when the quest is done or the move is
        // discarded, so the next measurement starts from here.
        Vec3 last = LAST_POS.put(sp.m_20148_(), now);
        if (tag.m_128471_(Q_DONE) || last == null) return;
        // Only the horizontal distance counts, so climbing or falling adds nothing.
        double moved = java.lang.Math.sqrt(now.m_82546_(last).m_165925_());
        // A move of more than 12 blocks between calls is dropped whole, as is any move while
        // riding, flying or gliding.
        if (moved > 12.0 || sp.m_20159_() || sp.m_150110_().f_35935_ || sp.m_21255_()) return;
        float before = tag.m_128457_(Q_DIST);
        float after = before + (float) moved;
        tag.m_128350_(Q_DIST, after);
        // Progress is shown each time the total crosses a multiple of 250, e.g. 240 to 255 shows
        // it and 255 to 260 does not.
        if ((int) (after / 250.0f) > (int) (before / 250.0f)) progress(sp, tag);
        checkDone(sp, tag);
    }

    private static void questKill(ServerPlayer sp) {
        CompoundTag tag = persisted(sp);
        // Kills before dailyQuest has first set the day, or after the quest is done, are not
        // counted.
        if (!tag.m_128441_(Q_DAY) || tag.m_128471_(Q_DONE)) return;
        tag.m_128405_(Q_KILLS, tag.m_128451_(Q_KILLS) + 1);
        progress(sp, tag);
        checkDone(sp, tag);
    }

    private static void progress(ServerPlayer sp, CompoundTag tag) {
        AspectTuning.Params f = flaw();
        // Shown on the action bar, with each value capped at its target so overshoot reads as
        // complete.
        sp.m_5661_(Component.m_237110_("aspect.shadowslave.shadow_king.quest_progress",
                Math.min(tag.m_128451_(Q_KILLS), f.getInt("kills", 20)), f.getInt("kills", 20),
                Math.min((int) tag.m_128457_(Q_DIST), f.getInt("distance", 1500)),
                f.getInt("distance", 1500)).m_130940_(ChatFormatting.AQUA), true);
    }

    /**
     * Completing the quest heals, cleanses a few harmful effects, feeds and
     * pays quest xp.
     */
    private static void checkDone(ServerPlayer sp, CompoundTag tag) {
        AspectTuning.Params f = flaw();
        // Both the kill and distance targets must be met, and the done flag makes the reward pay
        // out at most once per day.
        if (tag.m_128471_(Q_DONE)
                || tag.m_128451_(Q_KILLS) < f.getInt("kills", 20)
                || tag.m_128457_(Q_DIST) < f.getInt("distance", 1500)) return;
        tag.m_128379_(Q_DONE, true);
        sp.m_21153_(sp.m_21233_());
        sp.m_21195_(MobEffects.f_19614_);
        sp.m_21195_(MobEffects.f_19615_);
        sp.m_21195_(MobEffects.f_19613_);
        sp.m_21195_(MobEffects.f_19597_);
        // Adds 20 food and saturation modifier 1.0.
        sp.m_36324_().m_38707_(20, 1.0f);
        sp.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0f, 1.0f);
        Spell.say(sp, "aspect.shadowslave.shadow_king.quest_done");
        // Quest xp goes through gainXp, so it can raise the level and refresh the health bonus.
        gainXp(sp, f.getFloat("quest_xp", 300.0f));
    }

    /**
     * A missed daily quest: slower essence regeneration, debuffs, a title, and
     * hostile centipedes around the player outside creative, spectator and
     * peaceful.
     */
    private static void penalty(ServerPlayer sp) {
        // The penalty buff and three effects share the penalty_ticks duration, except the last
        // effect, which gets half.
        AspectTuning.Params f = flaw();
        int ticks = f.getInt("penalty_ticks", 1200);
        Buffs.start(sp, PENALTY, ticks);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 0));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19599_, ticks, 1));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19612_, ticks / 2, 0));

        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("aspect.shadowslave.shadow_king.penalty_title")
                        .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD)));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_("aspect.shadowslave.shadow_king.penalty_sub")
                        .m_130940_(ChatFormatting.GRAY)));
        sp.m_6330_(SoundEvents.f_215762_, SoundSource.PLAYERS, 1.0f, 0.8f);
        Spell.say(sp, "flaw.shadowslave.shadow_king");

        ServerLevel level = sp.m_284548_();
        // Players in creative, spectator or peaceful get the debuffs but no centipedes.
        if (sp.m_7500_() || sp.m_5833_()
                || level.m_46791_() == Difficulty.PEACEFUL) return;
        int count = f.getInt("centipedes", 6);
        for (int i = 0; i < count; i++) {
            Endermite c = EntityType.f_20567_.m_20615_(level);
            if (c == null) continue;
            // Centipedes are spaced evenly on a 5-block circle; any whose spot is blocked is moved
            // to the player's feet. A count of zero skips the loop, so there is no division by
            // zero.
            double ang = i * java.lang.Math.PI * 2.0 / count;
            c.m_7678_(sp.m_20185_() + java.lang.Math.cos(ang) * 5, sp.m_20186_(),
                    sp.m_20189_() + java.lang.Math.sin(ang) * 5,
                    sp.m_217043_().m_188501_() * 360.0f, 0.0f);
            if (!level.m_45786_(c)) {
                c.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), 0.0f, 0.0f);
            }
            c.m_6593_(Component.m_237115_("aspect.shadowslave.shadow_king.centipede")
                    .m_130940_(ChatFormatting.RED));
            Ascended.setBase(c, Attributes.f_22276_, f.getFloat("centipede_health", 16.0f));
            Ascended.setBase(c, Attributes.f_22281_, f.getFloat("centipede_damage", 4.0f));
            c.m_21153_(c.m_21233_());
            c.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 1, false, false));
            // tagged so it never drops on death and expires with the penalty
            c.m_20049_(CENTIPEDE_TAG);
            c.getPersistentData().m_128356_(UNTIL_KEY, level.m_46467_() + ticks);
            c.m_6710_(sp);
            level.m_7967_(c);
            level.m_8767_(ParticleTypes.f_123755_, c.m_20185_(), c.m_20186_() + 0.2, c.m_20189_(),
                    6, 0.2, 0.1, 0.2, 0.01);
        }
    }

    /** Centipedes vanish once the penalty has run out. */
    @SubscribeEvent
    public static void onLivingTick(net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        // Checked every 40 ticks of the centipede's own tick count, so it may outlast the penalty
        // by up to two seconds.
        if (e.f_19797_ % 40 != 0 || !e.m_19880_().contains(CENTIPEDE_TAG)
                || !(e.m_9236_() instanceof ServerLevel level)) return;
        if (level.m_46467_() > e.getPersistentData().m_128454_(UNTIL_KEY)) {
            level.m_8767_(ParticleTypes.f_123759_, e.m_20185_(), e.m_20186_() + 0.2, e.m_20189_(),
                    8, 0.2, 0.1, 0.2, 0.01);
            e.m_146870_();
        }
    }

    /** Soldiers and centipedes drop nothing when slain. */
    @SubscribeEvent
    public static void onDrops(net.minecraftforge.event.entity.living.LivingDropsEvent event) {
        // Both tags cancel all drops, whoever made the kill.
        if (event.getEntity().m_19880_().contains(CENTIPEDE_TAG)
                || event.getEntity().m_19880_().contains(SOLDIER_TAG)) {
            event.setCanceled(true);
        }
    }

    /** An arisen world boss vanishes instead of dying. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onShadowDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        // Runs at highest priority, before the normal-priority onDeath; cancelling here keeps the
        // arisen world boss from giving xp or leaving a new shadow.
        LivingEntity e = event.getEntity();
        if (!e.m_19880_().contains(SOLDIER_TAG) || !(e instanceof WorldBossEntity)
                || !(e.m_9236_() instanceof ServerLevel level)) return;
        event.setCanceled(true);
        level.m_8767_(VIOLET, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 60, 0.8, 1.2, 0.8, 0.0);
        e.m_146870_();
    }

    /** A king's soldiers and echoes cannot hurt anything friendly to him. */
    @SubscribeEvent
    public static void onShadowAttack(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        // Only soldiers, knights and echoes whose ally owner is an online king are checked;
        // self-damage is skipped.
        Entity src = event.getSource().m_7639_();
        if (src == null || src == event.getEntity()) return;
        if (!src.m_19880_().contains(SOLDIER_TAG) && !src.m_19880_().contains("shadowslave.echo")) return;
        UUID owner = Allies.allyOf(src);
        if (owner == null || src.m_20194_() == null) return;
        ServerPlayer sp = src.m_20194_().m_6846_().m_11259_(owner);
        if (sp != null && is(sp) && Allies.isFriendly(owner, event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns the sub-tag under Player.PERSISTED_NBT_TAG, which Forge carries over on respawn,
     * creating it first if missing so callers can always write into it.
     */
    private static CompoundTag persisted(ServerPlayer sp) {
        CompoundTag root = sp.getPersistentData();
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) {
            root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }
}
