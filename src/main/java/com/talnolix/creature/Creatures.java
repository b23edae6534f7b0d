package com.talnolix.creature;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.talnolix.TalnoLix;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** Loads every data/&lt;ns&gt;/creatures/*.json and assigns each spawned Nightmare its rank. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Creatures extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().create();
    private static final String TAG_KEY = "shadowslave_tier";

    /** The creatures with no proper name; these get an empty custom name instead of a title. */
    public static final java.util.Set<String> NAMELESS = new java.util.HashSet<>(java.util.Set.of(
            "pale_wanderer", "blank_hound", "faceless_seraph", "keeper_of_the_empty",
            "unnamed_shade", "unnamed_maw", "unnamed_wing", "faceless_herald"));

    /** The lang key of a creature's title. */
    public static final String TITLE_KEY = "creature.shadowslave.title";

    private static final ResourceLocation TIERS_FILE = TalnoLix.id("tiers");

    private static final UUID HEALTH_ID    = UUID.fromString("5d1e7a3c-0b6f-4c8e-9a71-2f3e4d5c6b01");
    private static final UUID DAMAGE_ID    = UUID.fromString("5d1e7a3c-0b6f-4c8e-9a71-2f3e4d5c6b02");
    private static final UUID ARMOR_ID     = UUID.fromString("5d1e7a3c-0b6f-4c8e-9a71-2f3e4d5c6b03");
    private static final UUID SPEED_ID     = UUID.fromString("5d1e7a3c-0b6f-4c8e-9a71-2f3e4d5c6b04");

    private static volatile Map<ResourceLocation, CreatureDef> byEntity = Map.of();
    private static volatile TierTable tiers = TierTable.DEFAULTS;

    public Creatures() { super(GSON, "creatures"); }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new Creatures());
    }

    /**
     * Builds the new maps locally and publishes them only at the end, so readers never see a
     * half-loaded set. A file that fails to parse is logged and skipped rather than failing the
     * whole reload.
     */
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, CreatureDef> result = new java.util.LinkedHashMap<>();
        // Without a tiers file in this reload the table falls back to the defaults, not to the
        // previously loaded one.
        TierTable table = TierTable.DEFAULTS;
        for (var e : files.entrySet()) {
            try {
                if (e.getKey().equals(TIERS_FILE)) {
                    table = TierTable.parse(e.getValue());
                    continue;
                }
                CreatureDef def = CreatureDef.parse(e.getKey(), e.getValue());
                // Keyed by entity, so two files naming the same entity leave only the one iterated
                // last.
                result.put(def.entity(), def);
            } catch (Exception ex) {
                TalnoLix.LOGGER.error("Skipping bad creature file {}: {}", e.getKey(), ex.getMessage());
            }
        }
        // Immutable copy published through a volatile field, so lookups on other threads see
        // either the old map or the new one whole.
        byEntity = Map.copyOf(result);
        tiers = table;
        TalnoLix.LOGGER.info("Loaded {} Nightmare Creatures", result.size());
    }

    /** The creature definition for this entity, or null for an ordinary mob. */
    @Nullable
    public static CreatureDef def(Mob mob) {
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        return type == null ? null : byEntity.get(type);
    }

    public static Collection<CreatureDef> all() { return byEntity.values(); }

    /** The creatures that hunt by day, in a fixed order (by id), so a seeded roster is
     *  reproducible across runs. */
    public static java.util.List<CreatureDef> daySpawns() {
        // Sorting by id makes the order independent of map iteration, which a seeded weighted draw
        // depends on to be reproducible.
        return byEntity.values().stream()
                .filter(CreatureDef::huntsByDay)
                .sorted(Comparator.comparing(d -> d.id().toString()))
                .toList();
    }

    /** The creatures the world spawns on its own in the overworld. */
    public static java.util.List<CreatureDef> overworldSpawns() {
        return byEntity.values().stream().filter(CreatureDef::spawnsInOverworld).toList();
    }

    public static TierTable tiers() { return tiers; }

    /** The rank a spawned creature was given, or null for an ordinary mob. */
    @Nullable
    public static CreatureRank rankOf(Mob mob) {
        // Reading through this getter yields an empty tag when none is stored, so an unranked mob
        // gives null here.
        CompoundTag tag = mob.getPersistentData().m_128469_(TAG_KEY);
        return tag.m_128441_("rank") ? CreatureRank.byId(tag.m_128461_("rank"), null) : null;
    }

    /** Store the rank a Nightmare should take; applyOnce applies it. */
    public static void assign(Mob mob, CreatureRank rank) {
        CompoundTag tag = mob.getPersistentData().m_128469_(TAG_KEY);
        // Stored under "assigned", not "rank": "rank" is written only once applyOnce has run, so
        // rankOf stays null until then.
        tag.m_128359_("assigned", rank.id());
        mob.getPersistentData().m_128365_(TAG_KEY, tag);
    }

    /** Apply the rank's stat scaling and title once. */
    static void applyOnce(Mob mob) {
        CreatureDef def = def(mob);
        if (def == null) return;
        CompoundTag tag = mob.getPersistentData().m_128469_(TAG_KEY);
        // The "applied" flag is persisted with the entity, so scaling is not applied again after a
        // reload of the chunk.
        if (tag.m_128471_("applied")) return;

        // An assigned rank wins; otherwise the definition's own rank.
        CreatureRank rank = tag.m_128441_("assigned")
                ? CreatureRank.byId(tag.m_128461_("assigned"), def.rank())
                : def.rank();

        // Stats: compare the rank this mob was actually built at against the one it now holds.
        TierTable.RankStats base = tiers.rank(def.rank());
        TierTable.RankStats now  = tiers.rank(rank);
        // Ratios are relative to the definition's own rank, because the entity's base attributes
        // were built at that rank. Example: base health 20, now health 40 gives a factor of 2.0, a
        // +1.0 MULTIPLY_TOTAL modifier.
        if (rank != def.rank()) {
            multiply(mob.m_21051_(Attributes.f_22276_), HEALTH_ID, now.health()  / base.health());
            multiply(mob.m_21051_(Attributes.f_22281_), DAMAGE_ID, now.damage()  / base.damage());
            multiply(mob.m_21051_(Attributes.f_22279_), SPEED_ID,  now.speed()   / base.speed());
            // Not every mob has an armor attribute.
            AttributeInstance armor = mob.m_21051_(Attributes.f_22284_);
            // Armor is added as a flat difference rather than a ratio, so a base rank with 0 armor
            // still scales.
            double extra = now.armor() - base.armor();
            if (armor != null && extra != 0 && armor.m_22111_(ARMOR_ID) == null) {
                armor.m_22125_(new AttributeModifier(ARMOR_ID, "Nightmare rank armor",
                        extra, AttributeModifier.Operation.ADDITION));
            }
            // Refills health after the max-health change so the mob does not spawn partly wounded.
            mob.m_21153_(mob.m_21233_());
        }
        tag.m_128359_("rank", rank.id());
        // The class is stored too, so it can be read off the entity.
        tag.m_128359_("class", def.cls().id());
        tag.m_128379_("applied", true);
        mob.getPersistentData().m_128365_(TAG_KEY, tag);

        // A custom name already present is kept.
        if (!mob.m_8077_()) {
            mob.m_6593_(NAMELESS.contains(def.entity().m_135815_())
                    ? net.minecraft.network.chat.Component.m_237119_()
                    : title(mob, rank, def.cls()));
        }
    }

    /** The creature's name, rank and class, coloured by rank. */
    public static Component title(Mob mob, CreatureRank rank, CreatureClass cls) {
        ChatFormatting color = switch (rank) {
            case DORMANT -> ChatFormatting.GRAY;
            case AWAKENED -> ChatFormatting.AQUA;
            case FALLEN -> ChatFormatting.LIGHT_PURPLE;
            // Every rank beyond the three listed shares red.
            default -> ChatFormatting.RED;
        };
        return Component.m_237110_(TITLE_KEY,
                mob.m_6095_().m_20676_(),
                Component.m_237115_(rank.translationKey()),
                Component.m_237115_(cls.translationKey())).m_130940_(color);
    }

    private static void multiply(@Nullable AttributeInstance attr, UUID id, double factor) {
        // A factor within 1e-6 of 1.0 would add a no-op modifier, so it is skipped.
        if (attr == null || Math.abs(factor - 1.0) < 1.0e-6 || attr.m_22111_(id) != null) return;
        // Skipped above if this modifier is already on the attribute, so it is never stacked.
        attr.m_22125_(new AttributeModifier(id, "Nightmare rank", factor - 1.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Mapped name of the reload hook; it delegates so both entry points share one path.
     */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        apply(files, manager, profiler);
    }
}
