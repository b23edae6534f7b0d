package com.talnolix.forge;

import com.talnolix.item.ProvisionItem;
import com.talnolix.item.YamatoItem;
import com.talnolix.memory.MemoryDef;
import com.talnolix.registry.ModRecipes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.IShapedRecipe;
import net.minecraftforge.registries.ForgeRegistries;

public final class Unforging {

    public enum Status { EMPTY, READY, NO_RECIPE, DAMAGED, TOO_FEW, HOLDS_ITEMS, MEMORY }
    /** The verdict on one stack, plus everything a preview needs to draw it. */
    public record Plan(Status status, int need, List<ItemStack> ingredients,
                       List<ItemStack> books) {
        public boolean ready() { return status == Status.READY; }
        /** For the verdicts that carry nothing worth drawing. */
        private static Plan of(Status status, int need) { return new Plan(status, need, List.of(), List.of()); }
    }

    /** One way to make a stack: a recipe and what it needs per batch. */
    private record Source(ResourceLocation id, ItemStack result, List<Ingredient> ingredients) { }

    /** The recipe chosen for one result. */
    public record Choice(ResourceLocation recipe, ItemStack result, int need,
                         List<ItemStack> ingredients, boolean base) { }

    /** Tables cached per recipe manager, held weakly. */
    private static final Map<RecipeManager, Map<Item, Choice>> TABLES = new WeakHashMap<>();
    /** How many results the loop simulation starts with, per batch. */
    private static final long SCALE = 72L;

    /** Memories and provisions are never unforged. */
    public static boolean refused(ItemStack stack) {
        return MemoryDef.isMemory(stack) || stack.m_41720_() instanceof ProvisionItem;
    }

    public static Plan plan(Level level, ItemStack stack) {
        if (stack.m_41619_()) return Plan.of(Status.EMPTY, 0);
        if (refused(stack)) return Plan.of(Status.MEMORY, 0);
        // A Yamato with an Owner tag is treated as having no recipe.
        if (stack.m_41720_() instanceof YamatoItem && stack.m_41783_() != null
                && stack.m_41783_().m_128403_("Owner")) return Plan.of(Status.NO_RECIPE, 0);

        Choice choice = table(level).get(stack.m_41720_());
        // The stack must carry the result's tag, apart from damage. An item made only with
        // particular NBT is not unforged from a plain copy.
        if (choice == null || !matchesTag(choice.result(), stack)) return Plan.of(Status.NO_RECIPE, 0);

        List<ItemStack> ingredients = choice.ingredients().stream().map(ItemStack::m_41777_).toList();
        List<ItemStack> books = new ArrayList<>();
        // Each enchantment becomes its own single-enchantment book at the same level, shown
        // alongside the ingredients.
        EnchantmentHelper.m_44831_(stack).forEach((enchantment, lvl) ->
                books.add(EnchantedBookItem.m_41161_(new EnchantmentInstance(enchantment, lvl))));

        // Damage and stored contents are reported before a short count.
        Status status = Status.READY;
        if (stack.m_41768_()) status = Status.DAMAGED;
        else if (holdsItems(stack)) status = Status.HOLDS_ITEMS;
        else if (stack.m_41613_() < choice.need()) status = Status.TOO_FEW;

        return new Plan(status, choice.need(), ingredients, books);
    }

    /** Stacks that carry stored items, such as shulker boxes. */
    private static boolean holdsItems(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && (tag.m_128441_("BlockEntityTag") || tag.m_128441_("Items"));
    }

    /** Whether the stack carries the recipe result's tag, ignoring damage. */
    private static boolean matchesTag(ItemStack result, ItemStack stack) {
        if (!result.m_41782_()) return true;
        CompoundTag want = result.m_41783_().m_6426_();
        want.m_128473_("Damage");
        // A result tag that is empty once Damage is removed places no demand on the stack.
        return want.m_128456_() || NbtUtils.m_129235_(want, stack.m_41783_(), true);
    }

    public synchronized static Map<Item, Choice> table(Level level) {
        // The table is built once per recipe manager and reused. The weak key lets it go when a
        // reload replaces the manager. Callers are synchronized because WeakHashMap is not
        // thread-safe.
        return TABLES.computeIfAbsent(level.m_7465_(),
                recipes -> build(recipes, level.m_9598_()));
    }

