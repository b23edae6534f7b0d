/*
 * Lets a Divine-ranked player swear a pact with one daemon from a fixed list and keeps that
 * daemon's boon in place. pact() reads the sworn daemon from persisted data, or else takes a
 * daemon patron from Untethered. apply() rebuilds the attribute modifiers from that result;
 * take(), the admin clear command and a tick handler every 40 ticks all call it. The tick handler
 * also refreshes potion effects and healing, while the attack and hurt handlers give Mirage its
 * evasion and Rime its slowing.
 */
package com.talnolix.pact;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.command.AdminCommands;
import com.talnolix.hope.OldGods;
import com.talnolix.registry.ModAttributes;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.untethered.Untethered;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Pacts with the Old Gods' daemons: a Divine soul may swear to one daemon for its boon.
 * An Untethered player whose patron is a daemon counts as bound to it.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Pacts {
    private Pacts() {}

    public static final String KEY = "shadowslave_pact";

    /** The daemons that will take a pact. */
    public static final List<OldGods.Patron> DAEMONS = List.of(
            OldGods.Patron.WEAVER, OldGods.Patron.NETHER, OldGods.Patron.HOPE,
            OldGods.Patron.ARIEL, OldGods.Patron.MIRAGE, OldGods.Patron.RIME);

    /**
     * Creates the persisted compound on demand, so the key can be written before the player has
     * any persisted data.
     */
    static CompoundTag persisted(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    /** The sworn daemon, or null. An Untethered player's patron counts too if it is a daemon. */
    @Nullable
    public static OldGods.Patron pact(Player p) {
        // An empty string means nothing is stored.
        String s = persisted(p).m_128461_(KEY);
        // A stored name that is not a Patron constant is ignored, and the Untethered fallback
        // below is used.
        if (!s.isEmpty()) try { return OldGods.Patron.valueOf(s); } catch (IllegalArgumentException ignored) {}
        OldGods.Patron patron = Untethered.is(p) ? Untethered.patron(p) : null;
        return (patron != null && DAEMONS.contains(patron)) ? patron : null;
    }

    public static String name(OldGods.Patron patron) { return patron.name().toLowerCase(Locale.ROOT); }

    /** Swears the pact; returns null on success, or the translation key of why it was refused. */
    @Nullable
    public static String take(ServerPlayer sp, OldGods.Patron patron) {
        // The checks run in this order. A player whose Untethered patron is already a daemon is
        // refused with "already", because pact() counts that patron.
        if (!DAEMONS.contains(patron)) return "pact.shadowslave.not_daemon";
        if (pact(sp) != null) return "pact.shadowslave.already";
        // A player without soul data is treated as below Divine.
        if (!SoulDataHelper.get(sp).map(x -> x.getRank().atLeast(Rank.DIVINE)).orElse(false))
            return "pact.shadowslave.not_divine";
        persisted(sp).m_128359_(KEY, patron.name());
        sp.m_213846_(Component.m_237110_("pact.shadowslave.taken",
                Component.m_237115_("pact.shadowslave.daemon." + name(patron)),
                Component.m_237115_("pact.shadowslave.boon." + name(patron)))
                .m_130940_(ChatFormatting.DARK_PURPLE));
        sp.m_6330_(net.minecraft.sounds.SoundEvents.f_12554_,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 0.6f);
        // Applies the boon right away instead of waiting for the next 40-tick pass.
        apply(sp);
        return null;
    }

    // ---- The boons (re-applied idempotently) ----

    private static final java.util.UUID A = java.util.UUID.fromString("d4e1a0c7-5a1e-4f1d-9e3b-8c2a6b1f0d01");
    /**
     * The same A and B ids are reused on different attributes. Each attribute keeps its own
     * modifiers, so they do not collide.
     */
    private static final java.util.UUID B = java.util.UUID.fromString("d4e1a0c7-5a1e-4f1d-9e3b-8c2a6b1f0d02");
    /**
     * RES is used only on the unknown-resistance attribute, for the pact-wide bonus.
     */
    private static final java.util.UUID RES = java.util.UUID.fromString("d4e1a0c7-5a1e-4f1d-9e3b-8c2a6b1f0d03");

    /** Replaces the modifier with this id unless it already matches; an amount of 0 only removes it. */
    private static void set(@Nullable AttributeInstance instance, java.util.UUID id, double amount,
                            AttributeModifier.Operation op) {
        if (instance == null) return;
        AttributeModifier old = instance.m_22111_(id);
        // A modifier that already matches in amount and operation is left alone, so calling this
        // every 40 ticks does not churn modifiers.
        if (old != null && old.m_22218_() == amount && old.m_22217_() == op) return;
        instance.m_22120_(id);
        // An amount of exactly 0 means no modifier, which is how the resistance is removed when
        // there is no pact.
        if (amount != 0) instance.m_22118_(new AttributeModifier(id, "Daemon pact", amount, op));
    }

    private static void attr(ServerPlayer sp, net.minecraft.world.entity.ai.attributes.Attribute attr,
                             java.util.UUID id, double amount, AttributeModifier.Operation op) {
        set(sp.m_21051_(attr), id, amount, op);
    }

    /** Strips pact modifiers that no longer belong to the current daemon, then re-asserts its boon. */
    static void apply(ServerPlayer sp) {
        // A null patron strips every pact modifier below and sets resistance to 0.
        OldGods.Patron patron = pact(sp);

        // The ids the current daemon keeps on each attribute; every other A/B modifier is removed.
        Map<net.minecraft.world.entity.ai.attributes.Attribute, java.util.Set<java.util.UUID>> keep = new HashMap<>();
        // Weaver is the only daemon with two modifiers, A and B, on two different attributes.
        // Mirage keeps none, so it gets only the resistance and the evasion handled in onAttack.
        if (patron == OldGods.Patron.WEAVER) { keep.put(Attributes.f_22286_, java.util.Set.of(A)); keep.put(Attributes.f_22283_, java.util.Set.of(B)); }
        if (patron == OldGods.Patron.NETHER) keep.put(Attributes.f_22281_, java.util.Set.of(A));
        if (patron == OldGods.Patron.HOPE) keep.put(Attributes.f_22276_, java.util.Set.of(A));
        if (patron == OldGods.Patron.ARIEL) keep.put(Attributes.f_22279_, java.util.Set.of(A));
        if (patron == OldGods.Patron.RIME) keep.put(Attributes.f_22284_, java.util.Set.of(A));
        // Covers every attribute any daemon uses. For example, switching from Weaver to Nether
        // removes A from the first attribute and B from the second, and keeps A on the third.
        for (var at : List.of(Attributes.f_22286_, Attributes.f_22283_, Attributes.f_22281_,
                Attributes.f_22276_, Attributes.f_22279_, Attributes.f_22284_)) {
            AttributeInstance instance = sp.m_21051_(at);
            if (instance == null) continue;
            // Attributes that are missing from keep default to an empty set, so both A and B are
            // removed from them.
            for (var id : List.of(A, B)) if (!keep.getOrDefault(at, java.util.Set.of()).contains(id)) instance.m_22120_(id);
        }

        // Any pact grants resistance to the unknown.
        attr(sp, ModAttributes.UNKNOWN_RESISTANCE.get(), RES, patron == null ? 0.0 : 10.0,
                AttributeModifier.Operation.ADDITION);

        if (patron == null) return;
        // Runs after the cleanup, so only the current daemon's modifiers are left. set() leaves
        // any that already match.
        switch (patron) {
            case WEAVER -> {
                attr(sp, Attributes.f_22286_, A, 2, AttributeModifier.Operation.ADDITION);
                // MULTIPLY_TOTAL 0.10 scales the final value by 1.10.
                attr(sp, Attributes.f_22283_, B, .10, AttributeModifier.Operation.MULTIPLY_TOTAL);
            }

            case NETHER -> attr(sp, Attributes.f_22281_, A, 2, AttributeModifier.Operation.ADDITION);

            // extra max health; the healing is in onPlayerTick
            case HOPE -> attr(sp, Attributes.f_22276_, A, 6, AttributeModifier.Operation.ADDITION);

            case ARIEL -> attr(sp, Attributes.f_22279_, A, 0.10, AttributeModifier.Operation.MULTIPLY_TOTAL);

            case RIME -> attr(sp, Attributes.f_22284_, A, 4, AttributeModifier.Operation.ADDITION);

            default -> {}
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per 40 ticks on the server, in the end phase, when tickCount % 40 is 17. For
        // example, ticks 17, 57 and 97 pass.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)
                || sp.f_19797_ % 40 != 17) return;   // every 40 ticks

        // Also strips leftover boons from players who have no pact, since apply() runs with a null
        // patron too.
        apply(sp);

        OldGods.Patron patron = pact(sp);
        if (patron == null) return;

        switch (patron) {
            // Both effect durations, 100 and 400 ticks, are longer than the 40-tick refresh, so
            // the effect never lapses. The flags make it ambient, with no particles and with an
            // icon shown.
            case NETHER -> sp.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 100, 0, true, false, true));
            case HOPE -> {
                // slow regeneration
                if (sp.f_19797_ % 200 == 17 && sp.m_21223_() < sp.m_21233_()) sp.m_5634_(2f);
            }
            case ARIEL -> sp.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 400, 0, true, false, true));
            default -> {}
        }
    }

    /** Mirage: a 12% chance to evade an attack that has a source entity. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Attacks with no source entity cannot be evaded.
        if (pact(sp) != OldGods.Patron.MIRAGE || event.getSource().m_7639_() == null) return;
        // A uniform float below 0.12 gives the 12% chance. Cancelling the attack event stops the
        // hit before any damage.
        if (sp.m_217043_().m_188501_() < 0.12f) {
            event.setCanceled(true);
            // Puts 10 particles around the player's middle, one block above their position.
            sp.m_284548_().m_8767_(net.minecraft.core.particles.ParticleTypes.f_123771_,
                    sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 10, 0.3, 0.5, 0.3, 0.02);
        }
    }

    /** Rime: living attackers are slowed. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Only living attackers count, and the player's own damage is skipped so they cannot slow
        // themselves.
        if (pact(sp) != OldGods.Patron.RIME || !(event.getSource().m_7639_() instanceof LivingEntity att) || att == sp) return;
        // Applies slowness at amplifier 1 for 60 ticks and records the pact holder as the source
        // of the effect.
        att.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), sp);
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // Player-facing: /pact shows the current pact and every daemon's boon; /pact take swears.
        event.getDispatcher().register(Commands.m_82127_("pact")
                .executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    OldGods.Patron patron = pact(sp);
                    // Shows the current pact, which includes an Untethered daemon patron, and then
                    // lists every daemon's boon.
                    sp.m_213846_(patron == null
                            ? Component.m_237115_("pact.shadowslave.none").m_130940_(ChatFormatting.GRAY)
                            : Component.m_237110_("pact.shadowslave.yours",
                            Component.m_237115_("pact.shadowslave.daemon." + name(patron)),
                            Component.m_237115_("pact.shadowslave.boon." + name(patron)))
                            .m_130940_(ChatFormatting.DARK_PURPLE));
                    for (OldGods.Patron x : DAEMONS)
                        sp.m_213846_(Component.m_237113_("  ")
                                .m_7220_(Component.m_237115_("pact.shadowslave.daemon." + name(x)).m_130940_(ChatFormatting.LIGHT_PURPLE))
                                .m_130946_(": ").m_7220_(Component.m_237115_("pact.shadowslave.boon." + name(x)).m_130940_(ChatFormatting.GRAY)));
                    return 1;
                })
                .then(Commands.m_82127_("take").then(Commands.m_82129_("daemon", StringArgumentType.word())
                        .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82981_(
                                DAEMONS.stream().map(Pacts::name), b))
                        .executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().m_81375_();
                            OldGods.Patron patron;
                            // The argument is matched case-insensitively against Patron names. A
                            // name that is not a Patron constant gives the not-daemon error here,
                            // and a valid non-daemon name gets the same key from take().
                            try { patron = OldGods.Patron.valueOf(StringArgumentType.getString(ctx, "daemon").toUpperCase(Locale.ROOT)); }
                            catch (IllegalArgumentException e) {
                                ctx.getSource().m_81352_(Component.m_237115_("pact.shadowslave.not_daemon"));
                                return 0;
                            }
                            // take() returns a translation key for the refusal, which is shown as
                            // the error text.
                            String why = take(sp, patron);
                            if (why != null) { ctx.getSource().m_81352_(Component.m_237115_(why)); return 0; }
                            return 1;
                        }))));

        // Admin: revoke a pact.
        AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("pact")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("clear").executes(ctx -> {
                                    ServerPlayer sp = EntityArgument.m_91474_(ctx, "player");
                                    // Removes only the sworn key. If the player's Untethered
                                    // patron is a daemon, pact() still returns it, and apply()
                                    // keeps that daemon's boon.
                                    persisted(sp).m_128473_(KEY);
                                    // Reapplies right away, so modifiers from the revoked pact are
                                    // removed before the next tick pass.
                                    apply(sp);
                                    return 1;
                                })))));
    }
}
