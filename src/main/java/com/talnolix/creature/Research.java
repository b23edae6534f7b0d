package com.talnolix.creature;

import com.talnolix.aspect.Allies;
import com.talnolix.config.SoulConfig;
import com.talnolix.economy.Earnings;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryLoader;
import com.talnolix.notice.Notices;
import com.talnolix.party.Parties;
import com.talnolix.quest.Quests;
import com.talnolix.soul.KillEssence;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Bestiary research — the shadow's growing knowledge of every creature it has hunted.
 * Each kill of a creature counts toward it; kill counts advance through graded levels,
 * and every graded level reveals more of the creature in the bestiary:
 * <ul>
 *   <li><b>unknown</b> — name only</li>
 *   <li><b>glimpsed</b> — rank, class and boss flag</li>
 *   <li><b>studied</b> — the full drop list, coins and ichor chance</li>
 *   <li><b>known</b> — the memories it drops and whether it yields an echo</li>
 *   <li><b>mastered</b> — the shadow hits it harder (a configurable damage bonus)</li>
 * </ul>
 *
 * <p>Credit is decided and recorded server-side in the {@link LivingDeathEvent} handler.
 * The shadow's own echoes and summons teach nothing, allies teach nothing, and when
 * {@code research_party} is on, nearby party members learn from the kill as well. With
 * research disabled every creature reads at least known.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Research {

    /**
     * The graded knowledge levels. Ordered: {@link #atLeast} compares ordinals and the
     * lang keys are {@code research.shadowslave.level.<id>}.
     */
    public enum Level {
        /** No kills yet. */
        UNKNOWN,
        /** Rank, class and boss flag. */
        GLIMPSED,
        /** The full drop list. */
        STUDIED,
        /** The memories and whether it yields an echo. */
        KNOWN,
        /** The shadow hits it harder. */
        MASTERED;

        /** Lowercase id used in lang keys. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Localization key for the level's display name. */
        public String translationKey() {
            return "research.shadowslave.level." + id();
        }

        /** Whether this level is at or beyond {@code other} in the graded progression. */
        public boolean atLeast(Level other) {
            return ordinal() >= other.ordinal();
        }

        /** The level for an ordinal, clamped to the valid range. */
        public static Level byOrdinal(int ordinal) {
            Level[] all = values();
            // Clamping lets out-of-range ordinals map to an end level, so -1 yields UNKNOWN and 9
            // yields MASTERED rather than throwing.
            return all[Math.max(0, Math.min(all.length - 1, ordinal))];
        }
    }

    /** Default kill thresholds for glimpsed/studied/known/mastered. */
    public static final int[] DEFAULT_THRESHOLDS = {1, 5, 15, 40};

    /** Whether the bestiary mechanic runs. Off: every creature reads at least known. */
    public static boolean enabled() {
        // Config values throw IllegalStateException before the config is loaded; until then
        // research counts as enabled.
        try {
            return SoulConfig.RESEARCH.get();
        } catch (IllegalStateException notLoaded) {
            return true;
        }
    }

    /**
     * The four graded kill thresholds, clamped so each is at least the one before it.
     */
    public static int[] thresholds() {
        int[] t;
        try {
            t = new int[]{
                    SoulConfig.RESEARCH_GLIMPSED.get(),
                    SoulConfig.RESEARCH_STUDIED.get(),
                    SoulConfig.RESEARCH_KNOWN.get(),
                    SoulConfig.RESEARCH_MASTERED.get()};
        } catch (IllegalStateException notLoaded) {
            // Cloned so the clamping loop below never writes into the shared DEFAULT_THRESHOLDS
            // array.
            t = DEFAULT_THRESHOLDS.clone();
        }
        // Forces the thresholds to be non-decreasing, so a config of {1, 10, 5, 40} becomes {1,
        // 10, 10, 40} and level() can never skip a grade.
        for (int i = 1; i < t.length; i++) {
            t[i] = Math.max(t[i], t[i - 1]);
        }
        return t;
    }

    private static double masteryDamage() {
        try {
            return SoulConfig.RESEARCH_MASTERY_DAMAGE.get();
        } catch (IllegalStateException notLoaded) {
            // Fallback before the config loads: a 10% bonus.
            return 0.10;
        }
    }

    /**
     * The level a kill count grants given the thresholds and the enabled flag. Used
     * both with the server's config and with the parameters synced to the client.
     */
    public static Level level(int kills, int[] thresholds, boolean enabled) {
        Level level = Level.UNKNOWN;
        // Only the first four thresholds count, so a longer synced array still maps onto
        // GLIMPSED..MASTERED; a shorter one leaves the upper levels unreachable.
        for (int i = 0; i < thresholds.length && i < 4; i++) {
            if (kills >= thresholds[i]) {
                // Threshold i grants ordinal i + 1; with the defaults, 5 kills gives STUDIED and
                // 40 gives MASTERED.
                level = Level.byOrdinal(i + 1);
            }
        }
        // Disabled: every creature reads at least known.
        if (!enabled && !level.atLeast(Level.KNOWN)) {
            return Level.KNOWN;
        }
        return level;
    }

    /** A player's level toward a creature, from their capability. */
    public static Level level(SoulData data, ResourceLocation id) {
        return level(data.getResearchKills(id), thresholds(), enabled());
    }

    /**
     * The level as the client renders it — from the capability data, using the
     * client-side thresholds and enabled flag.
     */
    public static Level clientLevel(SoulData data, @Nullable ResourceLocation id) {
        if (id == null) {
            return Level.UNKNOWN; // unresolvable type: nothing to learn
        }
        return level(data.getResearchKills(id), data.getClientResearchThresholds(),
                data.isClientResearchEnabled());
    }

    /** The kill count at which the next level is reached, or -1 once mastered. */
    public static int next(int kills, int[] thresholds) {
        // Returns the first threshold above kills, so it expects the clamped, ascending array from
        // thresholds(); 3 kills with the defaults gives 5.
        for (int threshold : thresholds) {
            if (kills < threshold) {
                return threshold;
            }
        }
        return -1;
    }

    /** How many known creatures the shadow has reached at least {@code level} with. */
    public static int countAtLeast(SoulData data, Level level) {
        int[] thresholds = thresholds();
        boolean enabled = enabled();
        int n = 0;
        // Only creature types in Creatures.all() are counted; kills on other types never add to
        // this total.
        for (CreatureDef def : Creatures.all()) {
            if (level(data.getResearchKills(def.entity()), thresholds, enabled)
                    .atLeast(level)) {
                n++;
            }
        }
        return n;
    }

    // ----- recording (server-authoritative) -----

    /**
     * A mob was slain: credit research to the killer (and, when party sharing is on,
     * nearby party members). Echoes, summons and allies teach nothing. Runs at low
     * priority and skips cancelled deaths.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        // Low priority lets other handlers cancel the death first, so a death they cancel never
        // earns credit.
        if (event.isCanceled()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Server side only, Mob victims only, and a server is needed below to look up credited
        // players.
        if (victim.m_9236_().m_5776_() || !(victim instanceof Mob mob)
                || victim.m_20194_() == null) {
            return;
        }
        // Echoes and summons aren't naturally-occurring kills; neither are ally kills.
        if (mob.m_19880_().contains("shadowslave.echo")
                || mob.m_19880_().contains("shadowslave.summon")
                || Allies.allyOf(mob) != null) {
            return;
        }
        ServerPlayer killer = KillEssence.killer(event.getSource().m_7639_(), victim);
        // Spectators earn nothing.
        if (killer == null || killer.m_5833_()) {
            return;
        }
        // A LinkedHashSet means a killer who is also listed in their party is credited only once,
        // and the killer stays first.
        Set<UUID> credited = new LinkedHashSet<>();
        credited.add(killer.m_20148_());
        boolean share;
        try {
            share = SoulConfig.RESEARCH_PARTY.get();
        } catch (IllegalStateException notLoaded) {
            // Before the config loads, sharing defaults to on.
            share = true;
        }
        if (share) {
            credited = Parties.withNearbyParty(credited, victim.m_20194_(), victim);
        }
        // Research is recorded only for known creature types; quest kill credit goes to
        // every credited player either way.
        CreatureDef def = Creatures.def(mob);
        net.minecraft.resources.ResourceLocation type =
                ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        for (UUID uuid : credited) {
            // Credited UUIDs are looked up again because a party member may have logged out; those
            // players are skipped.
            ServerPlayer sp = victim.m_20194_().m_6846_().m_11259_(uuid);
            if (sp == null || sp.m_5833_()) {
                continue;
            }
            if (def != null && type != null) {
                record(sp, type, mob.m_6095_());
            }
            // Quest credit runs even for types without a CreatureDef; def may be null here.
            Quests.onKill(sp, mob, def);
        }
    }

    private static void record(ServerPlayer sp, net.minecraft.resources.ResourceLocation type,
            EntityType<?> entityType) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Players without the capability record nothing.
        if (data == null) {
            return;
        }
        int[] thresholds = thresholds();
        boolean enabled = enabled();
        // The level is taken before and after the increment, so only a crossing into a new grade
        // fires notices.
        Level before = level(data.getResearchKills(type), thresholds, enabled);
        int kills = data.addResearchKill(type);
        Level after = level(kills, thresholds, enabled);
        // A kill that changes no level skips the client refresh and any messages.
        if (after == before) {
            return;
        }
        SoulDataHelper.refresh(sp);
        // Only reachable if the thresholds could be crossed downward; the kill count only rises,
        // so this branch runs for every real level gain.
        if (after != Level.UNKNOWN) {
            Spell.whisper(sp, "research.shadowslave.reached",
                    entityType.m_20676_(), Component.m_237115_(after.translationKey()));
            Notices.research(sp, entityType, after);
        }
        Quests.onResearch(sp);
    }

    // ----- mastery: the hunter's edge -----

    /**
     * At mastery a player's hits on that creature deal extra damage, scaled by the
     * configured mastery bonus.
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Damage is only changed on the server.
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_()) {
            return;
        }
        // Only a direct ServerPlayer attacker counts; damage from an ally or projectile owner that
        // is not the player gets no bonus.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer sp)) {
            return;
        }
        if (Creatures.def(mob) == null) {
            return; // an unresearchable type carries no mastery
        }
        net.minecraft.resources.ResourceLocation type =
                ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // level(data, type) uses the server config, so a disabled mechanic still needs the
        // mastered kill count.
        if (type == null || data == null || level(data, type) != Level.MASTERED) {
            return;
        }
        double bonus = masteryDamage();
        // A zero or negative configured bonus leaves damage untouched. With 0.10, a 10-damage hit
        // becomes 11.
        if (bonus > 0) {
            event.setAmount((float) (event.getAmount() * (1.0 + bonus)));
        }
    }

    // ----- the bestiary payload -----

    /**
     * The player's bestiary as an NBT list, filtered by knowledge level: id, kills,
     * level and next threshold always; rank/class/boss from glimpsed; the drop list,
     * coin value and ichor chance from studied; memories and the echo flag from known;
     * the mastery bonus at mastered. Empty when the capability is absent; sorted by id.
     */
    public static ListTag bestiary(ServerPlayer sp) {
        ListTag out = new ListTag();
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) {
            return out;
        }
        int[] thresholds = thresholds();
        boolean enabled = enabled();
        List<CreatureDef> defs = new ArrayList<>(Creatures.all());
        // Sorted by id string so the payload order stays the same across calls.
        defs.sort(Comparator.comparing(d -> d.entity().toString()));
        for (CreatureDef def : defs) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(def.entity());
            if (type == null) {
                continue; // defensive: unregistered entry
            }
            int kills = data.getResearchKills(def.entity());
            Level level = level(kills, thresholds, enabled);

            CompoundTag e = new CompoundTag();
            e.m_128359_("id", def.entity().toString());
            e.m_128405_("kills", kills);
            e.m_128405_("level", level.ordinal());
            // "next" is -1 once every threshold is passed.
            e.m_128405_("next", next(kills, thresholds));
            if (level.atLeast(Level.GLIMPSED)) {
                e.m_128359_("rank", def.rank().id());
                e.m_128359_("class", def.cls().id());
                e.m_128379_("boss", def.boss());
            }
            if (level.atLeast(Level.STUDIED)) {
                e.m_128365_("drops", dropsList(def, type));
                double scale;
                try {
                    scale = SoulConfig.ECON_KILL_COINS.get();
                } catch (IllegalStateException notLoaded) {
                    scale = 1.0;
                }
                // The coin value is rounded to a long after scaling; for example, a base of 7
                // scaled by 1.5 is 10.5, which rounds to 11.
                e.m_128356_("coins", Math.round(Earnings.coinsFor(def.rank()) * scale));
                double ichor = CreatureEvents.ichorChance(def, def.rank());
                if (ichor > 0) {
                    e.m_128350_("ichor", (float) ichor);
                }
            }
            if (level.atLeast(Level.KNOWN)) {
                e.m_128365_("memories", memoriesList(def.entity()));
                // Bosses never yield an echo.
                e.m_128379_("echo", !def.boss());
            }
            if (level == Level.MASTERED) {
                // Informational: the mastery damage percent (e.g. 10).
                e.m_128405_("bonus", (int) Math.round(masteryDamage() * 100));
            }
            out.add(e);
        }
        return out;
    }

    /**
     * Everything this creature can drop once studied: the rank's shard, the family's
     * parts, the creature's own parts and its {@link CreatureLoot} pool — deduplicated
     * by string so an item in two lists shows once, order preserved.
     */
    private static ListTag dropsList(CreatureDef def, EntityType<?> type) {
        Set<String> seen = new LinkedHashSet<>();
        // The rank is looked up through the current tier table, so data-file shard overrides
        // appear here.
        ResourceLocation shard = Creatures.tiers().rank(def.rank()).shard();
        if (shard != null) {
            seen.add(shard.toString());
        }
        for (net.minecraft.world.item.Item part : def.family().parts()) {
            // getKey is dereferenced directly, so every family part must be a registered item.
            seen.add(ForgeRegistries.ITEMS.getKey(part).toString());
        }
        for (ResourceLocation partId : def.parts()) {
            seen.add(partId.toString());
        }
        for (ResourceLocation loot : CreatureLoot.of(type)) {
            seen.add(loot.toString());
        }
        ListTag list = new ListTag();
        for (String id : seen) {
            list.add(StringTag.m_129297_(id));
        }
        return list;
    }

    /**
     * The memories this creature drops, taken from the memory catalog's drop lists.
     * Each entry carries the drop chance and, if present, its condition.
     */
    private static ListTag memoriesList(ResourceLocation creature) {
        ListTag list = new ListTag();
        for (MemoryDef def : MemoryLoader.all()) {
            for (MemoryDef.Drop drop : def.drops()) {
                // Every drop of every memory is scanned, so a memory with several drops for this
                // creature adds several entries.
                if (!drop.entity().equals(creature)) {
                    continue;
                }
                CompoundTag m = new CompoundTag();
                m.m_128359_("id", def.id().toString());
                m.m_128350_("chance", drop.chance());
                String gate = drop.condition();
                // Drops without a condition omit the key rather than writing an empty string.
                if (gate != null) {
                    m.m_128359_("condition", gate);
                }
                list.add(m);
            }
        }
        return list;
    }

    /**
     * Static-only holder; never instantiated.
     */
    private Research() {}
}
