/*
 * Runs the inscription desk for the item in the player's main hand. Limits come from an
 * OpenInscribePacket: the highest level, the number of slots, whether custom possibilities are
 * allowed, and a message. onPacket feeds a new packet into an already open screen, so the
 * selection fields survive. Each selection change updates a field and calls m_232761_, and m_7856_
 * rebuilds every widget from those fields: erase buttons for existing inscriptions, two tabs,
 * either the pattern grid or the trigger/effect/level/name builder, and write and done buttons.
 * Rendering reads the held item again every frame and previews the selection with its XP cost and
 * an essence cost from ClientSoulState.
 */
package com.talnolix.client;

import com.talnolix.artisan.Inscription;
import com.talnolix.artisan.Inscriptions;
import com.talnolix.network.InscribePacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.OpenInscribePacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** The inscription desk — apply patterns and possibilities to the held item. */
public class InscribeScreen extends Screen {
    /**
     * Upper bound for the custom level.
     */
    private int maxLevel;
    /**
     * Number of slot rows drawn; writing is allowed only while fewer inscriptions than this exist.
     */
    private int maxSlots;
    /**
     * Whether the own-possibility tab may be used at all.
     */
    private boolean custom;
    /**
     * Packet message; the empty component means nothing is shown under the panel.
     */
    private Component message = Component.m_237119_();

    // Selection state
    private boolean ownTab;
    /**
     * Index into Inscriptions.PATTERNS; rendering fetches it directly, so it must stay inside that
     * list.
     */
    private int pattern = 0;
    private Inscription.Trigger trigger = Inscription.Trigger.ON_HIT;
    private Inscription.Effect effect = Inscription.Effect.IGNITE;
    private int level = 1;
    /**
     * A new box is made on every own-tab layout; nameText is what keeps the typed name across
     * rebuilds.
     */
    private EditBox nameBox;
    private String nameText = "";

    private int left;
    private int top;
    private static final int W = 300;
    private static final int H = 290;

    public InscribeScreen(OpenInscribePacket p) {
        super(Component.m_237115_("inscribe.shadowslave.title"));
        apply(p);
    }

    /**
     * Copies the packet's limits; a non-empty message string is used as a translation key.
     */
    private void apply(OpenInscribePacket p) {
        this.maxLevel = p.maxLevel();
        this.maxSlots = p.maxSlots();
        this.custom = p.custom();
        this.message = p.message().isEmpty()
                ? Component.m_237119_() : Component.m_237115_(p.message());
        // Leaves the own tab when custom building is no longer allowed, so the pattern view shows.
        if (!custom) {
            ownTab = false;
        }
        // Clamps to at least 1, then to maxLevel; level 5 with maxLevel 3 gives 3, and a maxLevel
        // of 0 wins over the lower bound and gives 0.
        level = Math.min(Math.max(1, level), maxLevel);
    }

    /**
     * A fresh OpenInscribePacket arriving. An already open screen is reused and rebuilt
     * so the current selections are kept; otherwise a new one is opened.
     */
    public static void onPacket(OpenInscribePacket p) {
        Minecraft mc = Minecraft.m_91087_();
        // Binds the current screen as open when it is already this class, so its selections are
        // kept.
        if (mc.f_91080_ instanceof InscribeScreen open) {
            open.apply(p);
            open.m_232761_();
        } else {
            mc.m_91152_(new InscribeScreen(p));
        }
    }

    private ItemStack held() {
        var player = Minecraft.m_91087_().f_91074_;
        // An empty stack stands for no item when there is no local player.
        return player == null ? ItemStack.f_41583_ : player.m_21205_();
    }

