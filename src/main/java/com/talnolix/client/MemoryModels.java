package com.talnolix.client;

import com.talnolix.TalnoLix;
import com.talnolix.memory.MemoryDef;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Client: registers one baked model per memory model definition
 * (models/item/memory/*.json in any namespace) and swaps them onto every
 * vanilla item model, the trident-in-hand and the memory armour pieces,
 * whenever the stack carries a memory id.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MemoryModels {

    private static final String FOLDER = "models/item/memory";

    /** Model ids discovered in pass 1, consumed in pass 2 (the bake runs in between). */
    private static final Set<ResourceLocation> MEMORY_MODELS = new HashSet<>();

    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Events can fire again on a resource reload; clearing first stops ids from a previous
        // pack set from being looked up later.
        MEMORY_MODELS.clear();
        Minecraft.m_91087_().m_91098_()
                .m_214159_(FOLDER, rl -> rl.m_135815_().endsWith(".json")).keySet()
                .forEach(file -> {
                    // file: namespace:models/item/memory/<name>.json -> model namespace:item/memory/<name>
                    String path = file.m_135815_();
                    // Strips the folder prefix plus its slash and the ".json" suffix, so
                    // "models/item/memory/ember.json" gives "ember"; subfolders stay in the name.
                    String name = path.substring(FOLDER.length() + 1, path.length() - ".json".length());
                    ResourceLocation model = new ResourceLocation(file.m_135827_(), "item/memory/" + name);
                    MEMORY_MODELS.add(model);
                    event.register(model);
                });
    }

    @SubscribeEvent
    public static void wrapItemModels(ModelEvent.ModifyBakingResult event) {
        Map<ResourceLocation, BakedModel> models = event.getModels();

        // Bare model location -> baked model.
        Map<ResourceLocation, BakedModel> byMemory = new HashMap<>();
        for (ResourceLocation rl : MEMORY_MODELS) {
            BakedModel m = models.get(rl);
            // Drops the "item/memory/" prefix so keys match memory ids directly, e.g.
            // "ns:item/memory/ember" becomes "ns:ember".
            String name = rl.m_135815_().substring("item/memory/".length());
            // A model that was registered but failed to bake is absent and is left out, so such
            // stacks keep their vanilla look.
            if (m != null) byMemory.put(new ResourceLocation(rl.m_135827_(), name), m);
        }
        // With no memory models there is nothing to swap in, and vanilla models are left
        // unwrapped.
        if (byMemory.isEmpty()) return;

        // Every vanilla item.
        for (ResourceLocation item : ForgeRegistries.ITEMS.getKeys()) {
            // Only the "minecraft" namespace is wrapped; items from other mods keep their own
            // models.
            if (!"minecraft".equals(item.m_135827_())) continue;
            wrap(models, new ModelResourceLocation(item, "inventory"), byMemory);
        }
        // The in-hand trident model is not a registry item.
        wrap(models, new ModelResourceLocation(
                new ResourceLocation("minecraft", "trident_in_hand"), "inventory"), byMemory);
        // Our own memory armour pieces.
        for (String piece : new String[] {
                "memory_helmet", "memory_chestplate",
                "memory_leggings", "memory_boots" }) {
            wrap(models, new ModelResourceLocation(
                    TalnoLix.id(piece), "inventory"), byMemory);
        }
    }

    private static void wrap(Map<ResourceLocation, BakedModel> models,
                             ModelResourceLocation key, Map<ResourceLocation, BakedModel> byMemory) {
        BakedModel original = models.get(key);
        // Keys with no baked model are skipped rather than adding a wrapper around null.
        if (original != null) models.put(key, new Wrapped(original, byMemory));
    }

    /** Swaps to the memory's baked model when the stack carries a memory id; otherwise
     *  defers to the original overrides chain. */
    private static final class Wrapped extends BakedModelWrapper<BakedModel> {

        private final ItemOverrides overrides;

        Wrapped(BakedModel original, Map<ResourceLocation, BakedModel> byMemory) {
            super(original);
            // Captured before wrapping so the fallback uses the original overrides, not this
            // wrapper's.
            ItemOverrides vanilla = original.m_7343_();
            this.overrides = new ItemOverrides() {
                @Override
                @Nullable
                public BakedModel m_173464_(BakedModel model, ItemStack stack, @Nullable ClientLevel level,
                                            @Nullable LivingEntity entity, int seed) {
                    ResourceLocation id = MemoryDef.memoryId(stack);
                    BakedModel memory = null;
                    // A per-slot model (<name>_<slot>) wins for armour; the plain name is the fallback.
                    if (id != null && stack.m_41720_() instanceof ArmorItem armor) {
                        memory = byMemory.get(new ResourceLocation(id.m_135827_(),
                                id.m_135815_() + "_" + armor.m_266204_().m_266355_()));
                    }
                    // Armour without a per-slot model, and every non-armour item, falls back to
                    // the plain memory id.
                    if (memory == null && id != null) memory = byMemory.get(id);
                    if (memory != null) {
                        // The memory model's own overrides still run, so predicates in its JSON
                        // work; a null result falls back to the memory model itself.
                        BakedModel resolved = memory.m_7343_().m_173464_(memory, stack, level, entity, seed);
                        return resolved != null ? resolved : memory;
                    }
                    // No memory id, or no model for it, passes through to the vanilla chain with
                    // the original model.
                    return vanilla.m_173464_(original, stack, level, entity, seed);
                }
            };
        }

        @Override
        public ItemOverrides m_7343_() {
            return overrides;
        }
    }

    private MemoryModels() {}
}
