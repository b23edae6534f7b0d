/*
 * Adds at most one lore book to a chest or entity loot table. It finds the table's areas through
 * LoreAreas and the matching books through LoreBooks.candidates. Books the finder has not yet seen
 * come first. The drop chance comes from the data-driven chances map, and if every candidate has
 * been seen before, the chance is multiplied by repeat_multiplier. A drop is recorded in the
 * finder's seen list, so the next roll prefers other books.
 */
package com.talnolix.lore;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

/** Injects a matching lore book into any chest or boss-entity loot table. */
public class LoreBookModifier extends LootModifier {

    /**
     * Reads "chances", a map from area id (or "boss"/"default") to a probability, and
     * "repeat_multiplier", which defaults to 0.25.
     */
    public static final Codec<LoreBookModifier> CODEC = RecordCodecBuilder.create(inst -> codecStart(inst).and(
            inst.group(
                    Codec.unboundedMap(Codec.STRING, Codec.FLOAT).fieldOf("chances")
                            .forGetter(modifier -> modifier.chances),
                    Codec.FLOAT.optionalFieldOf("repeat_multiplier", 0.25f)
                            .forGetter(modifier -> modifier.repeatMultiplier)))
            .apply(inst, LoreBookModifier::new));

    private final Map<String, Float> chances;
    private final float repeatMultiplier;

    public LoreBookModifier(LootItemCondition[] conditions, Map<String, Float> chances, float repeatMultiplier) {
        super(conditions);
        this.chances = chances;
        this.repeatMultiplier = repeatMultiplier;
    }

    @Override
    @Nonnull
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        ResourceLocation queried = context.getQueriedLootTableId();
        // Loot is left untouched when the table id is unknown or the library is empty.
        if (queried == null || LoreBooks.all().isEmpty()) return loot;

        ServerLevel level = context.m_78952_();
        String path = queried.m_135815_();
        boolean entityTable;
        Set<String> areas;
        Player finder;
        if (path.startsWith("chests/")) { // chest tables
            entityTable = false;
            // pos can be null; we still get the table-based areas
            Vec3 origin = context.m_78953_(LootContextParams.f_81460_);
            areas = LoreAreas.forChest(queried, level, origin);
            // The finder is kept only when the context entity is a Player; otherwise seen-tracking
            // is skipped.
            finder = context.m_78953_(LootContextParams.f_81455_) instanceof Player p ? p : null;

        } else if (path.startsWith("entities/")) {
            entityTable = true;
            areas = LoreAreas.forEntity(queried); // boss books only
            finder = context.m_78953_(LootContextParams.f_81456_);
        } else {
            // Tables outside chests/ and entities/ are never changed.
            return loot;
        }

        if (areas.isEmpty()) return loot;
        List<LoreBooks.Book> candidates = LoreBooks.candidates(areas, entityTable);
        if (candidates.isEmpty()) return loot;

        float chance = chanceFor(areas, entityTable);
        // an unseen book is always preferred over a repeat; a repeat only lands at the dampened rate
        List<LoreBooks.Book> pool = new ArrayList<>(candidates);
        // With no finder, nothing is removed, so every candidate counts as unseen.
        if (finder != null) pool.removeIf(b -> LoreBooks.hasSeen(finder, b.id()));
        if (pool.isEmpty()) {
            pool = candidates;
            // Example: a base chance of 0.12 with the default multiplier gives 0.03 for a repeat.
            chance *= repeatMultiplier;
        }
        // The roll is a float in [0,1), so any chance of 1 or more always drops and 0 or less
        // never does.
        if (chance <= 0 || context.m_230907_().m_188501_() >= chance) return loot;

        LoreBooks.Book book = LoreBooks.pick(pool, context.m_230907_());
        if (book == null) return loot;
        loot.add(LoreBooks.stack(book));
        if (finder != null) LoreBooks.add(finder, LoreBooks.SEEN, book.id());
        return loot;
    }

    private float chanceFor(Set<String> areas, boolean entityTable) {
        // Boss kills default to a chance of 1, so a matching boss book always drops.
        if (entityTable) return chances.getOrDefault("boss", 1f);
        // Starts at -1 so an area set to 0 still wins over the default. For example, areas {a, b}
        // with a = 0.2 and b = 0.5 give 0.5, and with no configured area the result is "default"
        // or 0.12.
        float best = -1;
        for (String area : areas) {
            Float c = chances.get(area);
            if (c != null && c > best) best = c;
        }
        return best >= 0 ? best : chances.getOrDefault("default", 0.12f);
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
