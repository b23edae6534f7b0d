// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements net.minecraft.world.level.ItemLike {
    public static final UUID f_41374_ = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF"); // base attack damage
    public static final UUID f_41375_ = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3"); // base attack speed

    private final int maxStackSize, maxDamage;
    private final Rarity rarity;
    private final boolean fireResistant, canRepair;
    @Nullable private final Item craftingRemainingItem;
    @Nullable private final FoodProperties foodProperties;
    @Nullable private String descriptionId;

    public Item(Properties p) {
        this.maxStackSize = p.maxStackSize; this.maxDamage = p.maxDamage; this.rarity = p.rarity;
        this.fireResistant = p.isFireResistant; this.canRepair = p.canRepair;
        this.craftingRemainingItem = p.craftingRemainingItem; this.foodProperties = p.foodProperties;
    }

    @Override public Item m_5456_() { return this; }

    // ---- description and names
    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
            // This fallback is not cached, so the registry is asked again on each call; Minecraft
            // caches the first id it builds.
            if (id == null) return "item.unregistered_sadface";
            descriptionId = "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }
    public String m_5671_(ItemStack stack) { return m_5524_(); }
    public Component m_41466_() { return Component.m_237115_(m_5524_()); }
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); }
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {}
    public Rarity m_41460_(ItemStack stack) {
        if (!stack.m_41793_()) return rarity;
        return switch (rarity) { case COMMON, UNCOMMON -> Rarity.RARE; case RARE -> Rarity.EPIC; default -> rarity; };
    }
    public boolean m_5812_(ItemStack stack) { return stack.m_41793_(); }
    @Override public String toString() { ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this); return id == null ? super.toString() : id.m_135815_(); }

    // ---- properties
    public int m_41459_() { return maxStackSize; }
    public int m_41462_() { return maxDamage; }
    public boolean m_41465_() { return maxDamage > 0; }
    public boolean m_41475_() { return fireResistant; }
    public boolean isRepairable(ItemStack stack) { return canRepair && m_41465_(); }
    @Nullable public Item m_41469_() { return craftingRemainingItem; }
    public boolean m_41470_() { return craftingRemainingItem != null; }
    public boolean m_41472_() { return foodProperties != null; }
    @Nullable public FoodProperties m_41473_() { return foodProperties; }
    public boolean m_8120_(ItemStack stack) { return m_41459_() == 1 && m_41465_(); }
    public int m_6473_() { return 0; }
    public boolean m_6832_(ItemStack stack, ItemStack repair) { return false; }
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { return ImmutableMultimap.of(); }

    // ---- use hooks
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (m_41472_()) {
            if (player.m_36391_(m_41473_().m_38747_())) { player.m_6672_(hand); return InteractionResultHolder.m_19096_(stack); }
            return InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }
    public InteractionResult m_6225_(UseOnContext ctx) { return InteractionResult.PASS; }
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) { return m_41472_() ? entity.m_5584_(level, stack) : stack; }
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remaining) {}
    public int m_8105_(ItemStack stack) { return m_41472_() ? (m_41473_().m_38748_() ? 16 : 32) : 0; }
    public UseAnim m_6164_(ItemStack stack) { return m_41472_() ? UseAnim.EAT : UseAnim.NONE; }
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }
    public boolean m_6813_(ItemStack stack, Level level, BlockState state, net.minecraft.core.BlockPos pos, LivingEntity miner) { return false; }
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    public void m_7836_(ItemStack stack, Level level, Player player) {}
    public float m_8102_(ItemStack stack, BlockState state) { return 1.0F; }
    public boolean m_8096_(BlockState state) { return false; }

    // ---- durability bar
    public boolean m_142522_(ItemStack stack) { return stack.m_41768_(); }
    public int m_142158_(ItemStack stack) { return Math.round(13.0F - stack.m_41773_() * 13.0F / stack.m_41776_()); }
    public int m_142159_(ItemStack stack) {
        float f = Math.max(0.0F, (stack.m_41776_() - (float) stack.m_41773_()) / stack.m_41776_());
        return java.awt.Color.HSBtoRGB(f / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }

    // ---- Forge item extensions
    @Nullable public FoodProperties getFoodProperties(ItemStack stack, @Nullable LivingEntity entity) { return m_41473_(); }
    public boolean isDamageable(ItemStack stack) { return m_41465_(); }
    public int getMaxDamage(ItemStack stack) { return m_41462_(); }
    public int getMaxStackSize(ItemStack stack) { return m_41459_(); }
    public boolean hasCraftingRemainingItem(ItemStack stack) { return m_41470_(); }
    public ItemStack getCraftingRemainingItem(ItemStack stack) { return m_41470_() ? new ItemStack(m_41469_()) : ItemStack.f_41583_; }
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) { return false; }
    public int getEntityLifespan(ItemStack stack, Level level) { return 6000; }
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) { return m_7167_(slot); }
    @Nullable public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) { return null; }
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {}
    @Nullable public net.minecraftforge.common.capabilities.ICapabilityProvider initCapabilities(ItemStack stack, @Nullable net.minecraft.nbt.CompoundTag nbt) { return null; }
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return m_8096_(state); }
    public float getDestroySpeed(ItemStack stack, BlockState state) { return m_8102_(stack, state); }

    public static class Properties {
        int maxStackSize = 64, maxDamage;
        @Nullable Item craftingRemainingItem;
        Rarity rarity = Rarity.COMMON;
        @Nullable FoodProperties foodProperties;
        boolean isFireResistant, canRepair = true;

        public Properties m_41489_(FoodProperties food) { this.foodProperties = food; return this; }
        public Properties m_41487_(int n) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            this.maxStackSize = n; return this;
        }
        public Properties m_41499_(int d) { return maxDamage == 0 ? m_41503_(d) : this; }
        public Properties m_41503_(int d) { this.maxDamage = d; this.maxStackSize = 1; return this; }
        public Properties m_41495_(Item remainder) { this.craftingRemainingItem = remainder; return this; }
        public Properties m_41497_(Rarity r) { this.rarity = r; return this; }
        public Properties m_41486_() { this.isFireResistant = true; return this; }
        public Properties setNoRepair() { this.canRepair = false; return this; }
    }
}
