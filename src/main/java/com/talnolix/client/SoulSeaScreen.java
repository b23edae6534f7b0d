/*
 * Builds and draws a two-column view of the local player's SoulData: memories on the left, echoes
 * on the right, and below them a traits line and a row of seven buttons. m_7856_ measures left,
 * right, colW and top, then adds one row of buttons per visible entry. Each row button sends a
 * packet carrying the entry's list index, or opens another screen with this one as parent.
 * m_88315_ draws rows, icons, bars and status text from the same geometry and the same static page
 * numbers, so both paths must page and place rows through perPage and rowY alike. m_86600_
 * compares a signature string of the data each tick and calls m_232761_ when it changes.
 */
package com.talnolix.client;

import com.talnolix.config.SoulConfig;
import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.EchoForms;
import com.talnolix.memory.EchoGrowth;
import com.talnolix.memory.Echoes;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.memory.MemoryVault;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.SoulSeaActionPacket;
import com.talnolix.network.SoulSeaActionPacket.Action;
import com.talnolix.network.UnmakePacket;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.trait.TraitDef;
import com.talnolix.trait.Traits;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The Soul Sea screen: memories on the left, echoes on the right, traits and the other soul screens
 * below. Layout is measured rather than fixed: the panel clamps to the screen width and the row
 * count fills the height.
 */
public class SoulSeaScreen extends Screen {

    // Layout sizes and offsets.
    private static final int ROW = 38;
    /**
     * Space above the first row for the title and column headers; rowY adds it to top.
     */
    private static final int HEADER = 30;
    /**
     * Space kept below the rows, used by perPage and by the vertical centring in m_7856_.
     */
    private static final int FOOTER = 40;
    /**
     * Widest main button; mainWidth lets it shrink by at most 16, to 30.
     */
    private static final int BUTTON_W = 46;
    /**
     * Row buttons sit BUTTON_H + 7 below a row's top, and echo status text sits BUTTON_H + 10
     * below it.
     */
    private static final int BUTTON_H = 14;
    /**
     * Width of each one-glyph side button; side buttons are spaced SMALL_W + 2 apart.
     */
    private static final int SMALL_W = 20;

    /**
     * Text colours are given as RGB with no alpha byte and are only passed to text drawing.
     */
    private static final int TITLE_COLOR = 0xB48CFF;
    private static final int TEXT_COLOR = 0xE6E0F2;
    private static final int DIM_COLOR = 0x9A8AB0;

    /**
     * Upper bound on rows per page; perPage never exceeds it, even on tall screens.
     */
    private static final int PER_PAGE = 4;
    /**
     * Six colours, indexed by memory tier minus one or by echo stage, each clamped to 0..5, so
     * memory tiers 6 to 8 share the last colour.
     */
    private static final int[] TIER_COLORS = {
            0x9A8AB0, 0x7FD6F2, 0xC9A0FF, 0xF2D36B, 0xFF7A3D, 0xFFF4C8
    };

    /**
     * client-side pagination
     */
    private static int page = 0;
    /**
     * Like page, this is static, so it survives closing and reopening the screen and is clamped
     * again in m_7856_ when the list shrinks.
     */
    private static int echoPage = 0;

    /**
     * Column geometry set in m_7856_: left and right are the x of the two columns, colW is their
     * shared width, and top is the y of the title.
     */
    private int left;
    private int right;
    private int colW;
    private int top;

    /**
     * The signature at the last build, compared in m_86600_. signature(data) always contains at
     * least two '|' characters, so it cannot match this initial empty value.
     */
    private String signature = "";

    /**
     * The title comes from a translation key and is drawn centred at top in m_88315_.
     */
    public SoulSeaScreen() {
        super(Component.m_237115_("screen.shadowslave.soul_sea.title"));
    }

