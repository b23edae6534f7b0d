/*
 * Declares seven backpack tiers as block and item registry entries and exposes them as ordered
 * lists for the client code. Blocks go through this class's own BLOCKS register, while items go
 * into a register passed to registerItems, which fills the static item fields.
 * addToBackpackBlockEntityType then uses reflection to add these blocks to the valid-block set of
 * ModBlocks.BACKPACK_TILE_TYPE, so it must run after both registries are populated, since it calls
 * get() on their entries.
 */
package com.talnolix.backpacks.tier;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlock;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModBlocks;

public final class BackpackTiers {

    /**
     * Entries in this ssbackpackupgrades register are created only once the register is hooked to
     * the mod event bus.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "ssbackpackupgrades");

    /**
     * The float given to BackpackBlock is 1200 for the riftsteel and cinderforged blocks and
     * 3600000 for the other five.
     */
    public static final RegistryObject<BackpackBlock> RIFTSTEEL_BLOCK = BLOCKS.register("riftsteel_backpack", () -> new BackpackBlock(1200.0F));
    public static final RegistryObject<BackpackBlock> CINDER_BLOCK = BLOCKS.register("cinderforged_backpack", () -> new BackpackBlock(1200.0F));
    public static final RegistryObject<BackpackBlock> TRANSCENDENT_BLOCK = BLOCKS.register("transcendent_backpack", () -> new BackpackBlock(3600000.0F));
    public static final RegistryObject<BackpackBlock> SUPREME_BLOCK = BLOCKS.register("supreme_backpack", () -> new BackpackBlock(3600000.0F));
    public static final RegistryObject<BackpackBlock> SACRED_BLOCK = BLOCKS.register("sacred_backpack", () -> new BackpackBlock(3600000.0F));
    public static final RegistryObject<BackpackBlock> DIVINE_BLOCK = BLOCKS.register("divine_backpack", () -> new BackpackBlock(3600000.0F));
    public static final RegistryObject<BackpackBlock> GODSLAYER_BLOCK = BLOCKS.register("godslayer_backpack", () -> new BackpackBlock(3600000.0F));

    /**
     * These stay null until registerItems assigns them, so items() cannot be called before that:
     * List.of rejects null elements.
     */
    public static RegistryObject<Item> RIFTSTEEL;
    public static RegistryObject<Item> CINDER;
    public static RegistryObject<Item> TRANSCENDENT;
    public static RegistryObject<Item> SUPREME;
    public static RegistryObject<Item> SACRED;
    public static RegistryObject<Item> DIVINE;
    public static RegistryObject<Item> GODSLAYER;

    private BackpackTiers() {}

    /** Registers the seven fire-resistant backpack items, wired to their backing blocks. */
    public static void registerItems(DeferredRegister<Item> items) {
        // Each item pairs with the block of the same registry name. The two int suppliers rise by
        // tier from 132 and 8 up to 192 and 14, with 144 repeated for cinderforged and
        // transcendent. Every item applies m_41486_ to its properties.
        RIFTSTEEL    = items.register("riftsteel_backpack",    () -> new BackpackItem(() -> 132, () -> 8,  RIFTSTEEL_BLOCK,    p -> p.m_41486_()));
        CINDER       = items.register("cinderforged_backpack", () -> new BackpackItem(() -> 144, () -> 9,  CINDER_BLOCK,       p -> p.m_41486_()));
        TRANSCENDENT = items.register("transcendent_backpack", () -> new BackpackItem(() -> 144, () -> 10, TRANSCENDENT_BLOCK, p -> p.m_41486_()));
        SUPREME      = items.register("supreme_backpack",      () -> new BackpackItem(() -> 156, () -> 11, SUPREME_BLOCK,      p -> p.m_41486_()));
        SACRED       = items.register("sacred_backpack",       () -> new BackpackItem(() -> 168, () -> 12, SACRED_BLOCK,       p -> p.m_41486_()));
        DIVINE       = items.register("divine_backpack",       () -> new BackpackItem(() -> 180, () -> 13, DIVINE_BLOCK,       p -> p.m_41486_()));
        GODSLAYER    = items.register("godslayer_backpack",    () -> new BackpackItem(() -> 192, () -> 14, GODSLAYER_BLOCK,    p -> p.m_41486_()));
    }

    public static List<Supplier<? extends Item>> items() {
        // Same order as blocks(), so index i in one list matches index i in the other.
        return List.of(RIFTSTEEL, CINDER, TRANSCENDENT, SUPREME, SACRED, DIVINE, GODSLAYER);
    }

    public static List<Supplier<? extends Block>> blocks() {
        return List.of(RIFTSTEEL_BLOCK, CINDER_BLOCK, TRANSCENDENT_BLOCK, SUPREME_BLOCK,
                SACRED_BLOCK, DIVINE_BLOCK, GODSLAYER_BLOCK);
    }

    /**
     * Adds the new backpack blocks to the Sophisticated Backpacks backpack block-entity type's
     * valid-block set, so placed new-tier backpacks get a block entity.
     * <p>
     * The first Set field of {@link BlockEntityType} is found by type rather than by name, copied,
     * extended with our blocks and written back. If anything fails it logs and does nothing rather
     * than crashing.
     */
    @SuppressWarnings("unchecked")
    public static void addToBackpackBlockEntityType() {
        try {
            BlockEntityType<?> type = ModBlocks.BACKPACK_TILE_TYPE.get();
            Field field = null;
            for (Field f : BlockEntityType.class.getDeclaredFields()) {
                if (Set.class.isAssignableFrom(f.getType())) {
                    field = f;
                    break;
                }
            }
            // When no Set-typed field is found, this returns without logging and leaves the type
            // unchanged.
            if (field == null) {
                return;
            }
            field.setAccessible(true);
            // The current set is copied into a HashSet and the copy is written back, so adding
            // works even if the stored set does not accept additions. Duplicates are ignored, so a
            // second call changes nothing.
            Set<Block> blocks = new HashSet<>((Set<Block>) field.get(type));
            for (Supplier<? extends Block> b : blocks()) {
                blocks.add(b.get());
            }
            field.set(type, blocks);
        } catch (Exception e) {
            // Any exception, including one thrown by the get() calls, is printed to standard error
            // and swallowed, so mod loading continues.
            System.err.println("Shadow Slave backpacks: could not add the new backpack blocks: " + e);
        }
    }
}
