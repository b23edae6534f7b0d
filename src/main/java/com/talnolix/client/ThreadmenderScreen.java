/*
 * Walks the player through curating their traits in three steps, held in step: a menu listing each
 * trait with its actions, a paged picker of replacement traits or heritages, and a confirm view
 * showing the swap and its price. Each step change sets step and then rebuilds the widgets, and
 * the init override lays out only the current step. kind, index and chosen carry the selection
 * from the menu through the picker to the action packet sent on confirm. A new state arriving
 * through show() replaces the data and drops back to the menu, reusing an open screen instead of
 * opening another.
 */
package com.talnolix.client;

import com.talnolix.network.ModNetwork;
import com.talnolix.network.ThreadmenderActionPacket;
import com.talnolix.network.ThreadmenderStatePacket;
import com.talnolix.trait.TraitDef;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Threadmender curation: menu -> pick a trait (reroll/choose) or heritage
 *  (legacy change) -> inline confirm. */
public class ThreadmenderScreen extends Screen {

    /**
     * Twelve options per picker page, laid out as six rows of two columns; the nav row placement
     * in pick() assumes exactly six rows.
     */
    private static final int PER_PAGE = 12;

    private enum Step { MENU, PICK, CONFIRM }

    private ThreadmenderStatePacket state;
    private Step step = Step.MENU;
    /**
     * Action code shared by the menu, picker, packet and price line: 0 reroll, 1 choose, 2 legacy
     * heritage change.
     */
    private int kind = 0;
    /**
     * Position in state.traits() of the trait being acted on; -1 until a menu button sets it.
     */
    private int index = -1;
    /**
     * Picker page, reset to 0 when entering the picker and clamped on each layout.
     */
    private int page = 0;
    /**
     * Option picked in the picker; null for a reroll, which confirm shows as random and sends as
     * an empty string.
     */
    private ResourceLocation chosen;

    public ThreadmenderScreen(ThreadmenderStatePacket state) {
        super(Component.m_237115_("entity.shadowslave.threadmender"));
        this.state = state;
    }

    public static void show(ThreadmenderStatePacket state) {
        Minecraft mc = Minecraft.m_91087_();
        // An open threadmender screen takes the new state and returns to the menu in place; kind,
        // index and chosen keep their old values, but every path back to confirm sets them again.
        if (mc.f_91080_ instanceof ThreadmenderScreen open) {
            open.state = state;
            open.step = Step.MENU;
            open.m_232761_();
        } else {
            mc.m_91152_(new ThreadmenderScreen(state));
        }
    }

    /** Whether this trait is the player's heritage. */
    private boolean isHeritage(ResourceLocation id) {
        // Heritage is compared by the id's string form, so the matching menu row gets the legacy
        // button instead of reroll and choose.
        return id.toString().equals(state.heritage());
    }

    @Override
    protected void m_7856_() {
        // Lays out only the widgets for the current step; go() and the page buttons re-run this
        // after changing step or page.
        switch (step) {
            case MENU -> menu();
            case PICK -> pick();
            case CONFIRM -> confirm();
        }
    }

    private Button button(int x, int y, int w, Component text, Button.OnPress press) {
        Button b = Button.m_253074_(text, press).m_252987_(x, y, w, 20).m_253136_();
        m_142416_(b);
        return b;
    }

    /**
     * step must change before the rebuild, or init would lay out the old step again.
     */
    private void go(Step next) {
        step = next;
        m_232761_();
    }

    private void menu() {
        int mid = f_96543_ / 2;
        // Rows start 100 pixels above the centre but never above y 40, e.g. height 400 gives y 100
        // and height 200 gives 40.
        int y = Math.max(40, f_96544_ / 2 - 100);
        List<ResourceLocation> traits = state.traits();
        for (int i = 0; i < traits.size(); i++) {
            ResourceLocation id = traits.get(i);
            // Copy of i for the lambdas to capture, since the loop variable itself changes.
            int at = i;
            // The trait itself, with its description on hover.
            Button name = button(mid - 190, y + i * 22, 170,
                Component.m_237115_(TraitDef.nameKey(id)), b -> {});
            // Disabled so the name acts as a label that still shows its description tooltip.
            name.f_93623_ = false;
            name.m_257544_(Tooltip.m_257550_(Component.m_237115_(TraitDef.descKey(id))));
            if (isHeritage(id)) {
                // Legacy slot: set a new heritage.
                Button change = button(mid - 16, y + i * 22, 206,
                    Component.m_237110_("threadmender.shadowslave.button.legacy", state.legacyCost()),
                    b -> { kind = 2; index = at; page = 0; go(Step.PICK); });
                // Enabled only when no legacy wait remains and at least one heritage exists to
                // choose from.
                change.f_93623_ = state.legacyWaitSeconds() <= 0 && !state.heritages().isEmpty();
            } else {
                button(mid - 16, y + i * 22, 100,
                    Component.m_237110_("threadmender.shadowslave.button.reroll", state.rerollCost()),
                    b -> { kind = 0; index = at; chosen = null; go(Step.CONFIRM); });
                button(mid + 88, y + i * 22, 102,
                    Component.m_237110_("threadmender.shadowslave.button.choose", state.chooseCost()),
                    b -> { kind = 1; index = at; page = 0; go(Step.PICK); });
            }
        }
        // Done sits 8 pixels below the last row, each row being 22 pixels tall.
        button(mid - 50, y + traits.size() * 22 + 8, 100, Component.m_237115_("gui.done"), b -> m_7379_());
    }