    /** Items settled on a grounded choice or on a recipe other than their first, as readable lines. */
    public synchronized static List<String> fallbacks(Level level) {
        List<String> out = new ArrayList<>();
        table(level).forEach((item, choice) -> {
            // Sources are rebuilt here only to find the first recipe id, and they sort the same
            // way as during the build.
            if (choice.base() || !choice.recipe().equals(sources(level.m_7465_(), level.m_9598_())
                    .get(item).get(0).id()))
                out.add(ForgeRegistries.ITEMS.getKey(item) + " via " + choice.recipe()
                        + " -> " + choice.ingredients());
        });
        return out;
    }

    /** Items that have recipes but were left out of the table. */
    public synchronized static List<String> unsafe(Level level) {
        List<String> out = new ArrayList<>();
        Map<Item, Choice> table = table(level);
        sources(level.m_7465_(), level.m_9598_()).keySet().forEach(item -> {
            if (!table.containsKey(item))
                out.add(String.valueOf(ForgeRegistries.ITEMS.getKey(item)));
        });
        return out;
    }

    /** The recipes a stack can be unforged with, sorted by id so the order is stable. */
    private static Map<Item, List<Source>> sources(RecipeManager recipes, RegistryAccess access) {
        Map<Item, List<Source>> sources = new LinkedHashMap<>();
        List<CraftingRecipe> crafting = new ArrayList<>(recipes.m_44013_(RecipeType.f_44107_));
        // Recipes are sorted by id so that option order, and hence which option an item starts on,
        // is the same on every build.
        crafting.sort(Comparator.comparing(r -> r.m_6423_().toString()));
        for (CraftingRecipe recipe : crafting) {
            // Only shaped and shapeless recipes are considered.
            if (!(recipe instanceof IShapedRecipe) && !(recipe instanceof ShapelessRecipe)) continue;
            // Special recipes are skipped.
            if (recipe.m_5598_()) continue;
            add(sources, recipe, access);
        }
        List<SoulForgeRecipe> forge = new ArrayList<>(recipes.m_44013_(ModRecipes.SOUL_FORGE.get()));
        forge.sort(Comparator.comparing(r -> r.m_6423_().toString()));
        for (SoulForgeRecipe recipe : forge) add(sources, recipe, access);
        return sources;
    }

    private static void add(Map<Item, List<Source>> sources, Recipe<?> recipe, RegistryAccess access) {
        ItemStack result = recipe.m_8043_(access);
        // Skip empty results, incomplete recipes and recipes without ingredients.
        if (result.m_41619_() || recipe.m_142505_() || recipe.m_7527_().isEmpty()) return;
        sources.computeIfAbsent(result.m_41720_(), i -> new ArrayList<>())
                .add(new Source(recipe.m_6423_(), result.m_41777_(), List.copyOf(recipe.m_7527_())));
    }

    private static Map<Item, Choice> build(RecipeManager recipes, RegistryAccess access) {
        Map<Item, List<Source>> sources = sources(recipes, access);
        Set<Item> base = baseItems(sources);

        // The TreeMap orders items by registry name, so the settling loop visits items in a fixed
        // order and picks the same stuck item each time.
        Map<Item, List<Choice>> choices = new TreeMap<>(Comparator.comparing(item ->
                String.valueOf(ForgeRegistries.ITEMS.getKey(item))));
        sources.forEach((result, list) -> {
            // Each recipe offers its natural choice and, if it differs, the one
            // grounded in base items.
            List<Choice> options = new ArrayList<>();
            for (Source source : list) {
                Choice natural = choice(source, Set.of());
                // A choice that gives nothing back is not an option.
                if (!natural.ingredients().isEmpty()) options.add(natural);
                Choice grounded = choice(source, base);
                if (!grounded.ingredients().isEmpty()
                        && !grounded.ingredients().toString().equals(natural.ingredients().toString())) {
                    options.add(grounded);
                }
            }
            if (!options.isEmpty()) choices.put(result, options);
        });

        // Start everything on its first option and move an item to its next one
        // whenever its current choice would let the player come out ahead.
        Map<Item, Choice> table = new HashMap<>();
        Map<Item, Integer> at = new HashMap<>();
        choices.forEach((item, options) -> {
            table.put(item, options.get(0));
            at.put(item, 0);
        });
        // Each pass moves every item whose current choice still gains to its next option. Only
        // when nothing moved is one stuck item removed, and the loop repeats. Each pass either
        // advances an index or shrinks the table, so the loop ends.
        while (true) {
            boolean moved = false;
            Item stuck = null;
            for (Map.Entry<Item, List<Choice>> entry : choices.entrySet()) {
                Item item = entry.getKey();
                // Items already removed as stuck are skipped, so they are never moved again. Other
                // items also stop unwinding through them, because raw and loopGains treat a
                // missing entry as a raw material.
                if (!table.containsKey(item) || !gains(item, table, sources)) continue;
                int next = at.get(item) + 1;
                if (next < entry.getValue().size()) {
                    at.put(item, next);
                    table.put(item, entry.getValue().get(next));
                    moved = true;
                } else if (stuck == null) stuck = item;
            }
            if (moved) continue;
            if (stuck == null) return table;
            // An item that still gains with its last option is dropped from the table.
            table.remove(stuck);
        }
    }

