/*
 * Lets the player feed the echo at index target with a memory from their soul, a page of memories
 * from the server-side vault, or another of their echoes, and shows how much growth each would
 * give. Init (m_7856_) lays out tabs, one shift-gated feed button per row and pager buttons from
 * the soul data and foods(); render rebuilds the same food list every frame to draw rows, so both
 * must use the same paging. Tick closes the screen once the target echo is gone and rebuilds the
 * widgets when the signature of the soul data changes. The vault tab asks the server for one page
 * through askVault, and onVault accepts the matching reply and rebuilds. Feeding only sends a
 * packet; the visible change arrives with the next synced soul data, which tick detects.
 */
package com.talnolix.client;

import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.EchoFeeding;
import com.talnolix.memory.EchoGrowth;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.memory.MemoryTrading;
import com.talnolix.network.EchoFeedPacket;
import com.talnolix.network.MemoryVaultPacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.VaultStatePacket;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
 * Screen for feeding an echo: pick a memory from the soul, a memory from the vault,
 * or another echo to burn, and see the growth each one yields.
 *
 * <p>Bound memories are listed but can't be fed.
 */
public class EchoFeedScreen extends Screen {

    /**
     * Pixel layout: ROW is the height of one food row, HEADER the space above the first row,
     * FOOTER the space below the last.
     */
    private static final int ROW = 22, HEADER = 50, FOOTER = 30, FEED_W = 44, SMALL_W = 20;
    private static final int TITLE_COLOR = 0xB48CFF, TEXT_COLOR = 0xE6E0F2, DIM_COLOR = 0x9A8AB0,
            GOLD = 0xF2D36B;
    /**
     * Memories index this by tier minus one and echoes by stage, always clamped to 0..5, so a
     * memory of tier 1 or an echo of stage 0 gets DIM_COLOR.
     */
    private static final int[] TIER_COLORS = {DIM_COLOR, 0x7FD6F2, 0xC9A0FF, GOLD, 0xFF7A3D, 0xFFF4C8};

    private enum Tab {SOUL, VAULT, ECHOES}

    /** Static, so the chosen tab is kept across reopens. */
    private static Tab tab = Tab.SOUL;

    /**
     * One feedable row; memory rows carry a memory id with echoIndex -1 and a null echoType, while
     * echo rows carry the echo's list index and type, and feed() checks echoType first.
     */
    private record Food(@Nullable ResourceLocation memory, int echoIndex,
                        @Nullable ResourceLocation echoType, ItemStack icon,
                        Component name, Component grade, int gradeColor, int worth, boolean bound) {}

    @Nullable private final Screen parent;
    private int target;
    private int page = 0;

    /**
     * Computed in init and read by render and rowY, so rows only line up after init has run.
     */
    private int left, panelWidth, top;
    /**
     * Only set by init when the echo exists; tick compares fresh data against it.
     */
    private String signature = "";

    /** The vault page the server last sent, and the one this client asked for. */
    @Nullable private VaultStatePacket vault;
    /**
     * -1 means nothing asked yet, so the first vault build always asks because page * per is never
     * -1.
     */
    private int askedOffset = -1, askedCount = -1;

    /**
     * Cleared at the start of each frame and set when the mouse is over a shortened name, then
     * drawn after the widgets.
     */
    @Nullable private Component pendingTooltip;

    public EchoFeedScreen(@Nullable Screen parent, int target) {
        super(Component.m_237115_("screen.shadowslave.feed.title"));
        this.parent = parent;
        this.target = target;
    }

