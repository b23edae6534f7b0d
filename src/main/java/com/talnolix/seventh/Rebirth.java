/*
 * Rebirth resets a Godslayer's soul and nightmare progress, raises a per-player rebirth count, and
 * scales four attributes by a boost derived from that count. The count lives under KEY in the
 * persisted tag. boost turns it into a fraction, and apply writes that fraction through set as
 * fixed-UUID MULTIPLY_TOTAL modifiers. Login, respawn and a periodic player tick call apply again,
 * so the modifiers follow the stored count. The /rebirth command reports the count and the next
 * boost, and its confirm branch runs rebirth, which checks why again before changing anything.
 */
package com.talnolix.seventh;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.config.SoulConfig;
import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.sixth.SixthNightmare;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.untethered.Untethered;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Rebirth — a Godslayer starts over as an Aspirant (a Sleeper if
 * Untethered), keeping only the chosen Memories and Echoes. The rebirth
 * count is kept in the persisted tag, and every rebirth adds to a boost of
 * max health, attack damage, armor and armor toughness.
 *
 *  - Boosts add up: +5 % per rebirth (rebirths 1-3), then +4, +3, +2,
 *    then 1 % each.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Rebirth {

    private Rebirth() {}

    public static final String KEY = "shadowslave_rebirths";
    public static final int KEEP = 5;

    // Stable UUIDs so re-applying replaces the modifier instead of stacking.
    private static final UUID HEALTH = UUID.fromString("5e7e0041-4b3a-4c1e-9a30-7d0b8c3a1e01");
    private static final UUID DAMAGE = UUID.fromString("5e7e0041-4b3a-4c1e-9a30-7d0b8c3a1e02");
    private static final UUID ARMOR = UUID.fromString("5e7e0041-4b3a-4c1e-9a30-7d0b8c3a1e03");
    private static final UUID TOUGH = UUID.fromString("5e7e0041-4b3a-4c1e-9a30-7d0b8c3a1e04");

    /**
     * Reads the stored rebirth count. A player who has never been reborn has no entry and gets 0.
     */
    public static int count(Player p) {
        return SeventhNightmare.persisted(p).m_128451_(KEY);
    }

    /** The total boost number at a given rebirth count: 0.05 ×3 →0.04 ×3 →0.03 ×3 →0.02 ×3, then 1 % each. */
    public static double boost(int n) {
        // Sums the per-step increments up to n. For example, n = 4 gives 0.05 × 3 + 0.04 = 0.19,
        // and n = 13 gives 0.42 + 0.01 = 0.43. An n of 0 or below returns 0.
        double total = 0.0;
        for (int i = 1; i <= n; i++) {
            total += i <= 3 ? 0.05 : i <= 6 ? 0.04 : i <= 9 ? 0.03 : i <= 12 ? 0.02 : 0.01;
        }
        return total;
    }

    /** Apply the boosts for the player's rebirth count. */
    public static void apply(ServerPlayer sp) {
        // One fraction drives all four attributes, so a count of 4 makes each of them 19 % larger
        // through the MULTIPLY_TOTAL operation.
        double k = boost(count(sp));
        set(sp, Attributes.f_22276_, HEALTH, k);
        set(sp, Attributes.f_22281_, DAMAGE, k);
        set(sp, Attributes.f_22284_, ARMOR, k);
        set(sp, Attributes.f_22285_, TOUGH, k);
    }

    private static void set(ServerPlayer sp, net.minecraft.world.entity.ai.attributes.Attribute attr,
                            UUID id, double amount) {
        // A player without this attribute is left unchanged.
        AttributeInstance a = sp.m_21051_(attr);
        if (a == null) return;
        AttributeModifier old = a.m_22111_(id);
        // An existing modifier with the same amount is kept as is, so the frequent re-applies from
        // the tick handler leave unchanged attributes alone.
        if (old != null && Math.abs(old.m_22218_() - amount) < 1.0e-9) return;
        // The old modifier is removed before the new one is added, since the instance rejects a
        // second modifier under the same UUID. At amount 0 only the removal happens, which clears
        // the boost.
        a.m_22120_(id);
        if (amount > 0.0) a.m_22125_(new AttributeModifier(id, "Rebirth", amount,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /** Why not: null when you may be reborn. */
    public static String why(ServerPlayer sp) {
        // Checks run in a fixed order and return the first failure's translation key, so a
        // disabled feature is reported before rank or an active fight.
        if (!SoulConfig.REBIRTH_ENABLED.get()) return "rebirth.shadowslave.disabled";
        // A player with no soul data counts as not a Godslayer.
        if (!SoulDataHelper.get(sp).map(d -> d.getRank().atLeast(Rank.GODSLAYER)).orElse(false)) {
            return "rebirth.shadowslave.not_godslayer";
        }
        if (SeventhNightmare.runOf(sp) != null) return "rebirth.shadowslave.in_fight";
        return null;
    }

    /** Remake a Godslayer as an Aspirant, or as a Sleeper if Untethered. */
    public static boolean rebirth(ServerPlayer sp) {
        String why = why(sp);
        if (why != null) {
            sp.m_213846_(Component.m_237115_(why).m_130940_(ChatFormatting.RED));
            return false;
        }
        // Read once, before the soul is reset; it decides whether the new rank is Sleeper or
        // Aspirant.
        boolean untethered = Untethered.is(sp);

        // Reset the soul; only the chosen Memories and Echoes stay.
        List<String> lostMem = new ArrayList<>();
        // Besides resetting the soul, the lambda fills lostMem with the ids of memories outside
        // the keep list, which is used only in the log line at the end.
        SoulDataHelper.modify(sp, d -> {
            d.setRank(untethered ? Rank.SLEEPER : Rank.ASPIRANT);
            d.setFragments(0);
            d.setEssence(0f);
            d.setNightsSlept(0);
            // Memories not chosen are let go.
            List<MemoryEntry> allMemories = RebirthKeep.memories(d);
            List<MemoryEntry> keep = RebirthKeep.keepMemories(sp, d);
            for (MemoryEntry m : allMemories) {
                if (!keep.contains(m)) lostMem.add(m.id.toString());
            }
            // The memory list and the vault are both trimmed against the same keep list, so any
            // memory not chosen is dropped from both.
            d.getMemories().retainAll(keep);
            d.getVault().retainAll(keep);
            // Only the chosen Echoes stay, all of them unsummoned.
            List<EchoEntry> keepE = RebirthKeep.keepEchoes(sp, d);
            d.getEchoes().retainAll(new ArrayList<>(keepE));
            // Kept echoes have their summoned flag cleared, so none stays marked as summoned after
            // the reset.
            for (EchoEntry e : d.getEchoes()) e.summoned = false;
        });

        CompoundTag per = SeventhNightmare.persisted(sp);
        // Incremented only after the soul reset has run. A missing entry reads as 0 and becomes 1.
        per.m_128405_(KEY, per.m_128451_(KEY) + 1);
        RebirthKeep.forget(sp);

        // Nightmare progress is cleared so the nightmares can be walked again.
        RebirthBoard.record(sp);
        // These removals come after RebirthBoard.record is called on the tag, which at that point
        // still holds these keys.
        per.m_128473_("shadowslave_nightmares_cleared");
        per.m_128473_("shadowslave_divine_climb");
        per.m_128473_("shadowslave_divine_feats");
        SixthNightmare.record(sp).m_128473_("cleared");
        CompoundTag rec = SeventhNightmare.record(sp);
        // Only failedAt is removed from the seventh nightmare record; its other entries stay.
        rec.m_128473_("failedAt");

        // The boosts are applied before health is set, so the player is healed to the new, boosted
        // maximum.
        apply(sp);
        SoulDataHelper.refresh(sp);
        Abilities.refill(sp);
        sp.m_21153_(sp.m_21233_());

        int n = count(sp);
        // The percent shown is the rounded boost, for example 19 at a count of 4.
        Spell.say(sp, "rebirth.shadowslave.done", n, Math.round(boost(n) * 100));
        sp.m_6330_(SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0f, 0.8f);
        Component all = Component.m_237110_("rebirth.shadowslave.done_all", sp.m_5446_(), n)
                .m_130940_(ChatFormatting.LIGHT_PURPLE);
        // Every other online player gets the announcement; the reborn player already got the
        // personal message above.
        for (ServerPlayer o : sp.f_8924_.m_6846_().m_11314_()) {
            if (o != sp) o.m_213846_(all);
        }
        TalnoLix.LOGGER.info("Shadow Slave: {} was reborn (rebirth {}); Memories let go: {}",
                sp.m_36316_().getName(), n, lostMem);
        return true;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Applied on every login, even at a count of 0, where set removes any leftover modifiers.
        if (event.getEntity() instanceof ServerPlayer sp) apply(sp);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // The respawned player is a new entity, so its attributes need the modifiers again.
        if (event.getEntity() instanceof ServerPlayer sp) apply(sp);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase. Only players with a nonzero count are reapplied,
        // at entity ticks 61, 261, 461 and so on, and set returns early when nothing changed.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // Re-apply the boosts every 200 ticks.
        if (sp.f_19797_ % 200 == 61 && count(sp) > 0) apply(sp);
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("rebirth")
                .executes(ctx -> {
                    // Throws, failing the command, when the source is not a player.
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    int n = count(sp);
                    // Shows the count, the current percent and the percent after one more rebirth,
                    // for example 19 and 23 at a count of 4.
                    sp.m_213846_(Component.m_237110_("rebirth.shadowslave.info", n,
                            Math.round(boost(n) * 100), Math.round(boost(n + 1) * 100))
                            .m_130940_(ChatFormatting.LIGHT_PURPLE));
                    // A blocked player sees the reason and no confirm link, and the command
                    // returns 0.
                    String why = why(sp);
                    if (why != null) {
                        sp.m_213846_(Component.m_237115_(why).m_130940_(ChatFormatting.GRAY));
                        return 0;
                    }
                    sp.m_213846_(Component.m_237115_(Untethered.is(sp)
                            ? "rebirth.shadowslave.warn_untethered" : "rebirth.shadowslave.warn")
                            .m_130940_(ChatFormatting.GRAY));
                    sp.m_213846_(Component.m_237115_("rebirth.shadowslave.keep_hint")
                            .m_130938_(s -> s.m_131140_(ChatFormatting.AQUA)
                                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rebirth keep"))));
                    // Clicking runs /rebirth confirm, which goes through rebirth and so checks why
                    // again rather than relying on this screen.
                    sp.m_213846_(Component.m_237115_("rebirth.shadowslave.confirm")
                            .m_130938_(s -> s.m_131140_(ChatFormatting.GOLD).m_131136_(true)
                                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rebirth confirm"))
                                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                            Component.m_237115_("rebirth.shadowslave.confirm.hover")))));
                    return 1;
                })
                .then(Commands.m_82127_("confirm")
                        .executes(ctx -> rebirth(ctx.getSource().m_81375_()) ? 1 : 0))
                .then(Commands.m_82127_("keep")
                        .executes(ctx -> {
                            RebirthKeep.open(ctx.getSource().m_81375_());
                            return 1;
                        }))
                .then(Commands.m_82127_("top")
                        .executes(ctx -> RebirthBoard.show(ctx.getSource()))));
    }
}
