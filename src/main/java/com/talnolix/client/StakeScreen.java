/*
 * Keeps the latest StakeStatePacket in a static field and opens, refreshes or closes the screen as
 * packets arrive through onState. m_7856_ builds two paged columns of buttons from the local
 * player's soul data, with memories on the left and echoes on the right, plus None, Confirm and
 * Cancel. Each click sends a StakeActionPacket carrying an action and an absolute list index. The
 * render method reads the stored packet every frame to show the opponent, the timer, both stakes,
 * the confirmations and the fair-rank line. Closing the screen sends a cancel.
 */
package com.talnolix.client;

import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.StakeActionPacket;
import com.talnolix.network.StakeStatePacket;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the Stake phase: a packet-driven screen listing the local
 * player's memories and echoes to stake, and showing both sides' stakes and
 * confirmations. Opens on {@link StakeStatePacket#active() active} state,
 * closes when it goes inactive.
 */
public class StakeScreen extends Screen {
    private static final int TITLE = 0xB48CFF;
    private static final int TEXT = 0xE6E0F2;
    private static final int DIM = 0x9A8AB0;
    private static final int OK = 0x7FE08A;
    private static final int PER_COLUMN = 8;

    /**
     * Shared by every instance and replaced by onState, so an open screen shows new values on its
     * next frame without a rebuild.
     */
    @Nullable
    private static StakeStatePacket state = null;

    private int left;
    private int top;
    private int colW;
    /**
     * Static, so the chosen page survives the screen being closed and reopened; m_7856_ clamps it
     * to the current page count.
     */
    private static int memPage = 0;
    private static int echoPage = 0;
    /**
     * Page counts copied from m_7856_ for render, which draws a page label only when there is more
     * than one page.
     */
    private int memPages = 1;
    private int echoPages = 1;

    public StakeScreen() {
        super(Component.m_237115_("screen.shadowslave.stake.title"));
    }

    /** Packet entry point: open, update, or close in response to the phase. */
    public static void onState(StakeStatePacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // An inactive packet drops the state and closes the current screen only if it is a
        // StakeScreen, leaving any other screen open.
        if (!packet.active()) {
            state = null;
            if (mc.f_91080_ instanceof StakeScreen) {
                mc.m_91152_(null);
            }
            return;
        }
        state = packet;
        // An already open StakeScreen is kept, so repeated active packets only refresh the stored
        // state.
        if (!(mc.f_91080_ instanceof StakeScreen)) {
            mc.m_91152_(new StakeScreen());
        }
    }

    /** The local player's soul data, or null without a player. */
    @Nullable
    private SoulData data() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null
                : SoulDataHelper.get(mc.f_91074_).orElse(null);
    }

    @Override
    protected void m_7856_() {
        int width = Math.min(360, this.f_96543_ - 20);
        // Splits the panel into two columns with a 12-pixel gutter; at the full width of 360, each
        // column is 174 pixels wide.
        this.colW = width / 2 - 6;
        this.left = this.f_96543_ / 2 - width / 2;
        // Centres a block about 300 pixels tall but keeps it at least 6 pixels from the top.
        this.top = Math.max(6, this.f_96544_ / 2 - 150);

        SoulData soul = data();
        // Without a player or soul data, only the layout fields are set and no buttons are added.
        if (soul == null) {
            return;
        }

        List<MemoryEntry> mems = soul.getMemories();
        // Ceiling division with a floor of one page: 17 memories give 3 pages, and none give 1.
        int memPages = Math.max(1, (mems.size() + PER_COLUMN - 1) / PER_COLUMN);
        // Clamps a page left over from a longer list; page 2 becomes page 0 once only 8 memories
        // remain.
        memPage = Math.max(0, Math.min(memPage, memPages - 1));
        for (int i = 0; i < PER_COLUMN; i++) {
            int index = memPage * PER_COLUMN + i;
            if (index >= mems.size()) {
                break;
            }
            MemoryEntry memory = mems.get(index);
            // The absolute index, not the on-page row, is captured for the packet, so on page 1
            // the second button sends 9.
            int row = index;
            Button b = Button.m_253074_(
                    Component.m_237119_().m_7220_(memory.displayName()),
                    x -> send(StakeActionPacket.Action.MEMORY, row))
                    .m_252987_(left, top + 40 + i * 20, colW, 18)
                    .m_253136_();
            // Crafted memories are still listed, but their buttons are disabled.
            b.f_93623_ = !memory.isCrafted();
            this.m_142416_(b);
        }

        List<EchoEntry> echoes = soul.getEchoes();
        int ex = left + colW + 12;
        int echoPages = Math.max(1, (echoes.size() + PER_COLUMN - 1) / PER_COLUMN);
        echoPage = Math.max(0, Math.min(echoPage, echoPages - 1));
        for (int i = 0; i < PER_COLUMN; i++) {
            int index = echoPage * PER_COLUMN + i;
            if (index >= echoes.size()) {
                break;
            }
            // An echo type missing from the entity registry falls back to its raw id as the label.
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(echoes.get(index).type);
            Component label = type != null
                    ? Component.m_237110_("screen.shadowslave.stake.echo", type.m_20676_())
                    : Component.m_237113_(echoes.get(index).type.toString());
            int row = index;
            this.m_142416_(Button.m_253074_(
                    label, x -> send(StakeActionPacket.Action.ECHO, row))
                    .m_252987_(ex, top + 40 + i * 20, colW, 18)
                    .m_253136_());
        }
        // Both columns' arrows share one row directly under each column's eighth slot.
        int arrowsY = top + 40 + PER_COLUMN * 20;
        if (memPages > 1) {
            Button prev = Button.m_253074_(Component.m_237113_("<"),
                    x -> { memPage--; this.m_232761_(); })
                    .m_252987_(left, arrowsY, 20, 16).m_253136_();
            // Each arrow is disabled at its end of the range, so clicks cannot move the page index
            // outside 0 to pages minus 1.
            prev.f_93623_ = memPage > 0;
            this.m_142416_(prev);
            Button next = Button.m_253074_(Component.m_237113_(">"),
                    x -> { memPage++; this.m_232761_(); })
                    .m_252987_(left + colW - 20, arrowsY, 20, 16).m_253136_();
            next.f_93623_ = memPage < memPages - 1;
            this.m_142416_(next);
        }
        if (echoPages > 1) {
            Button prev = Button.m_253074_(Component.m_237113_("<"),
                    x -> { echoPage--; this.m_232761_(); })
                    .m_252987_(ex, arrowsY, 20, 16).m_253136_();
            prev.f_93623_ = echoPage > 0;
            this.m_142416_(prev);
            Button next = Button.m_253074_(Component.m_237113_(">"),
                    x -> { echoPage++; this.m_232761_(); })
                    .m_252987_(ex + colW - 20, arrowsY, 20, 16).m_253136_();
            next.f_93623_ = echoPage < echoPages - 1;
            this.m_142416_(next);
        }
        // The locals above shadow these fields; copying them here lets render see the counts.
        this.memPages = memPages;
        this.echoPages = echoPages;

        // The action buttons sit 20 pixels below the arrow row: three 100-pixel buttons centred on
        // the screen with 4-pixel gaps.
        int by = top + 60 + PER_COLUMN * 20;
        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.shadowslave.stake.none"),
                x -> send(StakeActionPacket.Action.NONE, 0))
                .m_252987_(this.f_96543_ / 2 - 154, by, 100, 20).m_253136_());
        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.shadowslave.stake.confirm"),
                x -> send(StakeActionPacket.Action.CONFIRM, 0))
                .m_252987_(this.f_96543_ / 2 - 50, by, 100, 20).m_253136_());
        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.shadowslave.stake.cancel"),
                x -> send(StakeActionPacket.Action.CANCEL, 0))
                .m_252987_(this.f_96543_ / 2 + 54, by, 100, 20).m_253136_());
    }

    /**
     * Every stake change goes to the server; the screen never changes soul data or the stored
     * state itself.
     */
    private void send(StakeActionPacket.Action action, int index) {
        ModNetwork.sendToServer(new StakeActionPacket(action, index));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        // Copied to a local so every line drawn in this frame uses the same packet.
        StakeStatePacket s = state;
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top, TITLE);
        if (s != null) {
            g.m_280653_(this.f_96547_, Component.m_237110_(
                    "screen.shadowslave.stake.against", s.opponent(), s.secondsLeft()),
                    this.f_96543_ / 2, top + 12, DIM);
            g.m_280614_(this.f_96547_, Component.m_237110_(
                    "screen.shadowslave.stake.yours", s.mine()),
                    left, top + 26, s.myConfirmed() ? OK : TEXT, false);
            g.m_280614_(this.f_96547_, Component.m_237110_(
                    "screen.shadowslave.stake.theirs", s.theirs()),
                    left + colW + 12, top + 26, s.theirConfirmed() ? OK : TEXT, false);
        }

        // Page labels sit 4 pixels below the top of the arrow row, centred in their own column.
        int by = top + 44 + PER_COLUMN * 20;
        if (memPages > 1) {
            g.m_280653_(this.f_96547_, Component.m_237110_(
                    "screen.shadowslave.stake.page", memPage + 1, memPages),
                    left + colW / 2, by, DIM);
        }
        if (echoPages > 1) {
            g.m_280653_(this.f_96547_, Component.m_237110_(
                    "screen.shadowslave.stake.page", echoPage + 1, echoPages),
                    left + colW + 12 + colW / 2, by, DIM);
        }

        if (s != null) {
            // The fair_on key is used only when both sides opted in; otherwise the status key
            // shows each side's yes or no, and both keys receive the fair rank.
            Component toll = Component.m_237110_(
                    s.myFair() && s.theirFair()
                            ? "screen.shadowslave.stake.fair_on"
                            : "screen.shadowslave.stake.fair_status",
                    Component.m_237115_(s.myFair() ? "screen.shadowslave.stake.yes"
                            : "screen.shadowslave.stake.no"),
                    Component.m_237115_(s.theirFair() ? "screen.shadowslave.stake.yes"
                            : "screen.shadowslave.stake.no"),
                    s.fairRank());
            g.m_280653_(this.f_96547_, toll, this.f_96543_ / 2, by + 64,
                    s.myFair() && s.theirFair() ? OK : DIM);
        }
        // The rules line is drawn even before any state has arrived.
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.shadowslave.stake.rules"),
                left, by + 78, DIM, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Closing through this method sends CANCEL to the server before the screen closes.
        send(StakeActionPacket.Action.CANCEL, 0);
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        // Returning false means the game is not paused while this screen is open.
        return false;
    }
}
