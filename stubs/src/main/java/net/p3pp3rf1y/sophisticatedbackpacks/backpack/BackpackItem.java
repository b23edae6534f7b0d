// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.api.IBackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;

/** A backpack: a block item whose stacks carry a storage (the backpack wrapper capability). */
public class BackpackItem extends net.minecraft.world.item.BlockItem {
    private final IntSupplier numberOfSlots, numberOfUpgradeSlots;

    public BackpackItem(IntSupplier numberOfSlots, IntSupplier numberOfUpgradeSlots, Supplier<? extends BackpackBlock> blockSupplier,
                        UnaryOperator<Item.Properties> updateProperties) {
        super(blockSupplier.get(), updateProperties.apply(new Item.Properties().m_41487_(1)));
        this.numberOfSlots = numberOfSlots; this.numberOfUpgradeSlots = numberOfUpgradeSlots;
    }
    public int getNumberOfSlots() { return numberOfSlots.getAsInt(); }
    public int getNumberOfUpgradeSlots() { return numberOfUpgradeSlots.getAsInt(); }

    /** inventoryTick: a carried backpack ticks its upgrades. */
    @Override
    public void m_6883_(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {
        stack.getCapability(CapabilityBackpackWrapper.BACKPACK_WRAPPER_CAPABILITY).ifPresent(w -> ((BackpackWrapper) w).tickUpgrades(entity, level, entity.m_20183_()));
    }

    /** useOn: sneaking, the backpack is placed as its block, whose block entity holds it; else nothing (use opens it). */
    @Override
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext ctx) {
        net.minecraft.world.entity.player.Player player = ctx.m_43723_();
        if (player == null || !player.m_6144_()) return net.minecraft.world.InteractionResult.PASS;
        ItemStack backpack = ctx.m_43722_().m_41777_();
        net.minecraft.core.BlockPos pos = new net.minecraft.world.item.context.BlockPlaceContext(ctx).m_8083_();
        net.minecraft.world.InteractionResult result = super.m_6225_(ctx);
        if (result.m_19077_() && ctx.m_43725_().m_7702_(pos) instanceof BackpackBlockEntity be) be.setBackpack(backpack);
        return result;
    }

    /** use: opens the backpack's menu (its inventory and upgrade slots). */
    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && hand == net.minecraft.world.InteractionHand.MAIN_HAND && player instanceof net.minecraft.server.level.ServerPlayer sp)
            net.minecraftforge.network.NetworkHooks.openScreen(sp, new net.minecraft.world.SimpleMenuProvider(
                    (id, inv, p) -> new net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer(id, inv), stack.m_41786_()));
        return net.minecraft.world.InteractionResultHolder.m_19090_(stack);
    }

    /** initCapabilities: each backpack stack answers the backpack wrapper capability. */
    public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) {
        LazyOptional<IBackpackWrapper> wrapper = LazyOptional.of(() -> new BackpackWrapper(stack, getNumberOfSlots(), getNumberOfUpgradeSlots()));
        return new ICapabilityProvider() {
            @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
                return CapabilityBackpackWrapper.BACKPACK_WRAPPER_CAPABILITY.orEmpty(cap, wrapper);
            }
        };
    }
}