    /** Results with a recipe whose every ingredient is empty or has a single option. */
    private static Set<Item> baseItems(Map<Item, List<Source>> sources) {
        Set<Item> base = new HashSet<>();
        sources.forEach((item, list) -> {
            for (Source source : list) {
                if (source.ingredients().stream().allMatch(i ->
                        i.m_43947_() || i.m_43908_().length == 1)) {
                    base.add(item);
                    return;
                }
            }
        });
        return base;
    }

    private static Choice choice(Source source, Set<Item> base) {
        List<ItemStack> out = new ArrayList<>();
        // A choice counts as grounded whenever a base set was supplied, even if no ingredient
        // actually switched to a base item.
        boolean usedBase = !base.isEmpty();
        for (Ingredient ingredient : source.ingredients()) {
            ItemStack[] options = ingredient.m_43908_();
            if (options.length == 0) continue;
            ItemStack pick = options[0];
            if (options.length > 1) {
                for (ItemStack option : options)
                    if (base.contains(option.m_41720_())) { pick = option; break; }
            }
            // Ingredients that leave a remainder (a bucket) are not given back.
            if (pick.hasCraftingRemainingItem()) continue;
            // Exactly one of each ingredient slot is given back per batch, whatever count the
            // option stack shows.
            out.add(pick.m_255036_(1));
        }
        return new Choice(source.id(), source.result(), source.result().m_41613_(),
                List.copyOf(out), usedBase);
    }

    /** Whether the current choice for this item lets a player come out ahead: by
     * recrafting through another recipe, in raw materials, or by unforging in a loop. */
    private static boolean gains(Item item, Map<Item, Choice> table, Map<Item, List<Source>> sources) {
        Choice choice = table.get(item);
        for (Source other : sources.get(item)) {
            if (!other.id().equals(choice.recipe()) && cheaperToCraft(choice, other)) return true;
            if (rawGains(item, other, table)) return true;
        }
        return loopGains(item, table);
    }

    /** Whether the raw materials the item unwinds into pay for the given recipe
     * with something left over. */
    private static boolean rawGains(Item item, Source source, Map<Item, Choice> table) {
        Map<Item, Double> left = new HashMap<>(raw(item, table, new HashSet<>(), 0));
        double made = source.result().m_41613_();
        // Raw materials are per item, so they are scaled to one batch of the other recipe before
        // spending its ingredients.
        left.replaceAll((k, v) -> v * made);
        for (Ingredient ingredient : source.ingredients()) {
            ItemStack[] options = ingredient.m_43908_();
            if (options.length == 0) continue;
            // Ingredients that leave a remainder are never given back by unforging. A recipe using
            // one is not counted as a way to come out ahead.
            if (options[0].hasCraftingRemainingItem()) return false;
            Map<Item, Double> cheapest = null;
            double lowest = Double.MAX_VALUE;
            for (ItemStack option : options) {
                Map<Item, Double> cost = raw(option.m_41720_(), table, new HashSet<>(), 0);
                double worth = cost.values().stream().mapToDouble(Double::doubleValue).sum();
                // Among an ingredient's options, the one chosen is the one with the lowest total
                // raw cost that is still affordable from what is left.
                if (worth < lowest && covers(left, cost)) { cheapest = cost; lowest = worth; }
            }
            if (cheapest == null) return false;
            cheapest.forEach((k, v) -> left.merge(k, -v, Double::sum));
        }
        for (double amount : left.values()) if (amount > 1e-9) return true;
        return false;
    }