    private List<ResourceLocation> options() {
        // kind 2 picks from heritages and kind 1 from choosable traits; kind 0 never reaches the
        // picker.
        return kind == 2 ? state.heritages() : state.choosable();
    }

    private void pick() {
        List<ResourceLocation> options = options();
        int mid = f_96543_ / 2;
        int y = Math.max(30, f_96544_ / 2 - 96);
        // Ceiling division with a floor of one page, e.g. 25 options give (25+11)/12 = 3 pages and
        // 0 options still give 1.
        int pages = Math.max(1, (options.size() + PER_PAGE - 1) / PER_PAGE);
        // Clamps page into 0..pages-1, so a page left over from a longer option list never starts
        // past the end.
        page = Math.max(0, Math.min(pages - 1, page));
        for (int i = 0; i < PER_PAGE; i++) {
            // Index into the full list; on page 2 slot 0 maps to option 24.
            int at = page * PER_PAGE + i;
            // Stops early on a partial last page, e.g. page 2 of 25 options shows only option 24.
            if (at >= options.size()) break;
            ResourceLocation id = options.get(at);
            // Two columns, descriptions on hover.
            Button b = button(i % 2 == 0 ? mid - 182 : mid + 2, y + (i / 2) * 22, 180,
                Component.m_237115_(TraitDef.nameKey(id)), x -> {
                    chosen = id;
                    go(Step.CONFIRM);
                });
            b.m_257544_(Tooltip.m_257550_(Component.m_237115_(TraitDef.descKey(id))));
        }
        // Navigation row sits 6 pixels below the sixth row of options.
        int low = y + 6 * 22 + 6;
        Button prev = button(mid - 182, low, 60, Component.m_237113_("<"), b -> { page--; m_232761_(); });
        // Previous is enabled only past the first page and next only before the last, so paging
        // stays in range.
        prev.f_93623_ = page > 0;
        Button next = button(mid + 122, low, 60, Component.m_237113_(">"), b -> { page++; m_232761_(); });
        next.f_93623_ = page < pages - 1;
        button(mid - 50, low, 100, Component.m_237115_("gui.back"), b -> go(Step.MENU));
    }

    private void confirm() {
        int mid = f_96543_ / 2;
        int y = f_96544_ / 2 + 10;
        button(mid - 104, y, 100, Component.m_237115_("threadmender.shadowslave.button.confirm"),
            b -> {
                // Sends the action code, trait position and chosen id, then returns to the menu
                // without waiting for a reply.
                ModNetwork.sendToServer(new ThreadmenderActionPacket(kind, index,
                    chosen == null ? "" : chosen.toString()));
                go(Step.MENU);
            });
        button(mid + 4, y, 100, Component.m_237115_("gui.cancel"), b -> go(Step.MENU));
    }

    private Component priceLine() {
        return switch (kind) {
            case 0 -> Component.m_237110_("threadmender.shadowslave.confirm.reroll", state.rerollCost());
            case 1 -> Component.m_237110_("threadmender.shadowslave.confirm.choose", state.chooseCost());
            // default covers kind 2, the legacy change.
            default -> Component.m_237110_("threadmender.shadowslave.confirm.legacy", state.legacyCost());
        };
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // Title centred above the content, never closer than 12 pixels to the top.
        graphics.m_280653_(this.f_96547_, this.f_96539_, f_96543_ / 2, Math.max(12, f_96544_ / 2 - 118), 0xFFE0C8F0);

        // Wait line appears only on the menu while a legacy wait is pending.
        if (step == Step.MENU && state.legacyWaitSeconds() > 0) {
            graphics.m_280653_(this.f_96547_, Component.m_237110_(
                    "threadmender.shadowslave.wait_line",
                    state.legacyWaitSeconds() / 1200 + 1),
                f_96543_ / 2, f_96544_ - 24, 0xFFC0A0A0);
        }
        if (step == Step.CONFIRM) {
            int y = f_96544_ / 2 - 40;
            // The trait being replaced is looked up only when index lies within state.traits();
            // otherwise the swap line is left out and only the price shows.
            ResourceLocation from = index >= 0 && index < state.traits().size()
                ? state.traits().get(index) : null;
            if (from != null) {
                Component to = chosen != null
                    ? Component.m_237115_(TraitDef.nameKey(chosen))
                    : Component.m_237115_("threadmender.shadowslave.confirm.random");
                graphics.m_280653_(this.f_96547_, Component.m_237110_(
                        "threadmender.shadowslave.confirm.swap",
                        Component.m_237115_(TraitDef.nameKey(from)), to),
                    f_96543_ / 2, y, 0xFFFFFFFF);
            }
            // Price line is drawn for every kind, 16 pixels under the swap line.
            graphics.m_280653_(this.f_96547_, priceLine(), f_96543_ / 2, y + 16, 0xFFFFD070);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
