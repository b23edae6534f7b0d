// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;

/**
 * The anvil's menu (slots 0 and 1 the inputs, 2 the result, then the player's inventory): the result is made through
 * Forge's anvil hook (AnvilUpdateEvent; its name box holds the item's own name, as the screen fills it), else by a repair
 * with the item's repair material; taking it costs the levels, posts AnvilRepairEvent and uses the inputs. Renaming,
 * enchantment merging and the anvil's wear are left out.
 */
public class AnvilMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    private final Player player;
    private final Container inputSlots = new SimpleContainer(2) {
        @Override public void m_6596_() { super.m_6596_(); m_6199_(this); }
    };
    private final ResultContainer resultSlots = new ResultContainer();
    private int cost, repairItemCountCost;

    public AnvilMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        // No menu type is given, so m_6772_ throws for this menu, unlike Minecraft's anvil menu,
        // which reports the anvil menu type.
        super(null, id);
        this.access = access;
        this.player = inventory.f_35978_;
        m_38897_(new Slot(inputSlots, 0, 27, 47));
        m_38897_(new Slot(inputSlots, 1, 76, 47));
        m_38897_(new Slot(resultSlots, 0, 134, 47) {
            @Override public boolean m_5857_(ItemStack s) { return false; }
            @Override public boolean m_8010_(Player p) { return (p.m_150110_().f_35937_ || p.f_36078_ >= cost) && cost > 0; }
            @Override public void m_142406_(Player p, ItemStack s) { onTake(p, s); }
        });
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) m_38897_(new Slot(inventory, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) m_38897_(new Slot(inventory, c, 8 + c * 18, 142));
    }

    @Override public void m_6199_(Container container) {                        // slotsChanged
        if (container == inputSlots) createResult();
    }

    private void createResult() {
        ItemStack left = inputSlots.m_8020_(0), right = inputSlots.m_8020_(1);
        cost = 1;
        if (left.m_41619_()) { resultSlots.m_6836_(0, ItemStack.f_41583_); cost = 0; return; }
        repairItemCountCost = 0;
        ItemStack out = left.m_41777_();
        int levels = 0;
        if (!right.m_41619_()) {
            AnvilUpdateEvent e = new AnvilUpdateEvent(left, right, left.m_41786_().getString(), 0, player);
            if (MinecraftForge.EVENT_BUS.post(e)) { resultSlots.m_6836_(0, ItemStack.f_41583_); cost = 0; return; }
            if (!e.getOutput().m_41619_()) {
                resultSlots.m_6836_(0, e.getOutput());
                cost = e.getCost();
                repairItemCountCost = e.getMaterialCost();
                return;
            }
            if (!out.m_41763_() || !out.m_41720_().m_6832_(left, right)) { resultSlots.m_6836_(0, ItemStack.f_41583_); cost = 0; return; }
            int k = Math.min(out.m_41773_(), out.m_41776_() / 4);
            if (k <= 0) { resultSlots.m_6836_(0, ItemStack.f_41583_); cost = 0; return; }
            int used = 0;
            for (; k > 0 && used < right.m_41613_(); used++) {
                out.m_41721_(out.m_41773_() - k);
                levels++;
                k = Math.min(out.m_41773_(), out.m_41776_() / 4);
            }
            repairItemCountCost = used;
        }
        // The cost here is only the number of repair steps, while Minecraft adds the prior-work
        // penalty of both inputs and raises that penalty on the result.
        cost = levels;
        if (levels <= 0 || cost >= 40 && !player.m_150110_().f_35937_) out = ItemStack.f_41583_;
        resultSlots.m_6836_(0, out);
        m_38946_();
    }

    private void onTake(Player p, ItemStack stack) {
        if (!p.m_150110_().f_35937_) p.m_6749_(-cost);
        AnvilRepairEvent e = new AnvilRepairEvent(p, inputSlots.m_8020_(0), inputSlots.m_8020_(1), stack);
        MinecraftForge.EVENT_BUS.post(e);
        inputSlots.m_6836_(0, ItemStack.f_41583_);
        if (repairItemCountCost > 0) {
            ItemStack right = inputSlots.m_8020_(1);
            if (!right.m_41619_() && right.m_41613_() > repairItemCountCost) { right.m_41774_(repairItemCountCost); inputSlots.m_6836_(1, right); }
            else inputSlots.m_6836_(1, ItemStack.f_41583_);
        } else {
            inputSlots.m_6836_(1, ItemStack.f_41583_);
        }
        cost = 0;
    }

    /**
     * Checks for this one block only, where Minecraft's anvil menu accepts any block in the anvil
     * tag.
     */
    @Override public boolean m_6875_(Player p) { return m_38889_(access, p, Blocks.f_50322_); }
    /**
     * Shift-clicking moves nothing in this stub, while Minecraft moves the stack between the
     * input, result and inventory slots.
     */
    @Override public ItemStack m_7648_(Player p, int index) { return ItemStack.f_41583_; }
    @Override public void m_6877_(Player p) {                                    // removed: the inputs go back to the player
        super.m_6877_(p);
        access.m_39292_((level, pos) -> m_150411_(p, inputSlots));
    }
}
