package com.talnolix.memory;

import com.talnolix.TalnoLix;
import com.talnolix.artisan.Provisions;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

public final class CraftedMemories {

    /**
     * Whether a single, non-stackable tool, weapon or wearable can be forged into a memory.
     * Items carrying stored contents cannot.
     */
    public static boolean canCraft(ItemStack stack) {
        // Empty stacks, stacks that already are memories and anything that stacks past one are
        // refused before the tag is read.
        if (stack.m_41619_() || MemoryDef.isMemory(stack) || stack.m_41741_() != 1) return false;
        CompoundTag tag = stack.m_41783_();
        // Containers that keep their contents in "BlockEntityTag" or "Items" are refused, so a
        // memory never carries other items inside it.
        if (tag != null && (tag.m_128441_("BlockEntityTag") || tag.m_128441_("Items"))) return false;
        Item item = stack.m_41720_();
        return item instanceof TieredItem
                || item instanceof ArmorItem
                || item instanceof ProjectileWeaponItem
                || item instanceof ShieldItem
                || item instanceof TridentItem
                || item instanceof ElytraItem
                || item instanceof FishingRodItem
                || item instanceof ShearsItem;
    }

    /** Crafted memories the player holds, on the body or in the vault. */
    public static int count(SoulData data) {
        int count = 0;
        for (MemoryEntry entry : data.getVault()) if (entry.isCrafted()) count++;
        for (MemoryEntry entry : data.getMemories()) if (entry.isCrafted()) count++;
        return count;
    }

    /** What {@link #forge} produced, and whether it reached the vault. */
    public record Forged(MemoryEntry entry, boolean inVault) {}

    /**
     * Turns a single copy of the held item into a memory: repaired, without the Unbreakable flag and
     * with the player's queued enchantments applied. It goes to the vault when the soul already
     * holds 85 memories or more.
     */
    public static Forged forge(ServerPlayer sp, ItemStack held) {
        // Only one item is copied, so the held stack itself is left untouched by the rest of the
        // forging.
        ItemStack copy = held.m_255036_(1);
        // Damage is reset to zero, so the memory always starts fully repaired.
        copy.m_41721_(0);
        copy.m_41749_("Unbreakable");

        // queued enchantments go onto the copy
        MemoryVault.applyQueued(sp, copy);

        // A zero roll becomes 1 and any other roll has its sign bit cleared, so the hex suffix is
        // never negative; a roll of -1, for example, gives 7fffffffffffffff.
        long raw = sp.m_217043_().m_188505_();
        ResourceLocation id = TalnoLix.id(PREFIX + Long.toHexString(raw == 0 ? 1 : raw & 0x7fffffffffffffffL));
        ResourceLocation item = ForgeRegistries.ITEMS.getKey(copy.m_41720_());
        MemoryEntry entry = new MemoryEntry(id, item, 1, 0);

        // the item's saved form and its name are kept on the entry
        entry.crafted = copy.m_41739_(new CompoundTag());
        entry.name = copy.m_41786_().getString();

        // Without soul data the check counts as false and the entry goes to the body list.
        boolean toVault = SoulDataHelper.get(sp).map(data -> data.getMemories().size() >= 85).orElse(false);
        if (toVault) MemoryVault.put(sp, entry);
        else SoulDataHelper.modify(sp, data -> data.getMemories().add(entry));
        return new Forged(entry, toVault);
    }

    /**
     * Forged ids are this prefix followed by the random hex suffix.
     */
    public static final String PREFIX = "crafted_";

    /** Builds the item of a crafted memory. Higher tiers raise the item's own enchantments. */
    public static ItemStack createStack(MemoryEntry entry, UUID owner, long nonce) {
        // Provision entries are built elsewhere and skip every step below.
        if (entry.provision) return Provisions.createStack(entry, owner, nonce);
        ItemStack stack = base(entry, entry.tier);
        MemoryGrowth.Plan plan = growth(entry, stack, entry.tier, entry.level);

        MemoryGrowth.enchant(stack, plan);
        if (!plan.buffs().isEmpty()) {
            CompoundTag tag = stack.m_41783_();
            // Adding one attribute modifier hides the item's default attributes, so those defaults
            // are copied in first unless the item already lists its own.
            if (tag == null || !tag.m_128441_("AttributeModifiers")) {
                for (EquipmentSlot slot : EquipmentSlot.values())
                    stack.m_41720_().m_7167_(slot).forEach((attr, mod) -> stack.m_41643_(attr, mod, slot));
            }
            plan.buffs().forEach((buff, amount) -> stack.m_41643_(buff.attribute(),
                    MemoryGrowth.modifier(entry.id, buff, plan.amount(buff), plan.slot().m_20751_()), plan.slot()));
        }

        CompoundTag root = stack.m_41784_();
        // The Unbreakable flag is set after forge removed it, so only the summoned stack is
        // unbreakable, never the stored copy.
        root.m_128379_("Unbreakable", true);
        // This mark ties the stack to its memory id, its owner and this summon's nonce.
        CompoundTag mark = new CompoundTag();
        mark.m_128359_("id", entry.id.toString());
        mark.m_128362_("owner", owner);
        mark.m_128356_("nonce", nonce);
        root.m_128365_("shadowslave_memory", mark);

        stack.m_41714_(entry.displayName().m_6881_()
                .m_130938_(style -> style.m_131140_(ChatFormatting.LIGHT_PURPLE).m_131155_(false)));
        MemoryDef.writeLore(stack, "memory.shadowslave.crafted_lore", entry.tier, entry.level);

        // the original item's lore is appended after the memory's
        CompoundTag was = entry.crafted.m_128441_("tag") ? entry.crafted.m_128469_("tag").m_128469_("display") : new CompoundTag();
        if (was.m_128441_("Lore")) {
            // List type 8 is string tags; the memory lore is read back and the old lines are added
            // after it.
            ListTag lines = stack.m_41698_("display").m_128437_("Lore", 8);
            lines.addAll(was.m_128437_("Lore", 8));
            stack.m_41698_("display").m_128365_("Lore", lines);
        }
        return stack;
    }

    private static ItemStack base(MemoryEntry entry, int tier) {
        // A copy is parsed so that raising enchantments never changes the saved entry.
        ItemStack stack = ItemStack.m_41712_(entry.crafted.m_6426_());
        if (tier > 1) {
            Map<Enchantment, Integer> enchants = EnchantmentHelper.m_44831_(stack);
            // Each enchantment rises by tier minus one; a level 2 enchantment at tier 3 becomes
            // level 4.
            enchants.replaceAll((enchant, level) -> level + tier - 1);
            EnchantmentHelper.m_44865_(enchants, stack);
        }
        return stack;
    }

    /**
     * Works out the growth plan without building the whole stack, using the same tier-adjusted
     * base item.
     */
    public static MemoryGrowth.Plan growth(MemoryEntry entry, int tier, int level) {
        return growth(entry, base(entry, tier), tier, level);
    }

    /** The growth plan for a crafted memory's item at the given tier and level. */
    private static MemoryGrowth.Plan growth(MemoryEntry entry, ItemStack stack, int tier, int level) {
        // With no definition available, the use is derived from the item alone.
        MemoryGrowth.Use use = MemoryGrowth.useOf(stack.m_41720_(), null);
        return MemoryGrowth.plan(entry.id, "", stack, use, MemoryGrowth.slotOf(stack.m_41720_(), use, false), tier, level);
    }

    private CraftedMemories() {}
}
