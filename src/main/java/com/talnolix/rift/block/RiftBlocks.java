/*
 * Declares the decor blocks in the ssriftbound namespace, each through reg, which registers the
 * block, registers a matching BlockItem in RiftRegistry.ITEMS and hands that item to RiftItems.
 * The material helpers build metal, stone and wood properties, and box builds shapes in sixteenths
 * of a block. The static fields run reg while the class initialises, so calling the empty init is
 * what triggers every registration.
 */
package com.talnolix.rift.block;

import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.item.RiftItems;

import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Decor blocks, each registered together with its block item. */
public final class RiftBlocks {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "ssriftbound");

    /**
     * Calling this loads the class, which runs every field initialiser below and therefore every
     * reg call.
     */
    public static void init() {}

    private RiftBlocks() {}

    private static BlockBehaviour.Properties metal(int light) {
        // Metal passes 3.0 and 6.0 to m_60913_, where stone passes 2.5 and 6.0 and wood 1.5 and
        // 3.0. The lambda returns the given light for every state.
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_)
                .m_60913_(3.0f, 6.0f).m_60918_(SoundType.f_56743_).m_60955_()
                .m_60953_(s -> light);
    }

    private static BlockBehaviour.Properties stone(int light) {
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_)
                .m_60913_(2.5f, 6.0f).m_60918_(SoundType.f_56742_).m_60955_()
                .m_60953_(s -> light);
    }

    private static BlockBehaviour.Properties wood() {
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_)
                .m_60913_(1.5f, 3.0f).m_60918_(SoundType.f_56736_).m_60955_();
    }

    private static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        // Coordinates run 0 to 16 per axis, so box(2, 0, 2, 14, 12, 14) is 12 wide, 12 high and
        // centred horizontally.
        return Block.m_49796_(x0, y0, z0, x1, y1, z1);
    }

    /** Registers the block and its block item, and hands the item to
     *  RiftItems, so a new decor block is a single declaration below. */
    private static RegistryObject<Block> reg(String id, Supplier<Block> s) {
        // The item supplier calls b.get() lazily, so it runs only when the item register fills,
        // after the block exists; calling it eagerly here would fail.
        RegistryObject<Block> b = BLOCKS.register(id, s);
        // Block and item share one id, so every decor block gets exactly one item, and reusing an
        // id would produce a duplicate registration in both registers.
        RegistryObject<Item> item = RiftRegistry.ITEMS.register(id,
                () -> new BlockItem(b.get(), new Item.Properties()));
        RiftItems.addExtra(id, item);
        return b;
    }

    // --- decor ------------------------------------------------------------
    public static final RegistryObject<Block> RIFTSTEEL_BRAZIER = reg("riftsteel_brazier",
            () -> new DecorBlock(metal(13), box(2, 0, 2, 14, 12, 14), DecorBlock.Fx.FLAME));
    /**
     * Chaining m_60918_ after metal replaces the metal sound for this block only; the two
     * coal-style braziers otherwise differ in light (13 vs 15) and particles.
     */
    public static final RegistryObject<Block> CINDER_BRAZIER = reg("cinder_brazier",
            () -> new DecorBlock(metal(15).m_60918_(SoundType.f_56725_), box(2, 0, 2, 14, 12, 14),
                    DecorBlock.Fx.SOUL_FLAME));
    public static final RegistryObject<Block> RUNE_PILLAR = reg("rune_pillar",
            () -> new DecorBlock(stone(0), box(2, 0, 2, 14, 16, 14), DecorBlock.Fx.NONE));
    public static final RegistryObject<Block> SEAM_ALTAR = reg("seam_altar",
            () -> new DecorBlock(stone(7), box(0, 0, 0, 16, 10, 16), DecorBlock.Fx.ARCANE));
    public static final RegistryObject<Block> RELIC_PEDESTAL = reg("relic_pedestal",
            () -> new DecorBlock(stone(10), box(3, 0, 3, 13, 15, 13), DecorBlock.Fx.ARCANE));
    /**
     * The shape spans 5 to 14 in x but 5 to 11 in z, making it off-centre along x, matching
     * DecorBlock's +0.4 x particle offset.
     */
    public static final RegistryObject<Block> LANTERN_POST = reg("lantern_post",
            () -> new DecorBlock(metal(15), box(5, 0, 5, 14, 15, 11), DecorBlock.Fx.LANTERN));
    /**
     * This is a Facing variant, but its square 5-to-11 footprint looks the same from every side.
     */
    public static final RegistryObject<Block> WAR_BANNER = reg("war_banner",
            () -> new DecorBlock.Facing(wood(), box(5, 0, 5, 11, 16, 11), DecorBlock.Fx.NONE));
    public static final RegistryObject<Block> BROKEN_COLUMN = reg("broken_column",
            () -> new DecorBlock(stone(0), box(2, 0, 2, 14, 10, 14),
                    DecorBlock.Fx.NONE));
    /**
     * The throne is full width in x and 1 to 15 in z, and because the shape is not rotated, an
     * east or west facing keeps this same footprint.
     */
    public static final RegistryObject<Block> REGENTS_THRONE = reg("regents_throne",
            () -> new DecorBlock.Facing(stone(0),
                    box(0, 0, 1, 16, 16, 15), DecorBlock.Fx.NONE));
    /**
     * Only the sound is overridden here, and light 9 gives a glow between the altar's 7 and the
     * pedestal's 10.
     */
    public static final RegistryObject<Block> RIFT_CRYSTAL_CLUSTER = reg("rift_crystal_cluster",
            () -> new DecorBlock(stone(9).m_60918_(SoundType.f_154655_), box(2, 0, 2, 14, 15, 14),
                    DecorBlock.Fx.ARCANE));
    public static final RegistryObject<Block> STANDING_STONE = reg("standing_stone",
            () -> new DecorBlock(stone(0), box(3, 0, 3, 13, 16, 13), DecorBlock.Fx.NONE));
    /** Thorny tangle without collision: slows whatever walks through and hurts it while it moves. */
    public static final RegistryObject<Block> BRIAR_TANGLE = reg("briar_tangle",
            () -> new DecorBlock(wood().m_60910_().m_60918_(SoundType.f_56757_),
                    box(1, 0, 1, 15, 13, 15), DecorBlock.Fx.THORN));
}