    /**
     * Null when there is no local player or SoulDataHelper has nothing for it.
     */
    @Nullable
    private static SoulData data() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : SoulDataHelper.get(mc.f_91074_).orElse(null);
    }

    /**
     * Null when target is outside the echo list, which is how the screen notices its echo has
     * gone.
     */
    @Nullable
    private EchoEntry echo(@Nullable SoulData data) {
        return data != null && target >= 0 && target < data.getEchoes().size()
                ? data.getEchoes().get(target) : null;
    }

    /**
     * Rows per page, held between 3 and 8. Height 240 gives (240 - 16 - 50 - 30) / 22 = 6 rows;
     * height 100 gives 0, raised to 3.
     */
    private int perPage() {
        return Math.max(3, Math.min(Math.min(8, 16),
                (f_96544_ - 16 - HEADER - FOOTER) / ROW));
    }

    /** The server answered an ask — accept only the page that was asked for, unless the server clamped it. */
    void onVault(VaultStatePacket msg) {
        // A reply for another offset is either stale or a clamp. Asked 16 with total 30: the page
        // exists, so the reply is dropped. Asked 40 with count 8 and total 30, server replying at
        // 24: page becomes 24 / 8 = 3 and the reply is kept. askedCount starts at -1, so the guard
        // also avoids dividing by it.
        if (msg.offset() != askedOffset) {
            if (askedOffset < msg.total()) return; // stale: the asked page still exists
            if (askedCount <= 0) return;
            page = msg.offset() / askedCount; // the asked page is past the end — follow the server's clamp
            askedOffset = msg.offset();
        }
        vault = msg;
        // Rebuild so the row buttons match the rows just received.
        if (tab == Tab.VAULT) m_232761_();
    }

    /**
     * Records the ask before sending so onVault can tell which reply belongs to it.
     */
    private void askVault() {
        int per = perPage();
        askedOffset = page * per;
        askedCount = per;
        ModNetwork.sendToServer(new MemoryVaultPacket(
                MemoryVaultPacket.Op.VIEW, askedOffset, askedCount, null));
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 320 wide, with at least 10 pixels of margin each side.
        panelWidth = Math.min(320, f_96543_ - 20);
        left = (f_96543_ - panelWidth) / 2;
        int per = perPage();
        // Centres header, rows and footer vertically, but never starts above y = 8.
        top = Math.max(8, (f_96544_ - (HEADER + per * ROW + FOOTER)) / 2);
        SoulData data = data();
        EchoEntry echo = echo(data);
        // The back button is added before the echo check, so it exists even when the echo is gone.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 - 50, top + HEADER + per * ROW + 6, 100, 20)
                .m_253136_());
        // Without an echo only the back button is built, and the next tick closes the screen.
        if (echo == null) return;
        signature = signature(data);
        // Three tab buttons share the width with 4-pixel gaps.
        int tw = (panelWidth - 8) / 3;
        Tab[] tabs = Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            Tab t = tabs[i];
            Button b = m_142416_(Button.m_253074_(
                    Component.m_237115_("screen.shadowslave.feed.tab." + t.name().toLowerCase(Locale.ROOT)),
                    btn -> { tab = t; page = 0; m_232761_(); })
                    .m_252987_(left + i * (tw + 4), top + 30, tw, 16).m_253136_());
            // The current tab's button is made inactive.
            b.f_93623_ = tab != t;
        }
        // Asks only when the page or page size differs from the last ask; onVault itself rebuilds
        // the widgets, so asking on every build would loop.
        if (tab == Tab.VAULT && (askedOffset != page * per || askedCount != per)) askVault();

        List<Food> foods = foods(data);
        // The vault count is the server's total, since foods holds only the current vault page.
        int count = tab == Tab.VAULT ? (vault == null ? 0 : vault.total()) : foods.size();
        int pages = Math.max(1, (count + per - 1) / per);
        // Local tabs clamp the page after their list shrinks, say from feeding; the vault page is
        // corrected in onVault instead.
        if (tab != Tab.VAULT) page = Math.min(page, pages - 1);
        List<Food> shown = tab == Tab.VAULT ? foods
                : foods.subList(Math.min(foods.size(), page * per), Math.min(foods.size(), (page + 1) * per));
        // Level 5 is the cap: at it every feed button is inactive and shows the full tooltip.
        boolean full = echo.level >= 5;
        for (int n = 0; n < Math.min(per, shown.size()); n++) {
            Food f = shown.get(n);
            int y = rowY(n) + 3;
            Button feed = m_142416_(Button.m_253074_(
                    Component.m_237115_("screen.shadowslave.feed.feed"), b -> {
                        // A click without shift does nothing.
                        if (m_96638_()) feed(f); // feeding needs shift held
                    }).m_252987_(left + panelWidth - FEED_W, y, FEED_W, 16)
                    .m_257505_(Tooltip.m_257550_(Component.m_237110_(f.bound()
                            ? "screen.shadowslave.feed.bound"
                            : full ? "screen.shadowslave.feed.full" : "screen.shadowslave.feed.tip",
                            f.worth()))).m_253136_());
            feed.f_93623_ = !f.bound() && !full;
        }
        // Pager buttons exist only when there is more than one page.
        if (pages > 1) {
            int y = top + HEADER + per * ROW + 6;
            m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> turn(-1, pages))
                    .m_252987_(left + panelWidth - SMALL_W * 2 - 2, y, SMALL_W, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> turn(1, pages))
                    .m_252987_(left + panelWidth - SMALL_W, y, SMALL_W, 20).m_253136_());
        }
    }

    /** Plain next/prev moves one page; shift moves ten. */
    private void turn(int dir, int pages) {
        // Wraps around: page 0 back with 4 pages goes to 3, and page 2 with shift forward goes to
        // 12 mod 4 = 0.
        page = Math.floorMod(page + dir * (m_96638_() ? 10 : 1), pages);
        m_232761_();
    }

    private void feed(Food f) {
        if (f.echoType() != null) {
            ModNetwork.sendToServer(EchoFeedPacket.echo(target, f.echoIndex(), f.echoType()));
            // Feeding echo 1 while the target is 3 makes the target 2 once echo 1 is removed. The
            // target changes locally at once, and because signature starts with it, the next tick
            // rebuilds.
            if (f.echoIndex() < target) target--; // the fed echo leaves the list, so the target moves down
        } else if (f.memory() != null) {
            ModNetwork.sendToServer(EchoFeedPacket.memory(target, f.memory()));
        }
    }

    /** The foods on hand, in the tab's order — used by both the widgets and render. */
    private List<Food> foods(@Nullable SoulData data) {
        List<Food> out = new ArrayList<>();
        if (data == null) return out;
        Minecraft mc = Minecraft.m_91087_();
        switch (tab) {
            case SOUL -> {
                for (MemoryEntry m : data.getMemories()) {
                    boolean bound = MemoryTrading.bound(m);
                    Item item = ForgeRegistries.ITEMS.getValue(m.item);
                    // An unknown item gives an empty stack, which render skips drawing.
                    ItemStack icon = item == null ? ItemStack.f_41583_ : icon(item, m);
                    Component grade = MemoryDef.tierLine(m.tier, m.level);
                    // Memories that Memories.isPresent reports for the player get the summoned
                    // suffix on their grade line.
                    if (mc.f_91074_ != null && Memories.isPresent(mc.f_91074_, m))
                        grade = grade.m_6881_().m_7220_(Component.m_237115_("screen.shadowslave.feed.summoned"));
                    out.add(new Food(m.id, -1, null, icon, m.displayName(), grade,
                            TIER_COLORS[Math.max(0, Math.min(TIER_COLORS.length - 1, m.tier - 1))],
                            EchoFeeding.memoryWorth(m.tier, m.level), bound));
                }
            }
            case VAULT -> {
                if (vault == null) break;
                for (VaultStatePacket.Row r : vault.memories())
                    out.add(new Food(r.id(), -1, null, r.item(), r.name(),
                            MemoryDef.tierLine(r.tier(), r.level()),
                            TIER_COLORS[Math.max(0, Math.min(TIER_COLORS.length - 1, r.tier() - 1))],
                            EchoFeeding.memoryWorth(r.tier(), r.level()), r.bound()));
            }
            case ECHOES -> {
                for (int i = 0; i < data.getEchoes().size(); i++) {
                    // The target itself is skipped, but echoIndex keeps the real list index for
                    // the packet.
                    if (i == target) continue;
                    EchoEntry e = data.getEchoes().get(i);
                    EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(e.type);
                    // Echo rows use the type's spawn egg as their icon when one exists, else an
                    // empty stack.
                    SpawnEggItem egg = type == null ? null : ForgeSpawnEggItem.fromEntityType(type);
                    Component grade = Component.m_237110_("screen.shadowslave.soul_sea.echo_grade",
                            Component.m_237115_(EchoGrowth.stageKey(e.stage)), e.level);
                    if (e.summoned)
                        grade = grade.m_6881_().m_7220_(Component.m_237115_("screen.shadowslave.feed.summoned"));
                    out.add(new Food(null, i, e.type, egg == null ? ItemStack.f_41583_ : new ItemStack(egg),
                            EchoGrowth.name(e), grade,
                            TIER_COLORS[Math.max(0, Math.min(TIER_COLORS.length - 1, e.stage))],
                            EchoFeeding.echoWorth(e), false));
                }
            }
        }
        return out;
    }

    /** An icon stack of the memory's item, tagged with the memory's id and tier. */
    private static ItemStack icon(Item item, MemoryEntry m) {
        // Tags the stack with a shadowslave_memory compound holding the memory's id and tier.
        ItemStack stack = new ItemStack(item);
        CompoundTag mark = new CompoundTag();
        mark.m_128359_("id", m.id.toString());
        mark.m_128405_("tier", m.tier);
        stack.m_41784_().m_128365_("shadowslave_memory", mark);
        return stack;
    }

    private int rowY(int n) {
        return top + HEADER + n * ROW;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        SoulData data = data();
        // The target index no longer names an echo, so return to the parent.
        if (echo(data) == null) { // the echo is gone
            m_7379_();
        } else if (!signature(data).equals(signature)) {
            // Vault rows are not part of the signature; vault changes rebuild through onVault.
            m_232761_(); // the state changed — rebuild the page and each row
        }
    }

    /** A summary of the state the widgets depend on; a change triggers a rebuild. */
    private String signature(SoulData data) {
        Minecraft mc = Minecraft.m_91087_();
        // Covers the target, each memory's id, tier, level and presence, and each echo's fields,
        // so any of these changing rebuilds the screen. Callers pass non-null data.
        StringBuilder sb = new StringBuilder().append(target).append('|');
        for (MemoryEntry m : data.getMemories())
            sb.append(m.id).append(m.tier).append(m.level)
                    .append(mc.f_91074_ != null && Memories.isPresent(mc.f_91074_, m)).append(';');
        sb.append('|');
        for (EchoEntry e : data.getEchoes())
            sb.append(e.type).append(e.form).append(e.summoned).append(e.stage).append(e.level)
                    .append(e.xp).append(';');
        return sb.toString();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        SoulData data = data();
        EchoEntry echo = echo(data);
        pendingTooltip = null;
        // Without an echo only the widgets are drawn; tick closes the screen soon after.
        if (echo == null) {
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }
        g.m_280653_(f_96547_, Component.m_237110_("screen.shadowslave.feed.heading", EchoGrowth.name(echo)),
                f_96543_ / 2, top, TITLE_COLOR);
        Component grade = Component.m_237110_("screen.shadowslave.soul_sea.echo_grade",
                Component.m_237115_(EchoGrowth.stageKey(echo.stage)), echo.level);
        g.m_280614_(f_96547_, grade, left, top + 14,
                TIER_COLORS[Math.max(0, Math.min(TIER_COLORS.length - 1, echo.stage))], false);
        // the growth meter sits between the grade and the numbers
        int barX = left + f_96547_.m_92852_(grade) + 6;
        if (echo.level < 5) {
            int need = EchoGrowth.xpToNext(echo.stage, echo.level);
            Component nums = Component.m_237110_("screen.shadowslave.feed.growth",
                    echo.xp, need, EchoFeeding.room(echo));
            int numsX = left + panelWidth - f_96547_.m_92852_(nums);
            g.m_280614_(f_96547_, nums, numsX, top + 14, DIM_COLOR, false);
            // The bar needs at least 12 pixels. A 100-pixel track with xp 30 of 120 fills 25
            // pixels; Math.max(1, need) avoids dividing by zero.
            if (numsX - 6 - barX >= 12) { // only when there is room for a visible bar
                int trackR = numsX - 6;
                g.m_280509_(barX, top + 17, trackR, top + 20, 0xFF2A2236);
                int fill = (int) ((trackR - barX) * Math.min(1f, (float) echo.xp / Math.max(1, need)));
                g.m_280509_(barX, top + 17, barX + fill, top + 20, 0xFFB48CFF);
            }
        } else {
            // at the level cap the echo has to evolve before it can grow further
            Component msg = Component.m_237115_(echo.stage < 6
                    ? "screen.shadowslave.feed.evolve_first" : "screen.shadowslave.feed.maxed");
            g.m_280056_(f_96547_, f_96547_.m_92834_(msg.getString(), left + panelWidth - barX),
                    barX, top + 14, GOLD, false);
        }

        int per = perPage();
        List<Food> foods = foods(data);
        List<Food> shown = tab == Tab.VAULT ? foods // the server sends only the asked page
                : foods.subList(Math.min(foods.size(), page * per), Math.min(foods.size(), (page + 1) * per));
        // -1 means no vault reply yet and shows the loading text; 0 shows the tab's empty text.
        int count = tab == Tab.VAULT ? (vault == null ? -1 : vault.total()) : foods.size();
        if (count == 0 || count < 0) {
            Component empty = Component.m_237115_(count < 0 ? "screen.shadowslave.vault.loading"
                    : "screen.shadowslave.feed.empty." + tab.name().toLowerCase(Locale.ROOT));
            g.m_280554_(f_96547_, empty, left, top + HEADER + 4, panelWidth, DIM_COLOR);
        }
        // A loading count of -1 is treated as 0, giving one page and no page label.
        int pages = Math.max(1, (Math.max(0, count) + per - 1) / per);
        if (pages > 1) {
            Component label = Component.m_237113_((page + 1) + "/" + pages);
            g.m_280614_(f_96547_, label,
                    left + panelWidth - SMALL_W * 2 - 8 - f_96547_.m_92852_(label), top + HEADER + per * ROW + 12,
                    DIM_COLOR, false);
        }
        // Text room between the 20-pixel icon column and the feed button.
        int textW = panelWidth - 20 - FEED_W - 6;
        for (int n = 0; n < Math.min(per, shown.size()); n++) {
            Food f = shown.get(n);
            int y = rowY(n);
            g.m_280509_(left - 2, y, left + panelWidth + 2, y + ROW - 2, 0x18FFFFFF);
            if (!f.icon().m_41619_()) g.m_280480_(f.icon(), left + 1, y + 2);
            Component worth = Component.m_237110_("screen.shadowslave.feed.worth", f.worth());
            int worthW = f_96547_.m_92852_(worth);
            int nameW = textW - worthW - 6;
            String full = f.name().getString();
            // long names are cut with an ellipsis; the full name shows as a tooltip on hover
            String name = f_96547_.m_92895_(full) > nameW
                    ? f_96547_.m_92834_(full, Math.max(0, nameW - f_96547_.m_92895_("..."))) + "..." : full;
            g.m_280056_(f_96547_, name, left + 20, y + 2, f.bound() ? DIM_COLOR : TEXT_COLOR, false);
            g.m_280614_(f_96547_, worth, left + 20 + textW - worthW, y + 2,
                    f.bound() ? DIM_COLOR : GOLD, false);
            Component line2 = f.bound()
                    ? Component.m_237115_("screen.shadowslave.feed.bound_line") : f.grade();
            g.m_280056_(f_96547_, f_96547_.m_92834_(line2.getString(), textW), left + 20, y + 11,
                    f.bound() ? DIM_COLOR : f.gradeColor(), false);
            // Only a shortened name gets a tooltip, and only while the mouse is over the name
            // line.
            if (!name.equals(full) && mouseX >= left + 20 && mouseX < left + 20 + nameW
                    && mouseY >= y + 1 && mouseY < y + 10) pendingTooltip = f.name();
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Drawn after super so it sits above the buttons.
        if (pendingTooltip != null) g.m_280557_(f_96547_, pendingTooltip, mouseX, mouseY);
    }

    @Override
    public void m_7379_() {
        // Closing returns to the parent screen given at construction.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        // The game is not paused while this screen is open.
        return false;
    }
}
