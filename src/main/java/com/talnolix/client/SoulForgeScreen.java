/*
 * A two-tab screen for the Soul Forge menu. The tab choice lives in the menu's forgeTab field.
 * Switching tabs sends button id 0 (Forge) or 1 (Unforge) through press, and the Unforge button
 * sends 2. An unforging plan for the stack in container slot 10 is cached and rebuilt on m_181908_
 * whenever that stack changes. The plan enables the Unforge button, picks the status line and
 * fills the faded previews shown in menu slots 48 onward. m_7286_ paints shapes, m_280003_ draws
 * text, and m_88315_ adds the preview tooltip.
 */
package com.talnolix.client;

import com.talnolix.forge.SoulForgeMenu;
import com.talnolix.forge.SoulForgeRecipe;
import com.talnolix.forge.Unforging;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The Soul Forge screen. One backdrop, two tabs: Forge shows the fuel readout,
 * Unforge shows what the item in the device slot breaks back into.
 */
public class SoulForgeScreen extends AbstractContainerScreen<SoulForgeMenu>
{
    private static final int PANEL  = 0xF0201A2C;
    private static final int EDGE   = 0xFF7A5FB0;
    private static final int SLOT   = 0xFF120E1A;
    private static final int TEXT   = 0xFFE6E0F2;
    private static final int DIM    = 0xFF9A8AB0;
    private static final int GOLD   = 0xFFF2D36B;
    private static final int RED    = 0xFFE07070;
    /**
     * GHOST is only partly opaque, so the previewed item stays visible through the overlay drawn
     * on it.
     */
    private static final int GHOST  = 0x90120E1A;

    private Button forge_tab;
    private Button unforge_tab;
    private Button unforge;

    /** The stack the current plan was computed for, to know when to redo it. */
    private ItemStack planned = ItemStack.f_41583_;
    /**
     * This stays null until refreshPlan runs with a level present, which is why every reader
     * checks it for null first.
     */
    private Unforging.Plan plan;
    /**
     * Index i matches menu slot 48 + i. The array is empty when the plan has no ingredients, so no
     * preview is drawn.
     */
    private ItemStack[] preview = new ItemStack[0];

    public SoulForgeScreen(SoulForgeMenu menu, Inventory inv, Component title)
    {
        super(menu, inv, title);
        // These give the 176 by 182 panel size used by m_7286_, and 90 is the y at which f_169604_
        // is drawn.
        this.f_97726_ = 176;
        this.f_97727_ = 182;
        this.f_97731_ = 90;
    }

    @Override
    protected void m_7856_()
    {
        super.m_7856_();
        // The tabs sit at x offsets 8 and 66 and are 56 wide, so the first ends at 64 and leaves a
        // 2-pixel gap.
        this.forge_tab = this.m_142416_(
            Button.m_253074_(Component.m_237115_("screen.shadowslave.soul_forge.tab.forge"),
                    b -> this.show(true))
                .m_252987_(this.f_97735_ + 8, this.f_97736_ + 4, 56, 14)
                .m_253136_());

        this.unforge_tab = this.m_142416_(
            Button.m_253074_(Component.m_237115_("screen.shadowslave.soul_forge.tab.unforge"),
                    b -> this.show(false))
                .m_252987_(this.f_97735_ + 66, this.f_97736_ + 4, 56, 14)
                .m_253136_());

        this.unforge = this.m_142416_(
            Button.m_253074_(Component.m_237115_("screen.shadowslave.soul_forge.unforge.button"),
                    b -> this.press(2))
                .m_252987_(this.f_97735_ + 8, this.f_97736_ + 24 + 30, 56, 14)
                .m_253136_());

        // This must run after all three buttons exist, since refreshTabs writes to each of them.
        this.refreshTabs();
        this.refreshPlan();
    }

    private void show(boolean on)
    {
        // The id is sent only when the tab really changes, so clicking the tab already showing
        // sends nothing.
        if (this.f_97732_.forgeTab != on)
        {
            this.f_97732_.forgeTab = on;
            // The tab flips on this side first, then is reported as 0 for Forge or 1 for Unforge.
            this.press(on ? 0 : 1);
        }
        this.refreshTabs();
    }

