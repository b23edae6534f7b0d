package com.talnolix.client;

import com.talnolix.memory.MemoryDef;
import com.talnolix.network.MemoryVaultPacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.SoulSeaActionPacket;
import com.talnolix.network.UnmakePacket;
import com.talnolix.network.VaultStatePacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The memory vault. LEFT shows your stored memories, a page at a time, with Take, Seal,
 * Imbue, Release/Unmake and (for crafters) Unmake buttons per row. RIGHT shows the
 * imbued-enchantment queue: toggle entries, extract, or discard them.
 */
public class MemoryVaultScreen extends Screen {

    private static final int ROW = 38;
    private static final int HEADER = 30;
    private static final int FOOTER = 34;
    private static final int EROW = 16;          // one enchant row (toggle + discard + label)
    private static final int ENCHANTS_PER_PAGE = 6;
    private static final int SMALL_W = 20;
    private static final int BUTTON_H = 14;
    private static final int TITLE_COLOR = 0xB48CFF;
    private static final int TEXT_COLOR = 0xE6E0F2;
    private static final int DIM_COLOR = 0x9A8AB0;
    private static final int ENCHANT_COLOR = 0x7FD6F2;
    private static final int[] TIER_COLORS = {
            0x9A8AB0, 0x7FD6F2, 0xC9A0FF, 0xF2D36B, 0xFF7A3D, 0xFFF4C8 };

    /** Last snapshot received. */
    @Nullable
    private static VaultStatePacket state;

    /** Current list pages, kept across reopens. */
    private static int page = 0;
    private static int enchantPage = 0;

    @Nullable
    private final Screen parent;

    private int left;
    private int right;
    private int colW;
    private int top;

    /** The slice last asked for. */
    private int askedOffset = -1, askedCount = -1;

    /** Pending row-hover tooltip, drawn after the widgets. */
    @Nullable
    private Component pendingTooltip;
    /** Pending row-hover item preview for crafted memories. */
    @Nullable
    private ItemStack pendingItem;

    public MemoryVaultScreen(@Nullable Screen parent) {
        super(Component.m_237115_("screen.shadowslave.vault.title"));
        this.parent = parent;
        // Static state outlives the screen, so it is reset here; render shows the loading text
        // until the next snapshot lands.
        state = null;   // a stale snapshot must be replaced by the first new one
    }

    /** A snapshot arrived. The echo feed reuses the same packet, so route it by what is
     *  open; only a snapshot flagged to open the vault opens this screen. */
    public static void onState(VaultStatePacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        // The echo feed receives the same packet type, so an open feed takes it even when the open
        // flag is set.
        if (mc.f_91080_ instanceof EchoFeedScreen feed) {
            feed.onVault(msg);
        } else if (mc.f_91080_ instanceof MemoryVaultScreen vault) {
            vault.received(msg);
        } else if (msg.open()) {
            // The current screen becomes the parent, and Escape returns to it.
            mc.m_91152_(new MemoryVaultScreen(mc.f_91080_));
            // Set after construction, because the constructor clears the snapshot.
            state = msg;
        }
    }

    private void received(VaultStatePacket msg) {
        // A slice we did not ask for is dropped, unless our page ran past the end of a
        // shrunk list; then follow the offset the server sent.
        if (msg.offset() != askedOffset) {
            // An unrequested slice is kept only when our requested offset is at or past the new
            // total, meaning our page no longer exists; askedCount <= 0 also guards the division
            // below.
            if (askedOffset < msg.total() || askedCount <= 0) return;
            // Re-derives the page from the server's offset, e.g. offset 12 with 6 per page gives
            // page 2.
            page = msg.offset() / askedCount;   // the page we asked for vanished
            askedOffset = msg.offset();
        }
        state = msg;
        m_232761_();
    }

    /** Memory rows per page that fit the current window height. */
    private int perPage() {
        // Capped by the smaller of the enchant page size and the enchant row height (6) and
        // floored at 2, so small windows can overlap the footer. For example, a height of 300
        // gives (300-16-30-34)/38 = 5 rows.
        return Math.max(2, Math.min(
                Math.min(ENCHANTS_PER_PAGE, EROW),
                (f_96544_ - EROW - HEADER - FOOTER) / ROW));
    }

    /** Ask the server for the current page's slice, with an optional action on one memory. */
    private void ask(MemoryVaultPacket.Op op, @Nullable ResourceLocation id) {
        int per = perPage();
        // Remembered so received() can reject stale slices and init() can skip a repeat request.
        askedOffset = page * per;
        askedCount = per;
        ModNetwork.sendToServer(new MemoryVaultPacket(op, askedOffset, askedCount, id));
    }