    private static boolean covers(Map<Item, Double> have, Map<Item, Double> cost) {
        for (Map.Entry<Item, Double> entry : cost.entrySet())
            if (have.getOrDefault(entry.getKey(), 0.0) < entry.getValue() - 1e-9) return false;
        return true;
    }

    private static Map<Item, Double> raw(Item item, Map<Item, Choice> table, Set<Item> path, int depth) {
        Map<Item, Double> out = new HashMap<>();
        Choice choice = table.get(item);
        // Recursion stops at items with no table entry, past depth 8, or already on the current
        // path. A cycle therefore counts as one unit of the item itself instead of recursing
        // forever.
        if (choice == null || depth > 8 || !path.add(item)) {
            out.put(item, 1.0);
            return out;
        }
        for (ItemStack stack : choice.ingredients())
            raw(stack.m_41720_(), table, path, depth + 1)
                    .forEach((k, v) -> out.merge(k, v / choice.need(), Double::sum));
        // The item leaves the path on the way back up, so a sibling branch may reach it again.
        // Only true cycles are cut.
        path.remove(item);
        return out;
    }

    /** Whether unforging returns everything the other recipe spends, with some extra. */
    private static boolean cheaperToCraft(Choice choice, Source other) {
        Map<Item, Double> back = new HashMap<>();
        for (ItemStack stack : choice.ingredients()) back.merge(stack.m_41720_(), 1.0 / choice.need(), Double::sum);
        Map<Item, Double> spent = new HashMap<>();
        int made = other.result().m_41613_();
        for (Ingredient ingredient : other.ingredients()) {
            ItemStack[] options = ingredient.m_43908_();
            if (options.length == 0) continue;
            if (options[0].hasCraftingRemainingItem()) return false;
            Item found = null;
            for (ItemStack option : options)
                if (back.containsKey(option.m_41720_())) { found = option.m_41720_(); break; }
            if (found == null) return false;
            spent.merge(found, 1.0 / made, Double::sum);
        }
        double extra = 0;
        for (Map.Entry<Item, Double> entry : back.entrySet()) {
            double difference = entry.getValue() - spent.getOrDefault(entry.getKey(), 0.0);
            if (difference < -1e-9) return false;
            extra += difference;
        }
        // Unforging must return at least every item the other recipe spends, per item made, and
        // strictly more in total.
        return extra > 1e-9;
    }

    /** Simulates rounds of unforging everything in the bag through the table,
     * starting from SCALE batches of the item, and reports whether more of the
     * item comes back than went in. */
    private static boolean loopGains(Item item, Map<Item, Choice> table) {
        // Starting with SCALE whole batches (72 × need) gives the loop room to split into other
        // recipes' batch sizes. With need 4 the bag starts at 288, so any result count that
        // divides 72 comes out even on the first pass.
        long start = table.get(item).need() * SCALE;
        Map<Item, Long> bag = new HashMap<>();
        bag.put(item, start);
        for (int step = 0; step < 32; step++) {
            boolean moved = false;
            for (Item held : List.copyOf(bag.keySet())) {
                // After the first pass the item itself is never unforged again. That lets the bag
                // collect what came back, so the count can be compared with start.
                if (held == item && step > 0) continue;
                Choice choice = table.get(held);
                long count = bag.getOrDefault(held, 0L);
                if (choice == null || count < choice.need()) continue;
                long times = count / choice.need();
                if (count - times * choice.need() == 0) bag.remove(held);
                else bag.put(held, count - times * choice.need());
                for (ItemStack stack : choice.ingredients())
                    bag.merge(stack.m_41720_(), times, Long::sum);
                moved = true;
            }
            long back = bag.getOrDefault(item, 0L);
            // Ahead if more came back than went in, or the same amount plus other items.
            if (back > start || (back == start && bag.size() > 1)) return true;
            // When nothing moved, or the item came back exactly with nothing else, later rounds
            // cannot change the verdict, so the simulation stops early.
            if (back == start || !moved) return false;
            // A count past 2^50 means the loop is growing without bound. The simulation stops and
            // reports no gain rather than risk overflowing a long in later rounds.
            for (long count : bag.values()) if (count > (1L << 50)) return false;
        }
        return false;
    }

    private Unforging() { }
}
