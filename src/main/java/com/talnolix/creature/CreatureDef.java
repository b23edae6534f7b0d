package com.talnolix.creature;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnolix.soul.Rank;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

/**
 * One tagged creature entity, parsed from JSON.
 *
 * <p><b>Spawn channels are independent.</b> {@code overworld_spawn} is the ambient
 * roster (absent = never spawns ambiently); {@code day_spawn} is the daytime hunt
 * channel (absent = never hunts by day).
 */
public record CreatureDef(
        ResourceLocation id,
        ResourceLocation entity,
        CreatureRank rank,
        CreatureClass cls,
        int spawnWeight,
        int minGroup,
        int maxGroup,
        Rank minPlayerRank,
        int dayWeight,
        int dayMinGroup,
        int dayMaxGroup,
        Rank dayMinPlayerRank,
        boolean boss,
        CreatureFamily family,
        /**
         * Extra part items beyond the family's. Each is a loot roll at the rank's
         * part chance, like family parts.
         */
        List<ResourceLocation> parts) {
    /** True when this creature may spawn ambiently in the overworld at all. */
    public boolean spawnsInOverworld() {
        // A weight of 0 means the creature is absent from the ambient roster; parse clamps
        // negative weights to 0.
        return this.spawnWeight > 0;
    }

    /** True when this creature is permitted as a day-spawn hunt. */
    public boolean huntsByDay() {
        // A day weight of 0 means the creature never hunts by day.
        return this.dayWeight > 0;
    }

    /**
     * Throws on an unknown rank, class or family, or on a missing entity field; absent spawn
     * blocks leave a weight of 0.
     */
    static CreatureDef parse(ResourceLocation id, JsonElement element) {
        JsonObject json = GsonHelper.m_13918_(element, "creature");
        ResourceLocation entity = new ResourceLocation(GsonHelper.m_13906_(json, "entity"));
        String rankId = GsonHelper.m_13851_(json, "rank", "dormant");
        String classId = GsonHelper.m_13851_(json, "class", "beast");
        CreatureRank rank = CreatureRank.byId(rankId, null);
        CreatureClass cls = CreatureClass.byId(classId, null);
        if (rank == null) {
            throw new IllegalArgumentException("Unknown rank " + rankId);
        }
        if (cls == null) {
            throw new IllegalArgumentException("Unknown class " + classId);
        }

        // Independent spawn channels: overworld (ambient) and day. Overworld defaults
        // to aspirant as the minimum player rank, day to sleeper.
        int weight = 0;
        int min = 1;
        int max = 1;
        Rank minPlayer = Rank.ASPIRANT;
        if (json.has("overworld_spawn")) {
            JsonObject s = GsonHelper.m_13930_(json, "overworld_spawn");
            // A block that is present but has no weight field still defaults to 10, which enables
            // spawning.
            weight = Math.max(0, GsonHelper.m_13824_(s, "weight", 10));
            min = Math.max(1, GsonHelper.m_13824_(s, "min_group", 1));
            // The group maximum is never below the minimum: min_group 3 with max_group 2 yields 3
            // to 3.
            max = Math.max(min, GsonHelper.m_13824_(s, "max_group", min));
            // This minimum player rank applies only when the block exists; otherwise it stays at
            // aspirant and goes unused because the weight is 0.
            minPlayer = Rank.byId(GsonHelper.m_13851_(s, "min_player_rank", "aspirant"));
        }
        int dayWeight = 0;
        int dayMin = 1;
        int dayMax = 1;
        Rank dayMinPlayer = Rank.SLEEPER;
        if (json.has("day_spawn")) {
            JsonObject s = GsonHelper.m_13930_(json, "day_spawn");
            dayWeight = Math.max(0, GsonHelper.m_13824_(s, "weight", 10));
            dayMin = Math.max(1, GsonHelper.m_13824_(s, "min_group", 1));
            dayMax = Math.max(dayMin, GsonHelper.m_13824_(s, "max_group", dayMin));
            dayMinPlayer = Rank.byId(GsonHelper.m_13851_(s, "min_player_rank", "sleeper"));
        }
        boolean boss = GsonHelper.m_13855_(json, "boss", false);
        CreatureFamily family = CreatureFamily.byId(GsonHelper.m_13851_(json, "family", "none"));
        List<ResourceLocation> parts = new ArrayList<>();
        for (JsonElement part : GsonHelper.m_13832_(json, "parts", new JsonArray())) {
            parts.add(new ResourceLocation(part.getAsString()));
        }
        return new CreatureDef(id, entity, rank, cls,
                weight, min, max, minPlayer,
                dayWeight, dayMin, dayMax, dayMinPlayer,
                boss, family, List.copyOf(parts));
    }
}
