package com.talnolix.item;

import com.talnolix.memory.MemoryDef;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The crafted-memory armor item: its rendered look comes from the stored
 * {@code Memory}. Most memories resolve to their own tier-specific texture on
 * the vanilla armor layers; the {@link #GEO_SETS} memories render through a
 * GeckoLib armor model instead.
 *
 * The base material has zero defense and toughness.
 */
public class MemoryArmorItem extends ArmorItem implements GeoItem {

    /** Memories that render via a custom GeckoLib armor model instead of layered textures. */
    public static final java.util.Set<ResourceLocation> GEO_SETS = java.util.Set.of(
            com.talnolix.TalnoLix.id("red_wake"),
            com.talnolix.TalnoLix.id("motley_plate"),
            com.talnolix.TalnoLix.id("vermilion_scale_mail"),
            com.talnolix.TalnoLix.id("argent_scale_mail"),
            com.talnolix.TalnoLix.id("exalted_plate"));

    /** Shared material: zero durability, defense and toughness. */
    public static final ArmorMaterial MATERIAL = new ArmorMaterial() {
        // Durability 0 for every slot.
        @Override public int m_266425_(ArmorItem.Type type) { return 0; }
        @Override public int m_7366_(ArmorItem.Type type) { return 0; }
        // Enchantability 15.
        @Override public int m_6646_() { return 15; }
        @Override public SoundEvent m_7344_() { return SoundEvents.f_11679_; }
        // Empty repair ingredient, so it cannot be repaired with any item.
        @Override public Ingredient m_6230_() { return Ingredient.f_43901_; }
        @Override public String m_6082_() { return "shadowslave:memory"; }
        @Override public float m_6651_() { return 0.0f; }
        @Override public float m_6649_() { return 0.0f; }
    };

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public MemoryArmorItem(ArmorItem.Type type, Item.Properties properties) {
        // Non-stackable.
        super(MATERIAL, type, properties.m_41487_(1));
    }

    /** Per-memory layer texture, tier-specific. The geo sets return their own item
     *  armor texture; their geometry is supplied by {@link #initializeClient}. */
    @Nullable
    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        ResourceLocation id = MemoryDef.memoryId(stack);
        // A stack with no memory id gets no custom texture.
        if (id == null) return null;
        if (GEO_SETS.contains(id))
            return id.m_135827_() + ":textures/item/armor/" + id.m_135815_() + ".png";
        // Tiers above 4 share the tier 4 texture.
        int tier = Math.min(4, MemoryDef.tier(stack));
        // Leggings use layer 2 and all other slots use layer 1, matching the vanilla armor layer
        // split.
        int layer = (slot == EquipmentSlot.LEGS) ? 2 : 1;
        return id.m_135827_() + ":textures/models/armor/memory/" + id.m_135815_() + "_t" + tier + "_layer_" + layer + ".png";
    }

    @Override
    public boolean m_8120_(ItemStack stack) { return false; }

    /** Routes the geo sets to their own GeckoLib armor renderers; everything else
     *  keeps the vanilla armor model. */
    @Override
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {
        consumer.accept(new net.minecraftforge.client.extensions.common.IClientItemExtensions() {
            // One renderer per geo memory id, made lazily and reused across frames.
            private final java.util.Map<ResourceLocation, net.minecraft.client.model.HumanoidModel<?>> renderers = new java.util.HashMap<>();

            @Override
            public net.minecraft.client.model.@NotNull HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                    EquipmentSlot slot, net.minecraft.client.model.HumanoidModel<?> original) {
                ResourceLocation id = MemoryDef.memoryId(stack);
                // Non-geo memories and stacks without a memory return the vanilla model unchanged.
                if (id == null || !GEO_SETS.contains(id)) return original;
                net.minecraft.client.model.HumanoidModel<?> model =
                        renderers.computeIfAbsent(id, com.talnolix.client.renderer.MemoryGeoArmorRenderer::create);
                ((com.talnolix.client.renderer.MemoryGeoArmorRenderer) (Object) model).prepForRender(entity, stack, slot, original);
                return model;
            }
        });
    }

    @Override
    public void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