    @Override
    protected void m_7856_() {
        // Centres the fixed 300 by 290 panel; a 400-wide screen gives left = 50.
        left = (this.f_96543_ - W) / 2;
        top = (this.f_96544_ - H) / 2;
        // Read once here to decide the erase rows and whether write is enabled.
        List<Inscription> on = Inscription.read(held());

        // Erase buttons beside the current inscriptions.
        for (int i = 0; i < on.size(); i++) {
            int index = i;
            m_142416_(Button.m_253074_(Component.m_237115_("inscribe.shadowslave.erase"),
                            b -> ModNetwork.sendToServer(InscribePacket.erase(index)))
                    .m_252987_(left + W - 54, top + 30 + i * 20, 46, 16).m_253136_());
        }

        // Reserves at least one slot row even when maxSlots is 0; maxSlots 3 gives top + 30 + 60 +
        // 4 = top + 94. Rendering repeats this formula, so the two must change together.
        int tabsY = top + 30 + Math.max(1, maxSlots) * 20 + 4;
        Button patterns = m_142416_(Button.m_253074_(Component.m_237115_("inscribe.shadowslave.tab.patterns"),
                        b -> { ownTab = false; m_232761_(); })
                .m_252987_(left + 8, tabsY, 100, 18).m_253136_());
        Button own = m_142416_(Button.m_253074_(Component.m_237115_("inscribe.shadowslave.tab.own"),
                        b -> { ownTab = true; m_232761_(); })
                .m_252987_(left + 110, tabsY, 100, 18).m_253136_());
        // The current tab's button is disabled; the own tab is also disabled, with an explanatory
        // tooltip, when custom building is off.
        patterns.f_93623_ = ownTab;
        own.f_93623_ = custom && !ownTab;
        if (!custom) {
            own.m_257544_(Tooltip.m_257550_(Component.m_237115_("inscribe.shadowslave.own_locked")));
        }

        int y = tabsY + 24;
        if (!ownTab) {
            // Prewritten patterns — small buttons; the selected one is inactive.
            for (int i = 0; i < Inscriptions.PATTERNS.size(); i++) {
                Inscription p = Inscriptions.PATTERNS.get(i);
                int index = i;
                Button b = m_142416_(Button.m_253074_(p.title(), x -> {
                            pattern = index;
                            m_232761_();
                        })
                        .m_252987_(left + 8 + (i % 4) * 71, y + (i / 4) * 19, 70, 18)
                        .m_253136_());
                b.m_257544_(Tooltip.m_257550_(p.describe()));
                // The selected pattern's button is disabled, which marks the selection.
                b.f_93623_ = i != pattern;
            }
        } else {
            // Possibility builder: When / Do / Level / Name.
            m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> cycleTrigger(-1))
                    .m_252987_(left + 60, y, 16, 18).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237115_(
                                    "inscribe.shadowslave.trigger." + trigger.id()), b -> cycleTrigger(1))
                    .m_252987_(left + 78, y, 126, 18).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> cycleTrigger(1))
                    .m_252987_(left + 206, y, 16, 18).m_253136_());

            m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> cycleEffect(-1))
                    .m_252987_(left + 60, y + 20, 16, 18).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237115_(
                                    "inscribe.shadowslave.effect_name." + effect.id()), b -> cycleEffect(1))
                    .m_252987_(left + 78, y + 20, 126, 18).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> cycleEffect(1))
                    .m_252987_(left + 206, y + 20, 16, 18).m_253136_());

            // Level stays within 1..maxLevel through these two buttons.
            m_142416_(Button.m_253074_(Component.m_237113_("-"), b -> {
                        level = Math.max(1, level - 1);
                        m_232761_();
                    })
                    .m_252987_(left + 60, y + 40, 16, 18).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> {
                        level = Math.min(maxLevel, level + 1);
                        m_232761_();
                    })
                    .m_252987_(left + 124, y + 40, 16, 18).m_253136_());

            nameBox = new EditBox(f_96547_, left + 60, y + 61, 162, 16, Component.m_237115_("inscribe.shadowslave.name"));
            // Typing is capped at 24 characters; the old text is restored before the responder is
            // attached.
            nameBox.m_94199_(24);
            nameBox.m_94144_(nameText);
            nameBox.m_94151_(s -> nameText = s);
            m_142416_(nameBox);
        }

        // Write + close.
        Button write = m_142416_(Button.m_253074_(Component.m_237115_("inscribe.shadowslave.write"),
                        b -> {
                            // A blank name falls back to the translated effect name.
                            if (ownTab) {
                                ModNetwork.sendToServer(InscribePacket.custom(trigger, effect, level,
                                        nameText.isBlank() ? defaultName() : nameText));
                            } else {
                                ModNetwork.sendToServer(InscribePacket.pattern(pattern));
                            }
                        })
                .m_252987_(left + W - 108, top + H - 26, 100, 20).m_253136_());
        // Enabled only with an item in hand and a free slot; 2 inscriptions with maxSlots 2
        // disables it.
        write.f_93623_ = !held().m_41619_() && on.size() < maxSlots;
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(left + 8, top + H - 26, 70, 20).m_253136_());
    }

    /**
     * Uses the client's current language, so the same effect gets a different default name under
     * another locale.
     */
    private String defaultName() {
        return Component.m_237115_("inscribe.shadowslave.effect_name." + effect.id()).getString();
    }

    /** Steps the trigger and moves the effect on if the pair is not valid. */
    private void cycleTrigger(int step) {
        Inscription.Trigger[] all = Inscription.Trigger.values();
        trigger = all[Math.floorMod(trigger.ordinal() + step, all.length)];
        // An invalid trigger/effect pair moves the effect forward to the next valid one.
        if (!Inscription.valid(trigger, effect)) {
            cycleEffectTo(1);
        }
        m_232761_();
    }

    private void cycleEffect(int step) {
        cycleEffectTo(step);
        m_232761_();
    }

    /**
     * Tries every position once, starting one step away, so the current effect is checked last;
     * when no effect is valid the effect is left as it was.
     */
    private void cycleEffectTo(int step) {
        Inscription.Effect[] all = Inscription.Effect.values();
        int i = effect.ordinal();
        for (int n = 0; n < all.length; n++) {
            i = Math.floorMod(i + step, all.length);
            if (Inscription.valid(trigger, all[i])) {
                effect = all[i];
                return;
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // Panel fill, then a one-pixel accent line along the top edge.
        g.m_280509_(left, top, left + W, top + H, 0xE0181420);
        g.m_280509_(left, top, left + W, top + 1, 0xFFB48CFF);
        g.m_280653_(f_96547_, f_96539_, left + W / 2, top + 6, 0xE8D8FF);

        ItemStack held = held();
        Component item = held.m_41619_()
                ? Component.m_237115_("inscribe.shadowslave.no_item").m_130940_(ChatFormatting.GRAY)
                : held.m_41786_();
        g.m_280430_(f_96547_, item, left + 8, top + 18, 0xFFFFFF);

        // Current inscriptions.
        List<Inscription> on = Inscription.read(held);
        // Draws maxSlots rows, filled or marked empty; these rows line up with the erase buttons
        // built at layout.
        for (int i = 0; i < maxSlots; i++) {
            int y = top + 30 + i * 20;
            if (i < on.size()) {
                g.m_280430_(f_96547_, Component.m_237113_("✦ ").m_7220_(on.get(i).title()),
                        left + 12, y, 0xD8B8FF);
                g.m_280430_(f_96547_, on.get(i).describe(), left + 22, y + 9, 0x9A88B8);
            } else {
                g.m_280430_(f_96547_, Component.m_237115_("inscribe.shadowslave.empty_slot"),
                        left + 12, y + 4, 0x5A5068);
            }
        }

        int tabsY = top + 30 + Math.max(1, maxSlots) * 20 + 4;
        int y = tabsY + 24;
        // The preview is either the chosen pattern or a temporary Inscription built from the
        // builder fields with an empty final argument.
        Inscription preview;
        if (!ownTab) {
            preview = Inscriptions.PATTERNS.get(pattern);
        } else {
            g.m_280430_(f_96547_, Component.m_237115_("inscribe.shadowslave.when"), left + 8, y + 5, 0xC0C0C0);
            g.m_280430_(f_96547_, Component.m_237115_("inscribe.shadowslave.does"), left + 8, y + 25, 0xC0C0C0);
            g.m_280430_(f_96547_, Component.m_237115_("inscribe.shadowslave.level"), left + 8, y + 45, 0xC0C0C0);
            g.m_280137_(f_96547_, Inscription.roman(level), left + 100, y + 45, 0xFFFFFF);
            g.m_280430_(f_96547_, Component.m_237115_("inscribe.shadowslave.name"), left + 8, y + 65, 0xC0C0C0);
            preview = new Inscription(nameText.isBlank() ? defaultName() : nameText,
                    trigger, effect, level, "");
        }

        // Preview + cost readout.
        int py = top + H - 52;
        g.m_280430_(f_96547_, Component.m_237113_("✦ ").m_7220_(preview.title())
                .m_130946_(": ").m_7220_(preview.describe()), left + 8, py, 0xE8D8FF);
        int xp = preview.xpCost();
        // The essence cost is costs[1] when the array has more than one entry, otherwise 0.
        int essence = ClientSoulState.costs.length > 1 ? ClientSoulState.costs[1] : 0;
        var player = Minecraft.m_91087_().f_91074_;
        // XP counts as enough when f_35937_ on m_150110_() is set or f_36078_ is at least the
        // cost; with no player it is never enough.
        boolean enoughXp = player != null
                && (player.m_150110_().f_35937_ || player.f_36078_ >= xp);
        boolean enoughEssence = ClientSoulState.essence >= essence;
        // The cost line turns green only when both XP and essence suffice.
        g.m_280430_(f_96547_, Component.m_237110_("inscribe.shadowslave.cost", xp, essence),
                left + 8, py + 12, (enoughXp && enoughEssence) ? 0x9AD89A : 0xE08080);

        // The message is drawn below the panel only when it has text.
        if (message != Component.m_237119_() && !message.getString().isEmpty()) {
            g.m_280653_(f_96547_, message, left + W / 2, top + H + 6, 0xFFE08A);
        }
        // Called last so widgets are drawn over the text.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