    private void refreshTabs()
    {
        // The current tab's button gets f_93623_ false and the other gets true. The Unforge button
        // gets f_93624_ true only on the Unforge tab.
        this.forge_tab.f_93623_ = !this.f_97732_.forgeTab;
        this.unforge_tab.f_93623_ = this.f_97732_.forgeTab;
        this.unforge.f_93624_ = !this.f_97732_.forgeTab;
    }

    private void press(int id)
    {
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null)
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, id);
    }

    private void refreshPlan()
    {
        // Without a level this returns and leaves planned, plan and preview as they were.
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) return;

        // The stored copy is what m_181908_ compares slot 10 against to decide whether the plan is
        // stale.
        this.planned = this.f_97732_.forge().m_8020_(10).m_41777_();
        this.plan = Unforging.plan(this.f_96541_.f_91073_, this.planned);
        this.preview = this.plan.ingredients().isEmpty() ? new ItemStack[0]
            : SoulForgeMenu.preview(this.plan);
    }

    @Override
    protected void m_181908_()
    {
        super.m_181908_();
        // Replanning happens only when slot 10 no longer matches planned, not on every call.
        if (!ItemStack.m_41728_(this.f_97732_.forge().m_8020_(10), this.planned))
            this.refreshPlan();

        // The button gets f_93623_ true only with a plan that is ready and whose output fits.
        this.unforge.f_93623_ = this.plan != null && this.plan.ready()
            && this.f_97732_.outputFits(this.plan);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mx, int my)
    {
        int x = this.f_97735_;
        int y = this.f_97736_;
        int w = this.f_97726_;
        int h = this.f_97727_;

        // The panel fill comes first, then 1-pixel top, bottom, left and right strips.
        g.m_280509_(x, y, x + w, y + h, PANEL);
        g.m_280509_(x, y, x + w, y + 1, EDGE);
        g.m_280509_(x, y + h - 1, x + w, y + h, EDGE);
        g.m_280509_(x, y, x + 1, y + h, EDGE);
        g.m_280509_(x + w - 1, y, x + w, y + h, EDGE);

        /* A dark backing behind every active slot. */
        for (Slot slot : this.f_97732_.f_38839_)
        {
            if (!slot.m_6659_()) continue;
            // Each backing runs from -1 to +17 around the slot position, making an 18 by 18 square
            // one pixel wider than the item on every side.
            g.m_280509_(x + slot.f_40220_ - 1, y + slot.f_40221_ - 1,
                x + slot.f_40220_ + 17, y + slot.f_40221_ + 17, SLOT);
        }

        // This is a 1-pixel divider at y + 87, inset 6 pixels from each side.
        g.m_280509_(x + 6, y + 100 - 13, x + w - 6, y + 100 - 12, EDGE);

        /* The arrow from input to output, placed per tab. */
        if (this.f_97732_.forgeTab)
            arrow(g, x + 34 + 58, y + 42 + 7, 20);
        else
            arrow(g, x + 8 + 58, y + 42 + 7, 12);

        this.renderPreview(g);
    }

    /** A shaft and a four-column head. */
    private static void arrow(GuiGraphics g, int x, int y, int len)
    {
        // The shaft is 2 pixels high. Head columns i = 0 to 3 use half = 3 to 0, giving heights 8,
        // 6, 4 and 2 centred on the shaft, which forms the point.
        g.m_280509_(x, y, x + len, y + 2, EDGE);
        for (int i = 0; i < 4; i++)
        {
            int half = 3 - i;
            g.m_280509_(x + len + i, y - half, x + len + 1 + i, y + half + 2, EDGE);
        }
    }

    /** Faded previews of the unforge output, drawn while the output slots are empty. */
    private void renderPreview(GuiGraphics g)
    {
        // Previews appear only on the Unforge tab and only while the menu reports its output
        // empty.
        if (this.f_97732_.forgeTab || !this.f_97732_.outputEmpty()) return;

        for (int i = 0; i < this.preview.length; i++)
        {
            if (this.preview[i].m_41619_()) continue;

            Slot slot = this.f_97732_.m_38853_(48 + i);
            int sx = this.f_97735_ + slot.f_40220_;
            int sy = this.f_97736_ + slot.f_40221_;

            g.m_280480_(this.preview[i], sx, sy);

            g.m_280168_().m_85836_();
            // Raising z by 300 places the ghost square above the item drawn just before. The push
            // and pop keep that shift from reaching later drawing.
            g.m_280168_().m_252880_(0, 0, 300);
            g.m_280509_(sx, sy, sx + 16, sy + 16, GHOST);
            g.m_280168_().m_85849_();
        }
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my)
    {
        g.m_280614_(this.f_96547_, this.f_169604_, 8, this.f_97731_, DIM, false);

        if (this.f_97732_.forgeTab)
            this.renderForgeLabels(g);
        else
            this.renderUnforgeLabels(g);
    }

    private void renderForgeLabels(GuiGraphics g)
    {
        g.m_280614_(this.f_96547_,
            Component.m_237115_("screen.shadowslave.soul_forge.fuel"),
            6, 31, DIM, false);

        // With no level the recipe is null, which hides the fuel line and allows the hint.
        SoulForgeRecipe recipe = this.f_96541_ == null || this.f_96541_.f_91073_ == null
            ? null : this.f_97732_.recipeInGrid(this.f_96541_.f_91073_);

        if (recipe != null && recipe.fuelCount() > 0)
        {
            boolean paid = recipe.hasFuel(this.f_97732_.forge());
            Component need = Component.m_237110_(
                "screen.shadowslave.soul_forge.fuel_cost",
                recipe.fuelCount(), recipe.fuel().m_41466_());

            /* Gold when the fuel is there, red when it is not. */
            g.m_280056_(this.f_96547_,
                this.f_96547_.m_92834_(need.getString(), this.f_97726_ - 16), 8, 80,
                paid ? GOLD : RED, false);
        }

        // The hint needs slot 9 empty and no recipe. Because recipe is null here, it never
        // overlaps the fuel line drawn at the same y of 80.
        if (this.f_97732_.forge().m_8020_(9).m_41619_() && recipe == null)
            g.m_280614_(this.f_96547_,
                Component.m_237115_("screen.shadowslave.soul_forge.hint"),
                8, 80, TEXT, false);
    }

    private void renderUnforgeLabels(GuiGraphics g)
    {
        if (this.plan == null) return;

        // full replaces the status key with output_full. Otherwise the key is the lowercased
        // status name, so EMPTY gives unforge.empty.
        boolean full = this.plan.ready() && !this.f_97732_.outputFits(this.plan);
        String key = full ? "output_full" : this.plan.status().name().toLowerCase(Locale.ROOT);

        Component line = Component.m_237110_(
            "screen.shadowslave.soul_forge.unforge." + key, this.plan.need());

        // EMPTY is drawn in TEXT, a ready plan that fits in GOLD, and every other case, including
        // full, in RED.
        int colour = this.plan.status() == Unforging.Status.EMPTY ? TEXT
            : (this.plan.ready() && !full ? GOLD : RED);

        g.m_280056_(this.f_96547_,
            this.f_96547_.m_92834_(line.getString(), this.f_97726_ - 16), 8, 80,
            colour, false);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick)
    {
        this.m_280273_(g);
        super.m_88315_(g, mx, my, partialTick);
        this.m_280072_(g, mx, my);

        /* The preview is not in the slots, so its tooltip is drawn for it. */
        if (!this.f_97732_.forgeTab && this.f_97732_.outputEmpty()
            && this.f_97734_ != null
            && this.f_97734_.f_40219_ >= 48)
        {
            // The hovered slot index minus 48 gives the preview index. The length check covers
            // slots at 48 or above that lie beyond the preview array.
            int i = this.f_97734_.f_40219_ - 48;
            if (i < this.preview.length && !this.preview[i].m_41619_())
                g.m_280153_(this.f_96547_, this.preview[i], mx, my);
        }
    }
}
