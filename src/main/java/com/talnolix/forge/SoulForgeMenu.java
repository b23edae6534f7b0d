package com.talnolix.forge;

import com.talnolix.aspect.Aspects;
import com.talnolix.item.SoulShardItem;
import com.talnolix.registry.ModBlocks;
import com.talnolix.registry.ModMenus;
import com.talnolix.registry.ModRecipes;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerListener;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.ForgeEventFactory;

import org.jetbrains.annotations.Nullable;

/*
 * A crafting forge: a 3x3 workbench grid that crafts an item only while its
 * soul-shard fuel slot holds the right shard in the right quantity. There is
 * no furnace-style waiting — you build the grid, the result appears when a
 * recipe matches, and you take it. The fuel is consumed on each craft (a Crafter
 * or Artisan has a chance to keep it).
 */
public class SoulForgeMenu extends AbstractContainerMenu {
    // A Crafter or Artisan keeps the fuel one time in four.
    public static final float KEEP_FUEL_CHANCE = 0.25f;

    /**
     * Slot layout: grid 0-8, fuel 9, result 10, then 27 main inventory slots and 9 hotbar slots,
     * so INV_END is 47 and the unforge slots follow it.
     */
    public static final int RESULT = 10;
    public static final int INV_START = 11;
    public static final int INV_END = INV_START + 36;

    private final Container forge;
    private final ResultContainer result = new ResultContainer();
    private final ContainerLevelAccess access;
    private final Player player;
    /**
     * Any change to the forge container recomputes the result. The same lambda instance is removed
     * on close.
     */
    private final ContainerListener listener = c -> refresh();
    @Nullable
    private SoulForgeRecipe current;
    /**
     * Set while pay() consumes the inputs, so the listener does not rebuild the result for each
     * intermediate decrement.
     */
    private boolean taking;

    public static SoulForgeMenu client(int containerId, Inventory playerInv) {
        // Client side gets a blank 23-slot container: 9 grid, 1 fuel, 1 unforge input and 12
        // outputs. The server's real contents arrive through slot sync.
        return new SoulForgeMenu(containerId, playerInv, new SimpleContainer(23), ContainerLevelAccess.f_39287_);
    }