    /**
     * Returns null when there is no local player or SoulDataHelper yields nothing; every caller
     * here checks for null.
     */
    @Nullable
    private SoulData data() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : SoulDataHelper.get(mc.f_91074_).orElse(null);
    }

    /**
     * Rows per page: as many as fit between header and footer, between two and four.
     */
    private int perPage() {
        // Example: a height of 240 leaves 240 - 16 - 30 - 40 = 154, and 154 / 38 gives 4 rows; a
        // height of 180 leaves 94, which gives 2, and anything smaller is raised to 2.
        int room = this.f_96544_ - 16 - HEADER - FOOTER;
        return Math.max(2, Math.min(PER_PAGE, room / ROW));
    }

    /**
     * Runs again through m_232761_ from the page buttons and from m_86600_, so every widget is
     * derived from the current data and the static page numbers.
     */
    @Override
    protected void m_7856_() {
        // The panel is capped at 440 and keeps 10 pixels per side. With a width of 300: total 280,
        // colW 134, left 10 and right 156, so the right column ends at 290.
        int total = Math.min(440, this.f_96543_ - 20);
        this.colW = total / 2 - 6;
        this.left = this.f_96543_ / 2 - total / 2;
        this.right = this.f_96543_ / 2 + 6;
        int per = perPage();
        // Centres the header, rows and footer vertically, but never above y 8; a height of 240
        // with 4 rows gives (240 - 222) / 2 = 9.
        this.top = Math.max(8, (this.f_96544_ - (HEADER + per * ROW + FOOTER)) / 2);

        SoulData data = data();
        // Without soul data, only the geometry is set and no widgets are added; once data appears,
        // its signature differs from the stored one and m_86600_ rebuilds.
        if (data == null) {
            return;
        }

        this.signature = signature(data);
        Minecraft mc = Minecraft.m_91087_();

        List<MemoryEntry> memories = data.getMemories();
        // Ceiling division with at least one page: 9 memories at 4 per page give 3 pages, and 0
        // memories give 1.
        int pages = Math.max(1, (memories.size() + per - 1) / per);
        // Clamps a page left over from a longer list or a taller screen; without this, the loop
        // below would start past the end and add no rows.
        page = Math.min(page, pages - 1);
        if (pages > 1) {
            // Going back adds pages - 1 before the modulo, so page 0 wraps to the last page
            // instead of going negative.
            m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> {
                        page = (page + pages - 1) % pages;
                        m_232761_();
                    }).m_252987_(left + colW - SMALL_W * 2 - 2, top + 12, SMALL_W, BUTTON_H)
                    .m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> {
                        page = (page + 1) % pages;
                        m_232761_();
                    }).m_252987_(left + colW - SMALL_W, top + 12, SMALL_W, BUTTON_H)
                    .m_253136_());
        }

        // Only the current page's slice is built, but index keeps the position in the full list,
        // which is what the packets carry.
        for (int i = page * per; i < Math.min(memories.size(), (page + 1) * per); i++) {
            MemoryEntry m = memories.get(i);
            final int index = i;
            // The buttons sit below the name and tier lines that renderMemories draws at y + 2 and
            // y + 12.
            int y = rowY(i - page * per) + BUTTON_H + 7;
            int x = left + 20;

            // Only a crafter gets the extra unmake button.
            boolean crafter = MemoryVault.isCrafter(data);

            // For a crafter the fifth side button is counted, so the main button shrinks to make
            // room.
            int mainW = mainWidth(crafter ? 5 : 4);
            int sx = x + mainW + 2;
            // out is fixed when the widget is built and chooses between dismiss and summon;
            // signature includes the same isPresent check, so a change in presence leads to a
            // rebuild.
            boolean out = mc.f_91074_ != null && Memories.isPresent(mc.f_91074_, m);

            m_142416_(Button.m_253074_(Component.m_237115_(out
                                            ? "screen.shadowslave.soul_sea.dismiss"
                                            : "screen.shadowslave.soul_sea.summon"),
                            b -> send(out ? Action.DISMISS_MEMORY : Action.SUMMON_MEMORY,
                                    index))
                    .m_252987_(x, y, mainW, BUTTON_H)
                    .m_253136_());

            m_142416_(
                    Button.m_253074_(Component.m_237113_("✉"),
                                    b -> send(Action.SEAL_MEMORY, index))
                            .m_252987_(sx, y, SMALL_W, BUTTON_H)
                            .m_257505_(Tooltip.m_257550_(Component.m_237115_(
                                    "screen.shadowslave.soul_sea.seal")))
                            .m_253136_());

            // The action is chosen at click time: FEED_MEMORY_BULK when m_96638_ returns true,
            // FEED_MEMORY otherwise.
            Button feed = Button.m_253074_(Component.m_237113_("✦"),
                            b -> send(m_96638_()
                                            ? Action.FEED_MEMORY_BULK
                                            : Action.FEED_MEMORY, index))
                    .m_252987_(sx + SMALL_W + 2, y, SMALL_W, BUTTON_H)
                    .m_253136_();
            // Feeding applies only below level 5; at 5 the flag is cleared and the tooltip
            // switches to the full key.
            feed.f_93623_ = m.level < 5;
            feed.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                    m.level < 5
                            ? "screen.shadowslave.soul_sea.feed"
                            : "screen.shadowslave.soul_sea.feed_full")));
            m_142416_(feed);

            Button reforge = Button.m_253074_(Component.m_237113_("+"),
                            b -> send(Action.REFORGE_MEMORY, index))
                    .m_252987_(sx + (SMALL_W + 2) * 2, y, SMALL_W, BUTTON_H)
                    .m_253136_();
            // Tier 8 is the ceiling, and no cost lookup is made for it.
            if (m.tier >= 8) {
                reforge.f_93623_ = false;
                reforge.m_257544_(Tooltip.m_257550_(
                        Component.m_237115_("screen.shadowslave.soul_sea.max_tier")));
            } else {
                // The cost item, amount and rank are looked up for the current tier, while the
                // tooltip names tier + 1 and passes 5 as the level, matching the check below.
                var cost = Memories.reforgeItem(m.tier);
                // Reforging needs level 5, the same level at which feeding stops.
                reforge.f_93623_ = m.level >= 5;
                reforge.m_257544_(Tooltip.m_257550_(Component.m_237110_(
                        "screen.shadowslave.soul_sea.reforge",
                        Component.m_237115_("memory.shadowslave.tier." + (m.tier + 1)),
                        Memories.reforgeCost(m.tier),
                        Component.m_237115_(cost.m_5524_()),
                        Component.m_237115_(Memories.reforgeRank(m.tier).translationKey()),
                        5)));
            }
            m_142416_(reforge);

            m_142416_(Button.m_253074_(Component.m_237113_("⬇"),
                            b -> send(Action.STORE_MEMORY, index))
                    .m_252987_(sx + (SMALL_W + 2) * 3, y, SMALL_W, BUTTON_H)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_(
                            "screen.shadowslave.soul_sea.store")))
                    .m_253136_());

            // The unmake packet carries the memory id rather than the list index, unlike the other
            // row actions.
            if (crafter) {
                m_142416_(Button.m_253074_(Component.m_237113_("⚒"),
                                b -> ModNetwork.sendToServer(
                                        new UnmakePacket(false, m.id)))
                        .m_252987_(sx + (SMALL_W + 2) * 4, y, SMALL_W, BUTTON_H)
                        .m_257505_(Tooltip.m_257550_(Component.m_237115_(
                                "screen.shadowslave.soul_sea.unmake")))
                        .m_253136_());
            }
        }

        // Game time in ticks, or 0 with no level loaded; reform timers are compared against it.
        long now = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
        List<EchoEntry> echoes = data.getEchoes();
        // Same paging rule as memories, but with its own page counter, so the two columns page
        // independently.
        int echoPages = Math.max(1, (echoes.size() + per - 1) / per);
        echoPage = Math.min(echoPage, echoPages - 1);
        if (echoPages > 1) {
            m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> {
                        echoPage = (echoPage + echoPages - 1) % echoPages;
                        m_232761_();
                    }).m_252987_(right + colW - SMALL_W * 2 - 2, top + 12, SMALL_W, BUTTON_H)
                    .m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> {
                        echoPage = (echoPage + 1) % echoPages;
                        m_232761_();
                    }).m_252987_(right + colW - SMALL_W, top + 12, SMALL_W, BUTTON_H).m_253136_());
        }
        for (int i = echoPage * per; i < Math.min(echoes.size(), (echoPage + 1) * per); i++) {
            EchoEntry e = echoes.get(i);
            final int index = i;
            int y = rowY(i - echoPage * per) + BUTTON_H + 7;
            int x = right + 20;

            // Echo rows have four side buttons, so the main width ignores the crafter case.
            int mainW = mainWidth(4);
            int sx = x + mainW + 2;

            // While an echo is re-forming, summoning is disabled and the tooltip counts down the
            // seconds left.
            Button toggle = Button.m_253074_(Component.m_237115_(e.summoned
                                            ? "screen.shadowslave.soul_sea.dismiss"
                                            : "screen.shadowslave.soul_sea.summon"),
                            b -> send(e.summoned ? Action.DISMISS_ECHO : Action.SUMMON_ECHO,
                                    index))
                    .m_252987_(x, y, mainW, BUTTON_H)
                    .m_253136_();
            // Only an unsummoned echo with reformAt in the future is locked. Remaining ticks round
            // up to whole seconds: 21 ticks give (21 + 19) / 20 = 2, and 20 ticks give 1.
            if (!e.summoned && e.reformAt > now) {
                toggle.f_93623_ = false;
                toggle.m_257544_(Tooltip.m_257550_(Component.m_237110_(
                        "screen.shadowslave.soul_sea.echo_reforming", (e.reformAt - now + 19) / 20)));
            }
            m_142416_(toggle);

            Button evolve = Button.m_253074_(Component.m_237113_("▲"),
                            b -> send(Action.EVOLVE_ECHO, index))
                    .m_252987_(sx, y, SMALL_W, BUTTON_H)
                    .m_253136_();
            // Evolving needs level 5 and a stage below 6; stage 6 is the last.
            evolve.f_93623_ = e.level >= 5 && e.stage < 6;
            if (e.stage < 6) {
                // Cost, item and rank are for the stage being reached, not the current one.
                int to = e.stage + 1;
                evolve.m_257544_(Tooltip.m_257550_(Component.m_237110_(
                        "screen.shadowslave.soul_sea.evolve",
                        Component.m_237115_(EchoGrowth.stageKey(to)),
                        EchoGrowth.cost(to),
                        Component.m_237115_(EchoGrowth.costItem(to).m_5524_()),
                        Component.m_237115_(EchoGrowth.rankFor(to).translationKey()),
                        5)));
            } else {
                evolve.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                        "screen.shadowslave.soul_sea.evolve_max")));
            }
            m_142416_(evolve);

            // Opens EchoFeedScreen with this screen and the list index instead of sending a
            // packet; its tooltip follows the level, but the button is never switched off.
            Button feed = Button.m_253074_(Component.m_237113_("✚"),
                            b -> Minecraft.m_91087_().m_91152_(new EchoFeedScreen(this, index)))
                    .m_252987_(sx + SMALL_W + 2, y, SMALL_W, BUTTON_H)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_(
                            e.level < 5
                                    ? "screen.shadowslave.soul_sea.echo_feed"
                                    : "screen.shadowslave.soul_sea.echo_feed_full")))
                    .m_253136_();
            m_142416_(feed);

            // The imprint tooltip says what it costs and which form it replaces before anyone has
            // clicked it.
            m_142416_(imprintButton(data, e, index, sx + (SMALL_W + 2) * 2, y));
            m_142416_(
                    Button.m_253074_(Component.m_237113_("×"),
                                    b -> send(Action.RELEASE_ECHO, index))
                            .m_252987_(sx + (SMALL_W + 2) * 3, y, SMALL_W, BUTTON_H)
                            .m_257505_(Tooltip.m_257550_(Component.m_237115_(
                                    "screen.shadowslave.soul_sea.release")))
                            .m_253136_());
        }

        // The bottom row of seven buttons sits just under the traits line, clamped to the screen.
        int bottom = Math.min(traitsY() + 14, this.f_96544_ - 22);
        // Pixels between the seven bottom buttons.
        int gap = 3;
        // Seven equal buttons at most 70 wide, fitted into the width less 24 pixels and six gaps;
        // a width of 300 gives (300 - 24 - 18) / 7 = 36.
        int w = Math.min(70, (this.f_96543_ - 24 - gap * (7 - 1)) / 7);
        // Centres the row: 7 * 36 + 6 * 3 = 270, so x0 = 150 - 135 = 15.
        int x0 = this.f_96543_ / 2 - (7 * w + 6 * gap) / 2;
        m_142416_(
                Button.m_253074_(Component.m_237115_("screen.shadowslave.soul_sea.aspect"),
                                b -> Minecraft.m_91087_()
                                        .m_91152_(new AspectScreen(this)))
                        .m_252987_(x0, bottom, w, 20)
                        .m_253136_());

        // Each bottom button after the first is placed at x0 plus its position times (w + gap).
        Button attrButton = Button.m_253074_(
                        Component.m_237115_("screen.shadowslave.soul_sea.attributes_button"),
                        b -> Minecraft.m_91087_()
                                .m_91152_(new SoulAttributesScreen(this)))
                .m_252987_(x0 + (w + gap) * 1, bottom, w, 20)
                .m_253136_();
        attrButton.m_257544_(
                Tooltip.m_257550_(Component.m_237115_("screen.shadowslave.soul_sea.attributes_tip")));
        m_142416_(attrButton);

        Button charmButton = Button.m_253074_(
                        Component.m_237115_("screen.shadowslave.soul_sea.charms"),
                        b -> Minecraft.m_91087_()
                                .m_91152_(new CharmScreen(this)))
                .m_252987_(x0 + (w + gap) * 2, bottom, w, 20)
                .m_253136_();
        charmButton.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                "screen.shadowslave.soul_sea.charms_tip")));
        m_142416_(charmButton);

        // The count is of the client-side copy, which is all this screen has.
        Button vaultButton = Button.m_253074_(
                        Component.m_237110_("screen.shadowslave.soul_sea.vault", data.getClientVaultCount()),
                        b -> Minecraft.m_91087_()
                                .m_91152_(new MemoryVaultScreen(this)))
                .m_252987_(x0 + (w + gap) * 3, bottom, w, 20)
                .m_253136_();
        vaultButton.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                "screen.shadowslave.soul_sea.vault_tip")));
        m_142416_(vaultButton);

        Button walletButton = Button.m_253074_(
                        Component.m_237115_("screen.shadowslave.soul_sea.wallet"),
                        b -> Minecraft.m_91087_()
                                .m_91152_(new WalletScreen(this)))
                .m_252987_(x0 + (w + gap) * 4, bottom, w, 20)
                .m_253136_();
        walletButton.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                "screen.shadowslave.soul_sea.wallet_tip")));
        m_142416_(walletButton);

        Button stats = Button.m_253074_(
                        Component.m_237115_("screen.shadowslave.soul_sea.stats"),
                        b -> Minecraft.m_91087_().m_91152_(new StatWindowScreen(this)))
                .m_252987_(x0 + (w + gap) * 5, bottom, w, 20)
                .m_253136_();
        stats.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                "screen.shadowslave.soul_sea.stats_tip")));
        m_142416_(stats);

        // The last slot calls m_7379_ on this screen rather than opening another.
        m_142416_(
                Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                        .m_252987_(x0 + (w + gap) * 6, bottom, w, 20)
                        .m_253136_());
    }

    /**
     * Width of a row's main summon/dismiss button: what the column leaves after the given number of
     * small side buttons, kept between 30 and 46.
     */
    private int mainWidth(int smalls) {
        // Example: colW 134 with four smalls leaves 134 - 20 - 88 = 26, which is raised to 30;
        // colW 214 leaves 106, which is capped at 46.
        int room = colW - 20 - smalls * (SMALL_W + 2);
        return Math.max(BUTTON_W - 16, Math.min(BUTTON_W, room));
    }

    /**
     * The imprint button, enabled only when the soul's aspect has an echo form this echo does not
     * already carry.
     */
    private Button imprintButton(SoulData data, EchoEntry e, int index, int x, int y) {
        ResourceLocation aspect = data.getAspect();
        // Both here and in the branches below, hasForm is tested before aspect.equals.
        boolean can = EchoForms.hasForm(aspect) && !aspect.equals(e.form);
        Component tip;
        // Three tooltip cases: the aspect has no form, the echo already carries it, or an offer
        // with cost. Only the last one sets can, so only it makes the button active.
        if (!EchoForms.hasForm(aspect)) {
            tip = Component.m_237115_("screen.shadowslave.soul_sea.imprint_none");
        } else if (aspect.equals(e.form)) {
            tip = Component.m_237110_("screen.shadowslave.soul_sea.imprint_has",
                    EchoForms.title(aspect), EchoForms.description(aspect));
        } else {
            // imprintCost is read each time the widgets are built, so a config change shows on the
            // next rebuild.
            tip = Component.m_237110_("screen.shadowslave.soul_sea.imprint",
                    EchoForms.title(aspect), EchoForms.description(aspect), imprintCost());
            // The replaces line is added only when the echo's current form is itself a known form,
            // joined after a newline.
            if (EchoForms.hasForm(e.form)) {
                tip = tip.m_6881_().m_130946_("\n").m_7220_(Component.m_237110_(
                        "screen.shadowslave.soul_sea.imprint_replaces",
                        EchoForms.title(e.form)));
            }
        }
        Button b = Button.m_253074_(Component.m_237113_("◈"),
                        btn -> send(Action.IMPRINT_ECHO, index))
                .m_252987_(x, y, SMALL_W, BUTTON_H)
                .m_257505_(Tooltip.m_257550_(tip))
                .m_253136_();
        // Set after building, so the tooltip is shown whether or not the imprint is possible.
        b.f_93623_ = can;
        return b;
    }

    /**
     * The shard cost read from SoulConfig at screen build time, so the label matches the configured
     * value. Falls back to 6 while the config is not loaded.
     */
    private static int imprintCost() {
        try {
            return SoulConfig.ECHO_IMPRINT_SHARDS.get();
        } catch (IllegalStateException notLoaded) {
            return 6;
        }
    }

    /**
     * Top of the n-th row on a page.
     */
    private int rowY(int n) {
        // n counts rows within the page, from 0 to perPage() - 1; with top 9, row 0 starts at 39
        // and row 3 at 153.
        return top + HEADER + n * ROW;
    }

    private int traitsY() {
        // Placed below the last possible row, even on a page with fewer rows, so the traits line
        // does not move between pages; with top 9 and 4 rows it is at 193.
        return rowY(perPage()) + 2;
    }

    private static ItemStack icon(Item item, MemoryEntry m) {
        // Makes a fresh stack on each call and stores the memory's id and tier in a compound under
        // shadowslave_memory in the stack's tag.
        ItemStack stack = new ItemStack(item);
        CompoundTag mark = new CompoundTag();
        mark.m_128359_("id", m.id.toString());
        mark.m_128405_("tier", m.tier);
        stack.m_41784_().m_128365_("shadowslave_memory", mark);
        return stack;
    }

    private void send(Action action, int index) {
        // Only the action and the client-side list index travel, so the index must refer to the
        // same list the server holds.
        ModNetwork.sendToServer(new SoulSeaActionPacket(action, index));
    }

    @Override
    public void m_86600_() {
        // Rebuilds only when the signature differs, so a tick with unchanged data costs one string
        // build and compare.
        super.m_86600_();
        SoulData data = data();
        if (data != null && !signature(data).equals(this.signature)) {
            m_232761_();
        }
    }

    /**
     * Everything the widgets are built from, the cooldown seconds included, so any change rebuilds
     * the screen while someone is watching it.
     */
    private static String signature(SoulData data) {
        Minecraft mc = Minecraft.m_91087_();
        // Remaining reform time is appended in whole seconds, so the string changes about once a
        // second while a timer runs and the countdown tooltip is rebuilt; -1 marks no timer.
        long now = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
        StringBuilder sb = new StringBuilder();
        for (MemoryEntry m : data.getMemories()) {
            sb.append(m.id).append(m.tier).append(m.level).append(m.nonce)
                    .append(mc.f_91074_ != null && Memories.isPresent(mc.f_91074_, m)).append(';');
        }
        sb.append('|');
        for (EchoEntry e : data.getEchoes()) {
            sb.append(e.type).append(e.form).append(e.summoned)
                    .append(e.reformAt > now ? (e.reformAt - now) / 20 : -1)
                    .append(e.stage).append(e.level).append(";");
        }
        // Traits, aspect and vault count feed the traits line, the imprint tooltips and the vault
        // label, so a change in any of them rebuilds too.
        sb.append('|').append(data.getMemories().size())
                .append(data.getTraits()).append(data.getAspect())
                .append(data.getClientVaultCount());
        // Slotted charms are recorded by memory id, so slotting or unslotting also changes the
        // signature.
        for (MemoryEntry m : data.getMemories()) {
            if (m.charmSlotted) {
                sb.append('c').append(m.id);
            }
        }
        return sb.toString();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then the title centred at top.
        m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.top, TITLE_COLOR);

        SoulData data = data();
        if (data != null) {
            // Header counts with the fixed values 85 and 6 passed as format arguments beside the
            // list sizes.
            graphics.m_280614_(this.f_96547_, Component.m_237110_(
                            "screen.shadowslave.soul_sea.memories",
                            data.getMemories().size(), 85),
                    this.left, this.top + 16, TITLE_COLOR, false);
            graphics.m_280614_(this.f_96547_, Component.m_237110_(
                            "screen.shadowslave.soul_sea.echoes",
                            data.getEchoes().size(), 6, Echoes.maxActive(data)),
                    this.right, this.top + 16, TITLE_COLOR, false);

            // One name tooltip for the whole screen, drawn after the widgets.
            this.pendingTooltip = null;
            // Rows are drawn before the widgets, so buttons paint over row text.
            renderMemories(graphics, data, mouseX, mouseY);
            renderEchoes(graphics, data, mouseX, mouseY);
            renderTraits(graphics, data, mouseX, mouseY);
        }

        // The collected name tooltip is drawn after the widgets so it lies over them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (this.pendingTooltip != null) {
            graphics.m_280557_(this.f_96547_, this.pendingTooltip, mouseX, mouseY);
        }
    }

    private void renderMemories(GuiGraphics graphics, SoulData data, int mouseX, int mouseY) {
        List<MemoryEntry> memories = data.getMemories();
        // An empty list shows a wrapped hint in place of rows and skips the page label.
        if (memories.isEmpty()) {
            graphics.m_280554_(this.f_96547_,
                    Component.m_237115_("screen.shadowslave.soul_sea.no_memories"),
                    this.left, this.top + HEADER + 2, this.colW, DIM_COLOR);
            return;
        }

        int per = perPage();
        int pages = Math.max(1, (memories.size() + per - 1) / per);
        if (pages > 1) {
            // Page label such as 2/3, right-aligned to end 6 pixels left of the two arrow buttons.
            Component label = Component.m_237113_((page + 1) + "/" + pages);
            graphics.m_280614_(this.f_96547_, label,
                    this.left + this.colW - SMALL_W * 2 - 6 - this.f_96547_.m_92852_(label),
                    this.top + 15, DIM_COLOR, false);
        }

        // Text starts 20 pixels in, after the 16-pixel icon at left + 1.
        int textW = this.colW - 20;
        for (int i = page * per; i < Math.min(memories.size(), (page + 1) * per); i++) {
            MemoryEntry m = memories.get(i);
            int y = rowY(i - page * per);
            row(graphics, this.left, y);

            // An item id with no registry entry leaves the icon slot empty.
            Item item = ForgeRegistries.ITEMS.getValue(m.item);
            if (item != null) {
                graphics.m_280480_(icon(item, m), this.left + 1, y + 4);
            }

            nameLine(graphics, m.displayName(), this.left + 20, y + 2, textW, mouseX, mouseY);

            // Each tier has its own colour, clamped to the table.
            Component tier = MemoryDef.tierLine(m.tier, m.level);
            // tierW is capped at textW, so a long tier line cannot push barX past the column.
            int tierW = Math.min(this.f_96547_.m_92852_(tier), textW);
            // Tier 1 maps to index 0, tiers 6 and above to 5, and tiers at or below 0 to 0.
            graphics.m_280614_(this.f_96547_, tier, this.left + 20, y + 12,
                    TIER_COLORS[Math.max(0, Math.min(5, m.tier - 1))], false);

            // The bar takes what the tier line didn't use, and is skipped when too narrow.
            int barX = this.left + 20 + tierW + 5;
            int barEnd = this.left + this.colW - 2;
            // Below level 5 a progress bar is drawn; at level 5 below tier 8 a ready label; at
            // level 5 and tier 8 nothing.
            if (m.level < 5) {
                if (barEnd - barX >= 12) {
                    // xpToNext is floored at 1 to avoid dividing by zero, and the fraction is
                    // capped at 1; 30 of 120 xp fills a quarter.
                    float frac = Math.min(1f, (float) m.xp / Math.max(1, m.xpToNext()));
                    bar(graphics, barX, y + 15, barEnd - barX, frac);
                }
            } else if (m.tier < 8) {
                Component ready = Component.m_237115_("screen.shadowslave.soul_sea.ready");
                // The ready label is drawn only if it fits before barEnd, never clipped.
                if (barX + this.f_96547_.m_92852_(ready) <= barEnd) {
                    graphics.m_280614_(this.f_96547_, ready, barX, y + 12, 0xF2D36B, false);
                }
            }
        }
    }

    /**
     * Traits on one line, cut off with a "more" count when they run out of room; hovering one shows
     * its description.
     */
    private void renderTraits(GuiGraphics graphics, SoulData data, int mouseX, int mouseY) {
        int y = traitsY();
        Component label = Component.m_237115_("screen.shadowslave.soul_sea.attributes");
        graphics.m_280614_(this.f_96547_, label, this.left, y, TITLE_COLOR, false);

        // Trait names start 6 pixels after the label.
        int x = this.left + this.f_96547_.m_92852_(label) + 6;
        if (data.getTraits().isEmpty()) {
            graphics.m_280614_(this.f_96547_,
                    Component.m_237115_("soul_attribute.shadowslave.none"),
                    x, y, DIM_COLOR, false);
            return;
        }

        // Recomputes the panel's right edge with the same formula m_7856_ uses, so the two must
        // change together.
        int end = this.f_96543_ / 2 + Math.min(440, this.f_96543_ - 20) / 2;
        List<ResourceLocation> traits = data.getTraits();
        for (int i = 0; i < traits.size(); i++) {
            ResourceLocation id = traits.get(i);
            Component name = Traits.name(id);
            int w = this.f_96547_.m_92852_(name);
            // The count is this trait and all after it, since it replaces them.
            Component more = Component.m_237110_(
                    "screen.shadowslave.soul_sea.attributes_more", traits.size() - i);
            // Before the last trait, room for the more label plus 6 pixels is kept; the last trait
            // only has to fit before end. If the second of three is too wide, the more label with
            // count 2 takes its place.
            if (x + w > end - (i < traits.size() - 1 ? this.f_96547_.m_92852_(more) + 6 : 0)) {
                graphics.m_280614_(this.f_96547_, more, x, y, DIM_COLOR, false);
                break;
            }
            graphics.m_280614_(this.f_96547_, name, x, y, 0xF2D36B, false);
            // The hover box runs from y - 1 to y + 8 over the drawn name.
            if (mouseX >= x && mouseX < x + w && mouseY >= y - 1 && mouseY < y + 9) {
                // Trait descriptions are drawn at once, wrapped at 200 pixels, rather than through
                // pendingTooltip.
                graphics.m_280245_(this.f_96547_,
                        this.f_96547_.m_92923_(Component.m_237115_(TraitDef.descKey(id)), 200),
                        mouseX, mouseY);
            }
            // 8 pixels separate trait names.
            x += w + 8;
        }
    }

    private void renderEchoes(GuiGraphics graphics, SoulData data, int mouseX, int mouseY) {
        List<EchoEntry> echoes = data.getEchoes();
        if (echoes.isEmpty()) {
            graphics.m_280554_(this.f_96547_,
                    Component.m_237115_("screen.shadowslave.soul_sea.no_echoes"),
                    this.right, this.top + HEADER + 2, this.colW, DIM_COLOR);
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Game time is read per frame, so the status countdown updates between rebuilds.
        long now = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
        int per = perPage();
        int echoPages = Math.max(1, (echoes.size() + per - 1) / per);
        if (echoPages > 1) {
            Component label = Component.m_237113_((echoPage + 1) + "/" + echoPages);
            graphics.m_280614_(this.f_96547_, label,
                    this.right + this.colW - SMALL_W * 2 - 6 - this.f_96547_.m_92852_(label),
                    this.top + 15, DIM_COLOR, false);
        }

        int textW = this.colW - 20;
        for (int i = echoPage * per; i < Math.min(echoes.size(), (echoPage + 1) * per); i++) {
            EchoEntry e = echoes.get(i);
            int y = rowY(i - echoPage * per);
            row(graphics, this.right, y);

            // An unknown entity type, or one without a spawn egg, leaves the icon out.
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(e.type);
            SpawnEggItem egg = type == null ? null : ForgeSpawnEggItem.fromEntityType(type);
            if (egg != null) {
                graphics.m_280480_(new ItemStack(egg), this.right + 1, y + 4);
            }

            // Name and grade on their own lines.
            Component name = EchoGrowth.name(e);
            nameLine(graphics, name, this.right + 20, y + 2, textW, mouseX, mouseY);

            Component grade = Component.m_237110_("screen.shadowslave.soul_sea.echo_grade",
                    Component.m_237115_(EchoGrowth.stageKey(e.stage)), e.level);
            int gradeW = Math.min(this.f_96547_.m_92852_(grade), textW);
            graphics.m_280614_(this.f_96547_, grade, this.right + 20, y + 12,
                    TIER_COLORS[Math.max(0, Math.min(5, e.stage))], false);

            int barX = this.right + 20 + gradeW + 5;
            int barEnd = this.right + this.colW - 2;
            // Unlike memories, echoes show no ready label at level 5.
            if (e.level < 5 && barEnd - barX >= 12) {
                float frac = Math.min(1f, (float) e.xp / Math.max(1, EchoGrowth.xpToNext(e.stage, e.level)));
                bar(graphics, barX, y + 15, barEnd - barX, frac);
            }

            // Order of precedence: summoned first, then reforming with seconds rounded up as on
            // the toggle tooltip, then ready.
            Component status = e.summoned
                    ? Component.m_237115_("screen.shadowslave.soul_sea.echo_out")
                    : e.reformAt > now
                    ? Component.m_237110_("screen.shadowslave.soul_sea.echo_reforming",
                    (e.reformAt - now + 19) / 20)
                    : Component.m_237115_("screen.shadowslave.soul_sea.echo_ready");
            // The status starts where the four side controls end, trimmed to the room left.
            int statusX = this.right + 20 + mainWidth(4)
                    + (SMALL_W + 2) * 4 + 4;
            // With colW 214, mainWidth(4) is 46, so statusX is right + 158 and room is 56; with 12
            // pixels or less the status is skipped.
            int room = this.right + this.colW - statusX;
            if (room > 12) {
                // Trimmed by plain width with no ellipsis, unlike nameLine, and placed below the
                // row's buttons.
                graphics.m_280056_(this.f_96547_,
                        this.f_96547_.m_92834_(status.getString(), room),
                        statusX, y + BUTTON_H + 10,
                        e.summoned ? 0x8FE08F : DIM_COLOR, false);
            }
        }
    }

    private void row(GuiGraphics graphics, int x, int y) {
        // A translucent box 2 pixels wider than the column on each side and ROW - 3 tall, leaving
        // 3 pixels between rows.
        graphics.m_280509_(x - 2, y, x + this.colW + 2, y + ROW - 3, 0x18FFFFFF);
    }

    /**
     * XP bar: the track, then the filled part.
     */
    private static void bar(GuiGraphics graphics, int x, int y, int w, float frac) {
        // The track is drawn first so the fill covers it; the fill width truncates, so w 50 at
        // frac 0.33 gives 16.
        graphics.m_280509_(x, y, x + w, y + 3, 0xFF2A2236);
        graphics.m_280509_(x, y, x + (int) (w * frac), y + 3, 0xFFB48CFF);
    }

    /**
     * Truncated lines carry their full text in the tooltip.
     */
    private void nameLine(GuiGraphics graphics, Component name, int x, int y, int width,
                          int mouseX, int mouseY) {
        String full = name.getString();
        // Measured and drawn as a plain string, so styling in the component is not drawn, while
        // the tooltip keeps the full component.
        boolean cut = this.f_96547_.m_92895_(full) > width;
        String shown = cut
                ? this.f_96547_.m_92834_(full, width - this.f_96547_.m_92895_("...")) + "..."
                : full;
        graphics.m_280056_(this.f_96547_, shown, x, y, TEXT_COLOR, false);
        // Only a cut line registers its tooltip; if several are hovered in one frame, the last one
        // drawn wins.
        if (cut && mouseX >= x && mouseX < x + width && mouseY >= y - 1 && mouseY < y + 9) {
            this.pendingTooltip = name;
        }
    }

    /**
     * The name tooltip collected while drawing the rows; cleared at the top of every frame and shown
     * after the widgets.
     */
    @Nullable
    private Component pendingTooltip;

    @Override
    public boolean m_7043_() {
        return false;
    }
}