    @Override
    protected void m_7856_() {
        // Each column is half of at most 440 pixels less a 6-pixel gutter, and a narrow window
        // shrinks them.
        int total = Math.min(440, this.f_96543_ - 20);
        this.colW = total / 2 - 6;
        this.left = this.f_96543_ / 2 - total / 2;
        this.right = this.f_96543_ / 2 + 6;
        int per = perPage();
        // Two columns side by side, centred vertically.
        this.top = Math.max(8, (this.f_96544_ - (HEADER + per * ROW + FOOTER)) / 2);
        // The back button sits under the rows but at least 24 pixels from the bottom edge.
        int bottom = Math.min(this.f_96544_ - 24, this.top + HEADER + per * ROW + 6);

        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), b -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - 50, bottom, 100, 20).m_253136_());

        // Ask for the current page unless that slice was already requested.
        if (askedOffset != page * per || askedCount != per) ask(MemoryVaultPacket.Op.VIEW, null);

        VaultStatePacket s = state;
        // Before the first snapshot only the back button exists.
        if (s == null) return;

        // Page flippers sit at the top right of the memories column.
        int pages = Math.max(1, (s.total() + per - 1) / per);
        if (pages > 1) {
            m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> turn(-1, pages))
                    .m_252987_(left + colW - 40 - 2, top + 12, SMALL_W, BUTTON_H)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.shadowslave.vault.turn"))).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> turn(1, pages))
                    .m_252987_(left + colW - SMALL_W, top + 12, SMALL_W, BUTTON_H)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.shadowslave.vault.turn"))).m_253136_());
        }

        // Disabled buttons say why in their tooltip.
        boolean anyQueued = s.enchants().stream().anyMatch(VaultStatePacket.Enchant::queued);
        List<VaultStatePacket.Row> rows = s.memories();
        for (int n = 0; n < Math.min(per, rows.size()); n++) {
            VaultStatePacket.Row r = rows.get(n);
            int y = rowY(n) + 21;
            int x = left + 2 + 18;   // under the display item
            Button take = small("⬆", x, y, MemoryVaultPacket.Op.TAKE, r.id(),
                    s.soulRoom() > 0 ? "screen.shadowslave.vault.take"
                            : "screen.shadowslave.vault.take_full");
            // Take is disabled when the soul has no room left, and its tooltip switches to the
            // reason.
            take.f_93623_ = s.soulRoom() > 0;
            Button seal = small("✉", x + SMALL_W + 2, y, MemoryVaultPacket.Op.SEAL, r.id(),
                    r.bound() ? "screen.shadowslave.vault.bound" : "screen.shadowslave.vault.seal");
            seal.f_93623_ = !r.bound();
            // Later buttons shift right only when Imbue is shown, so the row packs with no gap.
            int nx = x + (SMALL_W + 2) * 2;
            if (r.crafted() && s.crafter()) {
                Button imbue = small("✦", nx, y, MemoryVaultPacket.Op.IMBUE, r.id(),
                        anyQueued ? "screen.shadowslave.vault.imbue"
                                : "screen.shadowslave.vault.imbue_none");
                imbue.f_93623_ = anyQueued;
                nx += SMALL_W + 2;
            }
            // Release (unmake for crafted memories) needs shift held.
            ResourceLocation id = r.id();
            Button release = Button.m_253074_(Component.m_237113_("✕"), b -> {
                        // Without shift the click does nothing, which guards against an accidental
                        // release.
                        if (m_96638_()) ask(MemoryVaultPacket.Op.RELEASE, id);
                    }).m_252987_(nx, y, SMALL_W, BUTTON_H)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_(r.bound()
                            ? "screen.shadowslave.vault.bound"
                            : r.crafted() ? "screen.shadowslave.vault.unmake"
                            : "screen.shadowslave.vault.release")))
                    .m_253136_();
            release.f_93623_ = !r.bound();
            m_142416_(release);
            if (s.crafter()) {
                // Sends directly instead of through ask(), so no new slice is requested and the
                // view refreshes only if the server sends one.
                m_142416_(Button.m_253074_(Component.m_237113_("⚒"),
                                b -> ModNetwork.sendToServer(new UnmakePacket(false, id)))
                        .m_252987_(nx + SMALL_W + 2, y, SMALL_W, BUTTON_H)
                        .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.shadowslave.soul_sea.unmake"))).m_253136_());
            }
        }

        // The enchantment queue, with its own pager below a fixed window of rows.
        if (!showsEnchants(s)) return;
        int extractW = Math.min(80, colW / 2);
        Button extract = Button.m_253074_(Component.m_237115_("screen.shadowslave.vault.extract"),
                        b -> send(SoulSeaActionPacket.Action.ENCHANT_EXTRACT, 0))
                .m_252987_(right + colW - extractW, top + 12, extractW, BUTTON_H)
                .m_257505_(Tooltip.m_257550_(Component.m_237110_("screen.shadowslave.vault.extract_tip", s.extractCost())))
                .m_253136_();
        extract.f_93623_ = s.crafter();   // locked for non-crafters
        m_142416_(extract);

        int epages = Math.max(1, (s.enchants().size() + ENCHANTS_PER_PAGE - 1) / ENCHANTS_PER_PAGE);
        // Clamps the static page after the queue shrinks, so the loop below never starts past the
        // end.
        enchantPage = Math.min(enchantPage, epages - 1);
        for (int i = enchantPage * ENCHANTS_PER_PAGE;
             i < Math.min(s.enchants().size(), (enchantPage + 1) * ENCHANTS_PER_PAGE); i++) {
            // Copied to a local so each lambda captures its own index.
            int index = i;
            VaultStatePacket.Enchant e = s.enchants().get(i);
            // Rows are placed by their position within the page, not by their index in the whole
            // queue.
            int y = top + HEADER + (i - enchantPage * ENCHANTS_PER_PAGE) * EROW;
            m_142416_(Button.m_253074_(Component.m_237113_(e.queued() ? "✔" : " "),
                            b -> send(SoulSeaActionPacket.Action.ENCHANT_TOGGLE, index))
                    .m_252987_(right, y, BUTTON_H, BUTTON_H)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_(e.queued()
                            ? "screen.shadowslave.vault.queued" : "screen.shadowslave.vault.queue"))).m_253136_());
            // Discarding needs shift held.
            m_142416_(Button.m_253074_(Component.m_237113_("✕"), b -> {
                        if (m_96638_()) send(SoulSeaActionPacket.Action.ENCHANT_DISCARD, index);
                    }).m_252987_(right + colW - BUTTON_H, y, BUTTON_H, BUTTON_H)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.shadowslave.vault.discard"))).m_253136_());
        }
        if (epages > 1) {
            int y = top + HEADER + ENCHANTS_PER_PAGE * EROW + 2;
            m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> {
                        // Adding epages before subtracting keeps the result non-negative as it
                        // wraps from the first page to the last.
                        enchantPage = (enchantPage + epages - 1) % epages;
                        m_232761_();
                    }).m_252987_(right + colW - 40 - 2, y, SMALL_W, BUTTON_H).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> {
                        enchantPage = (enchantPage + 1) % epages;
                        m_232761_();
                    }).m_252987_(right + colW - SMALL_W, y, SMALL_W, BUTTON_H).m_253136_());
        }
    }

    /** Flip pages; shift steps ten pages at a time. */
    private void turn(int dir, int pages) {
        int step = m_96638_() ? 10 : 1;
        // floorMod wraps in both directions; with 3 pages, shift-back from page 0 gives
        // floorMod(-10, 3) = 2.
        page = Math.floorMod(page + dir * step, pages);
        m_232761_();
    }

    /** The enchants half of the panel shows for crafters, or whenever the queue has entries. */
    private static boolean showsEnchants(VaultStatePacket s) {
        return s.crafter() || !s.enchants().isEmpty();
    }

    /** Top of memory row n. */
    private int rowY(int n) {
        return top + HEADER + n * ROW;
    }

    private Button small(String label, int x, int y, MemoryVaultPacket.Op op,
                         ResourceLocation id, String tooltipKey) {
        Button b = Button.m_253074_(Component.m_237113_(label), btn -> ask(op, id))
                .m_252987_(x, y, SMALL_W, BUTTON_H)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_(tooltipKey))).m_253136_();
        m_142416_(b);
        return b;
    }

    private static void send(SoulSeaActionPacket.Action action, int index) {
        ModNetwork.sendToServer(new SoulSeaActionPacket(action, index));
    }

    // ── Rendering ───────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top, TITLE_COLOR);

        VaultStatePacket s = state;
        if (s == null) {   // a brief window between opening and the snapshot arriving
            g.m_280653_(this.f_96547_, Component.m_237115_("screen.shadowslave.vault.loading"),
                    this.f_96543_ / 2, top + HEADER, DIM_COLOR);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        // Reset each frame so a hover from the last frame does not linger.
        pendingTooltip = null;
        pendingItem = null;
        int per = perPage();

        // LEFT — memories.
        g.m_280614_(this.f_96547_, Component.m_237110_("screen.shadowslave.vault.memories", s.total()),
                left, top + 16, TITLE_COLOR, false);
        int pages = Math.max(1, (s.total() + per - 1) / per);
        if (pages > 1) {
            // Left of the page flippers.
            Component label = Component.m_237113_((page + 1) + "/" + pages);
            g.m_280614_(this.f_96547_, label,
                    left + colW - 40 - 6 - this.f_96547_.m_92852_(label), top + 15, DIM_COLOR, false);
        }
        if (s.total() == 0) {
            g.m_280554_(this.f_96547_, Component.m_237115_("screen.shadowslave.vault.empty"),
                    left, top + HEADER + 2, colW, DIM_COLOR);
        }
        // Item icon, then name and tier lines; a long name is cut with an ellipsis and
        // shown whole on hover.
        int textW = colW - 20;
        List<VaultStatePacket.Row> rows = s.memories();
        for (int n = 0; n < Math.min(per, rows.size()); n++) {
            VaultStatePacket.Row r = rows.get(n);
            int y = rowY(n);
            g.m_280509_(left - 2, y, left + colW + 2, y + ROW - 3, 0x18FFFFFF);
            if (!r.item().m_41619_()) {
                g.m_280480_(r.item(), left + 1, y + 4);
            }
            String full = r.name().getString();
            // Trims to width minus the ellipsis so the result plus "..." still fits in textW.
            String name = this.f_96547_.m_92895_(full) > textW
                    ? this.f_96547_.m_92834_(full, textW - this.f_96547_.m_92895_("..."))
                            + "..."
                    : full;
            g.m_280056_(this.f_96547_, name, left + 20, y + 2, TEXT_COLOR, false);
            Component tier = MemoryDef.tierLine(r.tier(), r.level());
            if (r.bound()) tier = tier.m_6881_().m_7220_(
                    Component.m_237115_("screen.shadowslave.vault.bound_tag"));
            g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(tier.getString(), textW),
                    left + 20, y + 12, TIER_COLORS[Math.max(0, Math.min(5, r.tier() - 1))], false);
            // The hover band covers only the name and tier lines above the buttons, which start at
            // y+21.
            if (mouseX >= left && mouseX < left + colW && mouseY >= y + 2 && mouseY < y + ROW - 18) {
                // For crafted items the full item tooltip wins; otherwise a tooltip appears only
                // when the name was cut.
                if (r.crafted() && !r.item().m_41619_()) pendingItem = r.item();
                else if (!name.equals(full)) pendingTooltip = r.name();
            }
        }

        // RIGHT — enchantment queue or the notice for non-crafters.
        if (showsEnchants(s)) {
            g.m_280614_(this.f_96547_, Component.m_237110_("screen.shadowslave.vault.enchants",
                    s.enchants().size(), 64), right, top + 16, TITLE_COLOR, false);
            int epages = Math.max(1, (s.enchants().size() + ENCHANTS_PER_PAGE - 1) / ENCHANTS_PER_PAGE);
            if (epages > 1) {
                // Left of the enchant pager.
                Component label = Component.m_237113_((enchantPage + 1) + "/" + epages);
                g.m_280614_(this.f_96547_, label,
                        right + colW - 40 - 6 - this.f_96547_.m_92852_(label),
                        top + HEADER + 3 + ENCHANTS_PER_PAGE * EROW, DIM_COLOR, false);
            }
            if (s.enchants().isEmpty()) {
                g.m_280554_(this.f_96547_, Component.m_237115_(s.crafter()
                                ? "screen.shadowslave.vault.no_enchants" : "screen.shadowslave.vault.not_crafter"),
                        right, top + HEADER + 2, colW, DIM_COLOR);
            }
            for (int i = enchantPage * ENCHANTS_PER_PAGE;
                 i < Math.min(s.enchants().size(), (enchantPage + 1) * ENCHANTS_PER_PAGE); i++) {
                VaultStatePacket.Enchant e = s.enchants().get(i);
                int y = top + HEADER + (i - enchantPage * ENCHANTS_PER_PAGE) * EROW;
                Enchantment ench = ForgeRegistries.ENCHANTMENTS.getValue(e.id());
                // An enchantment not in the registry still shows as its raw id and level.
                Component name = ench == null ? Component.m_237113_(e.id() + " " + e.level())
                        : ench.m_44700_(e.level());
                // Between toggle and discard, trimmed to fit.
                g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(name.getString(), colW - 40),
                        right + 2 + EROW, y + 3, e.queued() ? ENCHANT_COLOR : DIM_COLOR, false);
            }
        } else {
            // Non-crafters with an empty queue get an explanation instead of rows and buttons.
            g.m_280614_(this.f_96547_, Component.m_237115_("screen.shadowslave.vault.about_title"),
                    right, top + 16, TITLE_COLOR, false);
            g.m_280554_(this.f_96547_, Component.m_237115_("screen.shadowslave.vault.about"),
                    right, top + HEADER + 2, colW, DIM_COLOR);
        }

        // Widgets are drawn after the panel text, and hover tooltips after the widgets so they sit
        // on top.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (pendingItem != null) {
            g.m_280153_(this.f_96547_, pendingItem, mouseX, mouseY);
        } else if (pendingTooltip != null) {
            g.m_280557_(this.f_96547_, pendingTooltip, mouseX, mouseY);
        }
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        // Returning false means opening this screen does not pause a singleplayer game.
        return false;
    }
}