    public SoulForgeMenu(int containerId, Inventory playerInv, SimpleContainer forge, ContainerLevelAccess access) {
        super(ModMenus.SOUL_FORGE.get(), containerId);
        this.forge = forge;
        this.access = access;
        this.player = playerInv.f_35978_;

        // 3x3 craft grid
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                m_38897_(new ForgeSlot(forge, x + y * 3, 34 + x * 18, 24 + y * 18));
            }
        }

        // Fuel shard slot on the left, the result on the right.
        m_38897_(new ForgeSlot(forge, 9, 8, 42) {
            @Override public boolean m_5857_(ItemStack stack) {
                return stack.m_41720_() instanceof SoulShardItem;
            }
        });
        m_38897_(new ResultSlot(result, 0, 134, 42));

        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 100 + row * 18));
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(playerInv, col, 8 + col * 18, 158));

        // Unforge panel: the input slot, then a 3x3 block of outputs and a column of three for books.
        m_38897_(new ForgeSlot(forge, 10, 28, 32) {
            @Override public boolean m_6659_() {
                return !forgeTab;
            }
        });
        // Outputs 0-8 form a 3x3 block at x 88..124, rows 24..60. Outputs 9-11 stack in one column
        // at x 146, rows 24, 42 and 60.
        for (int i = 0; i < 12; i++) {
            int x = i < 9 ? 88 + i % 3 * 18 : 146;
            int y = 24 + (i < 9 ? i / 3 : i - 9) * 18;
            m_38897_(new Slot(forge, 11 + i, x, y) {
                @Override public boolean m_5857_(ItemStack stack) {
                    // Output slots are take-only. Only unforge() writes into them.
                    return false;
                }

                @Override public boolean m_6659_() {
                    return !forgeTab;
                }
            });
        }

        // The listener is attached before the first refresh, so later changes keep the result in
        // step with the grid.
        forge.m_19164_(listener);
        refresh();
    }

    public Container forge() { return forge; }

    /** The recipe matching the grid, preferring one whose fuel is present. */
    @Nullable
    public SoulForgeRecipe recipeInGrid(Level level) {
        return level.m_7465_().m_44013_(ModRecipes.SOUL_FORGE.get())
                .stream().filter(r -> r.matchesGrid(forge)).max(Comparator.comparing(r -> r.hasFuel(forge))).orElse(null);
    }

    private void refresh() {
        // Only the server computes results. The client sees the result through slot sync.
        if (taking || !(player instanceof ServerPlayer sp)) return;
        Level level = sp.m_9236_();
        current = level.m_7465_()
                .m_44015_(ModRecipes.SOUL_FORGE.get(), forge, level).orElse(null);
        // Upgrade results keep the copied source tag unsigned. Other results get the crafter's
        // signature when eligible.
        result.m_6836_(0, current == null ? ItemStack.f_41583_
                : (current.upgrade()
                        ? current.m_5874_(forge, level.m_9598_())
                        : signed(current.m_5874_(forge, level.m_9598_()), sp)));
    }

    private static boolean isCrafter(Player player) {
        return SoulDataHelper.get(player)
                .map(d -> Aspects.MEMORY_CRAFTER.equals(d.getAspect()) || Aspects.MEMORY_ARTISAN.equals(d.getAspect()))
                .orElse(false);
    }

    /** A damageable item made by a Crafter or Artisan bears their name in its lore. */
    private static ItemStack signed(ItemStack stack, Player player) {
        // Only damageable items are signed, and only by a Crafter or Artisan. Everything else is
        // returned unchanged.
        if (!stack.m_41763_() || !isCrafter(player)) return stack;
        CompoundTag display = stack.m_41698_("display");
        // Tag type 8 is a string list. Each line is stored as serialized component JSON, as lore
        // expects.
        ListTag lore = display.m_128437_("Lore", 8);
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237110_("screen.shadowslave.soul_forge.forged_by", player.m_36316_().getName())
                        .m_130940_(ChatFormatting.GRAY))));
        display.m_128365_("Lore", lore);
        return stack;
    }

    /** Pay the recipe's ingredients, fuel, and any container remainders, as the result is taken. */
    private void pay(Player who, ItemStack taken) {
        // The recipe is captured before consumption, because the refresh at the end replaces
        // current.
        if (current == null || !(who instanceof ServerPlayer sp)) return;
        SoulForgeRecipe recipe = current;
        taken.m_41678_(sp.m_9236_(), sp, taken.m_41613_());
        ForgeEventFactory.firePlayerCraftingEvent(sp, taken, forge);
        taking = true;
        try {
            for (int i = 0; i < 9; i++) {
                ItemStack in = forge.m_8020_(i);
                if (in.m_41619_()) continue;
                ItemStack left = in.getCraftingRemainingItem();
                // One of each occupied grid item is consumed. A remainder refills the slot only if
                // it emptied, otherwise it goes to the inventory or drops.
                forge.m_7407_(i, 1);
                if (!left.m_41619_()) {
                    if (forge.m_8020_(i).m_41619_()) forge.m_6836_(i, left);
                    else if (!sp.m_150109_().m_36054_(left)) sp.m_36176_(left, false);
                }
            }
            if (recipe.fuelCount() > 0) {
                // On a kept-fuel roll no shard is removed and the player is told.
                if (isCrafter(sp) && sp.m_217043_().m_188501_() < KEEP_FUEL_CHANCE)
                    Spell.whisper(sp, "screen.shadowslave.soul_forge.fuel_kept");
                else forge.m_7407_(9, recipe.fuelCount());
            }
        } finally {
            taking = false;
        }
        // The result is recomputed once after all inputs are paid, since taking suppressed the
        // listener meanwhile.
        refresh();
        access.m_39292_((level, pos) -> level.m_5594_(null, pos, SoundEvents.f_12471_, SoundSource.BLOCKS, 0.8f, 0.8f));
    }

    // Menu button ids: the two tabs and the unforge action.
    public static final int BUTTON_FORGE_TAB = 0;
    public static final int BUTTON_UNFORGE_TAB = 1;
    public static final int BUTTON_UNFORGE = 2;

    // Origin of the panel layout, in GUI pixels.
    public static final int LEFT = 8;
    public static final int TOP = 24;

    // Absolute slot geometry, for the screen.
    public static final int GRID_X = LEFT + 26;
    public static final int FUEL_Y = TOP + 18;
    public static final int RESULT_X = LEFT + 126;
    public static final int INV_Y = TOP + 76;
    public static final int HOTBAR_Y = TOP + 134;

    /** Which panel the forge shows; decides which slots are active. */
    public boolean forgeTab = true;

    /** Menu indices of the unforge input slot and the first output slot, and the x positions of the output columns. */
    public static final int UNFORGE_SLOT = 47;
    public static final int OUTPUT_START = 48;
    public static final int OUTPUT_X = LEFT + 80;
    public static final int BOOKS_X = LEFT + 138;

    // Tab switches and the unforge action, sent as menu button clicks.
    public boolean m_6366_(Player who, int id) {
        switch (id) {
            case BUTTON_FORGE_TAB -> forgeTab = true;
            case BUTTON_UNFORGE_TAB -> forgeTab = false;
            case BUTTON_UNFORGE -> unforge(who);
            default -> { return false; }
        }
        return true;
    }

    // Strips the item in the unforge slot into the output slots, if the output can take it.
    private void unforge(Player who) {
        if (!(who instanceof ServerPlayer sp)) return;
        Unforging.Plan plan = Unforging.plan(sp.m_9236_(), forge.m_8020_(10));
        // An unforge that would overflow a non-empty output is refused. When the output is empty
        // it always proceeds, spilling extras to the player.
        if (!plan.ready() || !outputFits(plan)) return;
        // The input is consumed before outputs are written, so a second click cannot reuse it.
        forge.m_7407_(10, plan.need());
        ItemStack[] output = arranged(plan, currentOutput());
        List<ItemStack> spill = overflow(plan, output);
        for (int i = 0; i < output.length; i++) forge.m_6836_(11 + i, output[i]);
        // Anything that did not fit is dealt out rather than deleted.
        spill.forEach(stack -> sp.m_150109_().m_150079_(stack));
        access.m_39292_((level, pos) -> level.m_5594_(null, pos, SoundEvents.f_11998_,
                SoundSource.BLOCKS, 0.8f, 0.9f));
    }

    public boolean outputEmpty() {
        for (ItemStack stack : currentOutput()) if (!stack.m_41619_()) return false;
        return true;
    }

    // An empty output always takes the plan; otherwise nothing may spill over.
    public boolean outputFits(Unforging.Plan plan) {
        // Overflow is measured on a fresh placement into the current output, not on the already
        // arranged array.
        return outputEmpty() || overflow(plan, arranged(plan, currentOutput())).isEmpty();
    }

    private ItemStack[] currentOutput() {
        ItemStack[] out = new ItemStack[12];
        for (int i = 0; i < out.length; i++) out[i] = forge.m_8020_(11 + i).m_41777_();
        return out;
    }

    /** How a plan's output arranges in an empty output — for the screen's preview. */
    public static ItemStack[] preview(Unforging.Plan plan) {
        ItemStack[] empty = new ItemStack[12];
        Arrays.fill(empty, ItemStack.f_41583_);
        return arranged(plan, empty);
    }

    private static ItemStack[] arranged(Unforging.Plan plan, ItemStack[] output) {
        // The array is cloned so the caller's output array is not altered. Elements are replaced,
        // never mutated in place.
        ItemStack[] out = output.clone();
        // Ingredients first: completing partial stacks anywhere, then the first empties.
        for (ItemStack stack : plan.ingredients()) place(out, stack, 0);
        // Books start at the book column and wrap around from there.
        for (ItemStack stack : plan.books()) place(out, stack, 9);
        return out;
    }

    /** Places a stack: tops up matching stacks first, then fills the first empties. Returns the leftover count. */
    private static int place(ItemStack[] out, ItemStack stack, int first) {
        int left = stack.m_41613_();
        for (int k = 0; k < out.length && left > 0; k++) {
            // Indices wrap, so starting at 9 visits 9, 10, 11, then 0..8.
            ItemStack there = out[(first + k) % out.length];
            if (!there.m_41619_() && ItemStack.m_150942_(there, stack)
                    && there.m_41613_() < there.m_41741_()) {
                int moved = Math.min(left, there.m_41741_() - there.m_41613_());
                out[(first + k) % out.length] = there.m_255036_(there.m_41613_() + moved);
                left -= moved;
            }
        }
        for (int k = 0; k < out.length && left > 0; k++) {
            if (out[(first + k) % out.length].m_41619_()) {
                // Each empty slot takes at most one max stack. For example, 70 of a 64-stack item
                // fills one empty slot with 64, then another with 6.
                int moved = Math.min(left, stack.m_41741_());
                out[(first + k) % out.length] = stack.m_255036_(moved);
                left -= moved;
            }
        }
        // A non-zero result is the part that fit nowhere.
        return left;
    }

    /** What will not fit into the output, given what is already there. */
    private List<ItemStack> overflow(Unforging.Plan plan, ItemStack[] arranged) {
        List<ItemStack> all = new ArrayList<>(plan.ingredients());
        all.addAll(plan.books());
        // Measured against the current output, the same base the arrangement was built from.
        ItemStack[] copy = currentOutput();
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack stack : all) {
            // Everything is placed from index 0, unlike the arrangement that starts books at 9.
            // Only the total room matters here, not the positions.
            int over = place(copy, stack, 0);
            if (over > 0) left.add(stack.m_255036_(over));
        }
        return left;
    }

    public ItemStack m_7648_(Player who, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index == RESULT) {
            if (!m_38903_(stack, INV_START, INV_END, true)) return ItemStack.f_41583_;
        } else if (index >= RESULT && index < INV_END) {
            // The active tab decides where an inventory stack goes; failing that,
            // it moves between the main inventory and the hotbar.
            boolean moved;
            if (forgeTab) {
                moved = stack.m_41720_() instanceof SoulShardItem
                        && this.m_38903_(stack, 9, RESULT, false);
                moved = moved || this.m_38903_(stack, 0, 9, false);
            } else {
                moved = this.m_38903_(stack, UNFORGE_SLOT, OUTPUT_START, false);
            }
            if (!moved) {
                int hotbar = INV_START + 27;
                moved = index < hotbar ? this.m_38903_(stack, hotbar, INV_END, false)
                        : this.m_38903_(stack, INV_START, hotbar, false);
                if (!moved) return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(stack, INV_START, INV_END, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        // If nothing moved, returning empty stops the shift-click loop from repeating.
        if (stack.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(who, stack);
        // Anything from the result that could not be placed is dropped, not lost.
        if (index == RESULT) who.m_36176_(stack, false);
        return copy;
    }

    /**
     * Double-click collecting never pulls from the result, which would skip payment.
     */
    @Override public boolean m_5882_(ItemStack stack, Slot slot) { return slot.f_40219_ != RESULT && super.m_5882_(stack, slot); }

    public boolean m_6875_(Player who) {
        return AbstractContainerMenu.m_38889_(access, who, ModBlocks.SOUL_FORGE.get());
    }

    @Override
    public void m_6877_(Player who) {
        super.m_6877_(who);
        // Detaching the listener stops a closed menu from recomputing on later container changes.
        if (forge instanceof SimpleContainer simple) simple.m_19181_(listener);
    }

    /** A forge slot: takes anything Unforging does not refuse, and is active on the forge tab. */
    private class ForgeSlot extends Slot {
        ForgeSlot(Container c, int index, int x, int y) { super(c, index, x, y); }
        public boolean m_5857_(ItemStack stack) { return !Unforging.refused(stack); }
        @Override public boolean m_6659_() { return forgeTab; }
    }

    /** The crafting result: nothing can be placed there, and taking it pays for the craft. */
    private class ResultSlot extends Slot {
        ResultSlot(Container c, int index, int x, int y) { super(c, index, x, y); }
        public boolean m_5857_(ItemStack stack) { return false; }
        @Override public boolean m_6659_() { return forgeTab; }
        @Override public void m_142406_(Player who, ItemStack stack) {
            // Payment runs before the normal take handling, while current still describes the
            // taken result.
            pay(who, stack);
            super.m_142406_(who, stack);
        }
    }
}
