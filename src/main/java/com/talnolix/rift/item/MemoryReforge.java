/*
 * Grades Memory items in the anvil and turns the grade into a percentage bonus on the attribute
 * modifiers the Memory already has. anvil writes the grade into the output copy's tag. taken then
 * banks it by nonce in both the static BY_NONCE map and the Book saved data, keeping the higher of
 * the old and new values. started fills BY_NONCE from the book and stopped empties it. gradeOf
 * reads the stack tag first and falls back to BY_NONCE, and the attribute, curio and tooltip
 * handlers all read the grade through it.
 */
package com.talnolix.rift.item;

import com.google.common.collect.ImmutableSet;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryLoader;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;

/**
 * Memory grading — upgrading a Memory in the anvil with a RiftSteel ingot,
 * a Cinder ingot or an Awakened Soul Shard writes a grade onto it; once the
 * result is taken, the grade is also banked by the Memory's nonce in a world
 * SavedData. A grade above zero adds a percentage multiplier to every attribute
 * the Memory already grants, both as an item and as a curio.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class MemoryReforge {

    public static final String TAG = "ssr_grade";
    /**
     * All five tables are indexed by grade 0..3, where 0 means ungraded; gradeOf clamps to that
     * range, so no lookup goes out of bounds.
     */
    private static final String[] NAMES = {"", "Gilded", "Radiant", "Mythic"};
    /**
     * Applied as PCT/100 with MULTIPLY_TOTAL, so grade 2 multiplies each boosted attribute's total
     * by 1.16.
     */
    private static final int[] PCT = {0, 8, 16, 25};                            // % attribute boost
    /**
     * The right slot must hold at least this many items, and exactly this many are consumed; for
     * example, Radiant takes 4 Cinder ingots and Mythic takes 6 soul shards.
     */
    private static final int[] COUNT = {0, 4, 4, 6};                            // material count required
    private static final int[] LEVELS = {0, 8, 16, 28};
    private static final ChatFormatting[] COLORS = {
            ChatFormatting.GRAY, ChatFormatting.YELLOW, ChatFormatting.AQUA, ChatFormatting.LIGHT_PURPLE};

    private MemoryReforge() {
    }

    private static final class Book extends SavedData {
        final Map<Long, Integer> grades = new ConcurrentHashMap<>();

        /**
         * Parses each key back as the decimal nonce that m_7176_ wrote with Long.toString, paired
         * with its int grade.
         */
        static Book load(CompoundTag t) {
            Book b = new Book();
            CompoundTag g = t.m_128469_("g");
            for (String k : g.m_128431_()) b.grades.put(Long.parseLong(k), g.m_128451_(k));
            return b;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            CompoundTag g = new CompoundTag();
            grades.forEach((k, v) -> g.m_128405_(Long.toString(k), v));
            t.m_128365_("g", g);
            return t;
        }
    }

    /**
     * In-memory mirror of the book, read by gradeOf on every lookup so that path needs no server;
     * it is filled only between started and stopped.
     */
    private static final Map<Long, Integer> BY_NONCE = new ConcurrentHashMap<>();

    /**
     * Book::load is used when saved data exists under this name, and Book::new otherwise.
     */
    private static Book book(MinecraftServer s) {
        return s.m_129783_().m_8895_().m_164861_(Book::load, Book::new, "ssriftbound_memory_grades");
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent e) {
        BY_NONCE.clear();
        BY_NONCE.putAll(book(e.getServer()).grades);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        BY_NONCE.clear();
    }

    public static int gradeOf(ItemStack stack) {
        if (stack.m_41619_() || !MemoryDef.isMemory(stack)) return 0;
        int banked = stack.m_41782_() ? stack.m_41783_().m_128451_(TAG) : 0;
        // Only a stored grade of 0 consults the bank, so a grade on the stack wins over the banked
        // one. A nonce of 0 is never looked up, matching taken, which never banks it.
        if (banked == 0) {
            long n = MemoryDef.nonce(stack);
            if (n != 0L) banked = BY_NONCE.getOrDefault(n, 0);
        }
        // A stored 5 reads as 3, and a negative value reads as 0.
        return Math.max(0, Math.min(3, banked));
    }

    /** Epic-only gate for the Mythic tier. */
    private static boolean epic(ItemStack stack) {
        // An id that MemoryLoader does not know yields null and counts as not epic.
        MemoryDef def = MemoryLoader.get(MemoryDef.memoryId(stack));
        return def != null && def.rarity() == Rarity.EPIC;
    }

    private static int materialGrade(ItemStack mat) {
        if (mat.m_150930_(RiftItems.RIFTSTEEL_INGOT.get())) return 1;
        if (mat.m_150930_(RiftItems.CINDER_INGOT.get())) return 2;
        Item soulShard = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("shadowslave", "awakened_soul_shard"));
        if (soulShard != null && mat.m_150930_(soulShard)) return 3;
        return 0;
    }

    @SubscribeEvent
    public static void anvil(AnvilUpdateEvent e) {
        ItemStack in = e.getLeft();
        ItemStack mat = e.getRight();
        if (in.m_41619_() || !MemoryDef.isMemory(in)) return;
        int grade = materialGrade(mat);
        // Upgrades only: the material's grade must be above the current one, so a RiftSteel ingot
        // on a Radiant Memory does nothing. Grades can be skipped, for example 0 straight to 2.
        if (grade == 0 || gradeOf(in) >= grade) return;
        if (grade == 3 && !epic(in)) return;
        if (mat.m_41613_() < COUNT[grade]) return;
        // The output is a copy that carries the new grade; the anvil applies the material and
        // level costs set below.
        ItemStack out = in.m_41777_();
        out.m_41784_().m_128405_(TAG, grade);
        e.setOutput(out);
        e.setMaterialCost(COUNT[grade]);
        e.setCost(LEVELS[grade]);
    }

    @SubscribeEvent
    public static void taken(AnvilRepairEvent e) {
        ItemStack out = e.getOutput();
        if (out.m_41619_() || !MemoryDef.isMemory(out) || !out.m_41782_()) return;
        if (e.getEntity().m_9236_().m_5776_()) return;
        int grade = out.m_41783_().m_128451_(TAG);
        long n = MemoryDef.nonce(out);
        // With a nonce of 0 or no server, nothing is banked, and the grade lives only on the item
        // tag.
        if (grade <= 0 || n == 0L || e.getEntity().m_20194_() == null) return;
        // Merging with max keeps the highest grade ever banked for a nonce, in both maps, so a
        // lower value never replaces a higher one.
        BY_NONCE.merge(n, grade, Math::max);
        Book b = book(e.getEntity().m_20194_());
        b.grades.merge(n, grade, Math::max);
        b.m_77762_();
    }

    @SubscribeEvent
    public static void attributes(ItemAttributeModifierEvent e) {
        ItemStack stack = e.getItemStack();
        int grade = gradeOf(stack);
        if (grade == 0) return;
        // Snapshot first: addModifier mutates the multimap and would invalidate an iterator.
        for (Attribute attr : ImmutableSet.copyOf(e.getModifiers().keySet())) {
            ResourceLocation key = ForgeRegistries.ATTRIBUTES.getKey(attr);
            if (key == null) continue;
            // A name-based UUID per slot and attribute gives the same id every time the event
            // fires. The bonus therefore replaces itself rather than stacking, and pieces worn in
            // other slots keep their own.
            UUID id = UUID.nameUUIDFromBytes(("ssr_grade:" + e.getSlotType() + ":" + key).getBytes());
            // Example: a Mythic Memory with an attack damage modifier gets a second modifier of
            // 0.25 MULTIPLY_TOTAL, which raises that total by 25%. Attributes with no modifier on
            // the item get nothing.
            e.addModifier(attr, new AttributeModifier(id, "Memory grade", PCT[grade] / 100.0,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    @SubscribeEvent
    public static void curioAttributes(CurioAttributeModifierEvent e) {
        int grade = gradeOf(e.getItemStack());
        if (grade == 0) return;
        for (Attribute attr : ImmutableSet.copyOf(e.getModifiers().keySet())) {
            ResourceLocation key = ForgeRegistries.ATTRIBUTES.getKey(attr);
            if (key == null) continue;
            // Keyed by the event's curio UUID instead of a slot, so each curio slot gets a stable,
            // separate id per attribute.
            UUID id = UUID.nameUUIDFromBytes(("ssr_grade:" + e.getUuid() + ":" + key).getBytes());
            e.addModifier(attr, new AttributeModifier(id, "Memory grade", PCT[grade] / 100.0,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent e) {
        int grade = gradeOf(e.getItemStack());
        if (grade > 0) {
            // Inserted at index 1, right after the first tooltip line, for example "Radiant (+16%
            // attributes)" in aqua.
            e.getToolTip().add(1, Component.m_237113_(NAMES[grade] + " (+" + PCT[grade] + "% attributes)")
                    .m_130940_(COLORS[grade]));
        }
    }

}
