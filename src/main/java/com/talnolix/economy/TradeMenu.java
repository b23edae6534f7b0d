/*
 * Builds the trade window's slot layout, used identically on server and client. It has nine slots
 * for the viewer's own offer, nine display-only slots for the partner's offer, then 27 inventory
 * slots and 9 hotbar slots. On the server it wraps the session's two offer containers and the live
 * session. On the client it gets empty containers, no session, and the partner name from the
 * buffer. Shift-clicks only move stacks between the own offer and the inventory. The session
 * decides whether the window stays open, and closing it reports back to Trades, which cancels the
 * trade.
 */
package com.talnolix.economy;

import com.talnolix.memory.MemoryDef;
import com.talnolix.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Das Handelsfenster: oben das eigene Angebot, darunter das Angebot des
 * Partners (nur Anzeige), dann Inventar und Schnellleiste.
 */
public class TradeMenu extends AbstractContainerMenu {

    /**
     * Slot indices follow the order in which slots are added: 0-8 own offer, 9-17 partner offer,
     * 18-44 main inventory, 45-53 hotbar.
     */
    public static final int OFFER = 9;
    /**
     * Screen y positions of each row; slots step by 18 pixels, and LEFT is the x of the first
     * column.
     */
    public static final int MINE_Y = 30;
    public static final int THEIRS_Y = 92;
    public static final int INV_Y = 144;
    public static final int HOTBAR_Y = 202;
    public static final int LEFT = 8;

    private final Container mine;
    private final Container theirs;
    /** null auf dem Client — die Sitzung gehoert dem Server. */
    @Nullable
    private final Trades.Session session;
    public final String partnerName;

    /** Client-seitig: leere Kisten, der Partnername kommt aus dem Puffer. */
    public static TradeMenu client(int id, Inventory inventory, FriendlyByteBuf buf) {
        // The partner name is read with a 64-character limit, the same limit Trades uses when
        // writing it into the open-screen buffer.
        return new TradeMenu(id, inventory, new SimpleContainer(OFFER),
                new SimpleContainer(OFFER), null, buf.m_130136_(64));
    }

    public TradeMenu(int id, Inventory inventory, Container mine, Container theirs,
                     @Nullable Trades.Session session, String partnerName) {
        super(ModMenus.TRADE.get(), id);
        this.mine = mine;
        this.theirs = theirs;
        this.session = session;
        this.partnerName = partnerName;

        // Das eigene Angebot: frei bestueckbar, aber keine Erinnerungen.
        for (int i = 0; i < OFFER; i++) {
            // The own offer rejects memory items on direct placement; the shift-click path below
            // applies the same rule.
            m_38897_(new Slot(mine, i, LEFT + i * 18, MINE_Y) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return !MemoryDef.isMemory(stack);
                }
            });
        }
        // Die fremde Seite: nur Anzeige, weder ablegen noch herausnehmen.
        for (int i = 0; i < OFFER; i++) {
            // Refusing both placement and pickup keeps the partner's offer read-only; it changes
            // only when the partner edits their own side.
            m_38897_(new Slot(theirs, i, LEFT + i * 18, THEIRS_Y) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return false;
                }

                @Override
                public boolean m_8010_(Player player) {
                    return false;
                }
            });
        }
        for (int r = 0; r < 3; r++) {
            for (int i = 0; i < 9; i++) {
                // Main inventory indices run 9-35, so i + r * 9 + 9 skips the hotbar. For example,
                // row 1, column 0 maps to inventory slot 18.
                m_38897_(new Slot(inventory, i + r * 9 + 9, LEFT + i * 18, INV_Y + r * 18));
            }
        }
        for (int i = 0; i < 9; i++) {
            // Hotbar indices 0-8 form the bottom row of the screen.
            m_38897_(new Slot(inventory, i, LEFT + i * 18, HOTBAR_Y));
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        // Die fremde Reihe laesst sich nicht verschieben.
        if (!slot.m_6657_() || (index >= OFFER && index < 2 * OFFER)) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index < OFFER) {
            // A stack from the own offer goes to inventory and hotbar slots 18-53, filling from
            // the end of that range first. If nothing fits, the click does nothing.
            if (!m_38903_(stack, 2 * OFFER, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else {
            // A stack from the inventory is refused if it is a memory item; otherwise it fills
            // offer slots 0-8 from the front.
            if (MemoryDef.isMemory(stack) || !m_38903_(stack, 0, OFFER, false)) {
                return ItemStack.f_41583_;
            }
        }
        // An emptied slot is set to the empty stack, otherwise it is just marked changed. For the
        // session's containers either path notifies their listener, which clears both
        // confirmations.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return copy;
    }

    @Override
    public boolean m_6875_(Player player) {
        // A client menu has no session and stays valid; on the server, the session checks
        // liveness, shared level and distance.
        return session == null || session.valid(player);
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Das Schliessen des Fensters bricht den ganzen Handel ab.
        if (session != null && player instanceof ServerPlayer sp) Trades.closed(sp, session);
    }
}
