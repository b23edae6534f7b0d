package com.talnolix.soul;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnolix.TalnoLix;
import com.talnolix.aspect.Allies;
import com.talnolix.clan.ClanPerks;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureDef;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.spell.Spell;
import com.talnolix.trait.Traits;
import com.talnolix.util.Guide;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Kill-to-essence: mobs slain by a player (or their ally) feed the player's core with fragments.
 * The base yield per kill comes from {@code kill_essence} data files, split into:
 * <ul>
 *   <li><b>entities</b> — explicit values per {@link EntityType} id, or per {@code #namespace:name}
 *       entity tag;</li>
 *   <li><b>creature_ranks</b> — a yield per {@link CreatureRank};</li>
 *   <li><b>fallbacks</b> — {@code world_boss}, and {@code hostile_per_health} / {@code passive}: any unlisted
 *       hostile mob yields {@code max(1, maxHp × per_health)}, passive mobs a flat value.</li>
 * </ul>
 * The value is scaled by {@link #rankMultiplier}, the spawner multiplier, the commoner bonus, clan perks
 * and traits; fractional totals accumulate in a player-persisted remainder, so small values still pay out
 * over many kills.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class KillEssence {

    private static final Gson GSON = new GsonBuilder().create();

    /** Marks mobs that came from a spawner. */
    public static final String SPAWNER_TAG = "shadowslave.from_spawner";

    /** Persistent-data key for the sub-fragment remainder. */
    private static final String PARTIAL_KEY = "shadowslave_core_partial";

    /** The active table — one snapshot per resource reload. */
    private static volatile Table table = new Table(Map.of(), Map.of(), Map.of(), 300D, 0.1D, 0.25D);

    /**
     * Lookup order is exact entity id, then the first matching tag in file order, world boss,
     * creature rank, and finally hostility. The first hit wins, so an explicit id beats any tag.
     */
    public static double baseValue(LivingEntity victim) {
        Table t = table;

        // A type with no registry key skips the id lookup and goes on to the tag checks.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        if (id != null && t.entities().containsKey(id)) {
            return t.entities().get(id);
        }
        // The tag map keeps insertion order, so when a mob is in several tags the tag loaded
        // earliest wins.
        for (Map.Entry<TagKey<EntityType<?>>, Double> e : t.tags().entrySet()) {
            if (victim.m_6095_().m_204039_(e.getKey())) {
                return e.getValue();
            }
        }
        if (victim instanceof WorldBossEntity) {
            return t.worldBoss();
        }
        // Creature roster — by rank, falling back to the creature definition's rank.
        if (victim instanceof Mob mob) {
            CreatureRank rank = Creatures.rankOf(mob);
            if (rank == null) {
                CreatureDef def = Creatures.def(mob);
                if (def != null) {
                    rank = def.rank();
                }
            }
            if (rank != null && t.ranks().containsKey(rank)) {
                return t.ranks().get(rank);
            }
        }
        // Fallback by hostility — "hostile" = Enemy type or a mob the allies logic considers hostile.
        boolean hostile = victim instanceof Enemy || victim instanceof Mob m && Allies.isHostile(m);
        // A hostile mob always yields at least 1. For example, 20 max health × 0.1 gives 2, and 5
        // health × 0.1 gives 0.5, which is raised to 1. Passive mobs get the flat value with no
        // floor.
        return hostile ? Math.max(1, victim.m_21233_() * t.hostilePerHealth())
                : t.passive();
    }

    /** The per-rank config multiplier (index 0 = Sleeper; later ranks reuse the last entry). */
    public static double rankMultiplier(Rank rank) {
        // Index 0 is SLEEPER. For example, a config list [1, 1.5] gives AWAKENED 1.5, and every
        // higher rank also gets 1.5.
        List<?> list = SoulConfig.KILL_RANK_MULTIPLIERS.get();
        int i = rank.ordinal() - Rank.SLEEPER.ordinal();
        // Ranks below SLEEPER, or an empty list, give 0, which later makes onDeath yield nothing.
        if (i < 0 || list.isEmpty()) {
            return 0D;
        }
        // A non-numeric config entry counts as 0.
        return list.get(Math.min(i, list.size() - 1)) instanceof Number n ? n.doubleValue() : 0D;
    }

    /**
     * Low priority lets other handlers cancel the death first. A cancelled death never pays out.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !SoulConfig.KILL_ESSENCE.get()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Only the logical server handles this, and player victims never count.
        if (victim.m_9236_().m_5776_() || victim instanceof Player) {
            return;
        }
        // Summons, echoes and allies never count as kills.
        if (victim.m_19880_().contains("shadowslave.summon") || victim.m_19880_().contains("shadowslave.echo")
                || Allies.allyOf(victim) != null) {
            return;
        }
        ServerPlayer killer = killer(event.getSource().m_7639_(), victim);
        // Creative and spectator players earn nothing.
        if (killer == null || killer.m_7500_() || killer.m_5833_()) {
            return;
        }
        SoulData data = SoulDataHelper.get(killer).orElse(null);
        if (data == null || !data.getRank().atLeast(Rank.SLEEPER)) {
            return;
        }
        int capacity = SoulStats.capacity(data.getRank());
        // The remainder is not advanced when the core is full, so leftover fractions wait
        // untouched until capacity frees up.
        if (capacity <= 0 || data.getFragments() >= capacity) {
            return; // the core is full (or has no capacity) — nothing to feed
        }
        double value = baseValue(victim) * rankMultiplier(data.getRank());
        if (victim.m_19880_().contains(SPAWNER_TAG)) {
            value *= SoulConfig.KILL_SPAWNER_MULTIPLIER.get();
        }
        if (data.getOrigin() == Origin.COMMONER) {
            value *= 1D + SoulConfig.COMMONER_FRAGMENT_BONUS.get();
        }
        value *= ClanPerks.fragmentMultiplier(data);
        value *= Traits.multiplier(data, "fragment_gain");
        // A zero or negative multiplier from any source stops the kill without touching the stored
        // remainder.
        if (value <= 0D) {
            return;
        }

        // Sub-unit kills accumulate until they fill a whole fragment.
        CompoundTag t = killer.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        // Example: a stored 0.75 plus a value of 0.5 gives 1.25. That pays 1 whole fragment and
        // stores 0.25.
        double total = t.m_128459_(PARTIAL_KEY) + value;
        int whole = (int) Math.floor(total);
        t.m_128347_(PARTIAL_KEY, total - whole);
        // The tag is written back under the persisted key, so the remainder survives death and
        // respawn.
        killer.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, t);
        if (whole <= 0) {
            return;
        }

        int before = data.getFragments();
        // Fragments are clamped to capacity, so any excess whole fragments are lost, not carried
        // over.
        int after = Math.min(capacity, before + whole);
        SoulDataHelper.modify(killer, d -> d.setFragments(after));
        if (SoulConfig.KILL_ESSENCE_MESSAGE.get()) {
            killer.m_5661_(Component.m_237110_("soul.shadowslave.kill_essence",
                    new Object[]{after - before, after, capacity}).m_130940_(ChatFormatting.DARK_AQUA), true);
        }
        // The saturated message and guide only fire on the kill that crosses into full, never on
        // later ones.
        if (after >= capacity && before < capacity) {
            Spell.say(killer, "spell.shadowslave.core.saturated");
            Guide.grant(killer, "core_saturated");
        }
    }

    /** The player responsible: themselves, or the owner of the ally that landed the kill. */
    @Nullable
    public static ServerPlayer killer(@Nullable Entity source, LivingEntity victim) {
        // A player who landed the hit directly counts even if they are also someone's ally.
        if (source instanceof ServerPlayer sp) {
            return sp;
        }
        // Without a server there is no player list to resolve an ally's owner.
        if (source == null || victim.m_20194_() == null) {
            return null;
        }
        UUID owner = Allies.allyOf(source);
        // The owner must be online. An offline owner gives null, so that kill pays nothing.
        return owner == null ? null : victim.m_20194_().m_6846_().m_11259_(owner);
    }

    /** Spawner-spawned mobs carry a tag that is read on death. */
    @SubscribeEvent
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        // Only the SPAWNER spawn type is marked. The tag is read by onDeath to apply the spawner
        // multiplier.
        if (event.getSpawnType() == MobSpawnType.SPAWNER) {
            event.getEntity().m_20049_(SPAWNER_TAG);
        }
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new Loader());
    }

    /** Builds the {@link Table} from every {@code kill_essence} data file, last file wins per entry. */
    private static final class Loader extends SimpleJsonResourceReloadListener {

        Loader() {
            super(GSON, "kill_essence");
        }

        /**
         * Each reload builds fresh maps and swaps in one new Table at the end. Readers therefore
         * see either the old table or the new one, never a partly built one.
         */
        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resourceManager,
                ProfilerFiller profiler) {
            Map<ResourceLocation, Double> entities = new HashMap<>();
            Map<TagKey<EntityType<?>>, Double> tags = new LinkedHashMap<>();
            Map<CreatureRank, Double> ranks = new EnumMap<>(CreatureRank.class);
            // These defaults match the initial table and are used when no file sets the fallbacks.
            double worldBoss = 300D, perHealth = 0.1D, passive = 0.25D;

            // Stable iteration keeps the "last file wins" override semantics deterministic.
            List<Map.Entry<ResourceLocation, JsonElement>> sorted = new ArrayList<>(files.entrySet());
            // Sorting by the path string means later-sorted files overwrite entries and fallbacks
            // from earlier ones.
            sorted.sort(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)));

            for (Map.Entry<ResourceLocation, JsonElement> file : sorted) {
                try {
                    JsonObject o = GsonHelper.m_13918_(file.getValue(), "kill essence");

                    JsonObject ents = GsonHelper.m_13841_(o, "entities", new JsonObject());
                    for (String key : ents.keySet()) {
                        // A non-numeric value throws, and the rest of that file is skipped.
                        // Entries already applied from that file stay applied.
                        double v = ents.get(key).getAsDouble();
                        if (key.startsWith("#")) {
                            ResourceLocation tag = ResourceLocation.m_135820_(key.substring(1));
                            // Keys that fail to parse are dropped silently rather than failing the
                            // file.
                            if (tag != null) {
                                tags.put(TagKey.m_203882_(Registries.f_256939_, tag), v);
                            }
                        } else {
                            ResourceLocation id = ResourceLocation.m_135820_(key);
                            if (id != null) {
                                entities.put(id, v);
                            }
                        }
                    }

                    JsonObject rk = GsonHelper.m_13841_(o, "creature_ranks", new JsonObject());
                    for (String key : rk.keySet()) {
                        // Unknown rank ids are ignored.
                        CreatureRank r = CreatureRank.byId(key, null);
                        if (r != null) {
                            ranks.put(r, rk.get(key).getAsDouble());
                        }
                    }

                    worldBoss = GsonHelper.m_144742_(o, "world_boss", worldBoss);
                    perHealth = GsonHelper.m_144742_(o, "hostile_per_health", perHealth);
                    passive = GsonHelper.m_144742_(o, "passive", passive);
                } catch (Exception ex) {
                    TalnoLix.LOGGER.error("Skipping bad kill essence file {}: {}", file.getKey(), ex.getMessage());
                }
            }
            // Only the entity map is copied. The tag and rank maps are handed over directly and
            // are not touched after this point.
            table = new Table(Map.copyOf(entities), tags, ranks, worldBoss, perHealth, passive);
        }
    }

    private record Table(Map<ResourceLocation, Double> entities, Map<TagKey<EntityType<?>>, Double> tags,
            Map<CreatureRank, Double> ranks, double worldBoss, double hostilePerHealth, double passive) {
    }

    private KillEssence() {
    }
}
