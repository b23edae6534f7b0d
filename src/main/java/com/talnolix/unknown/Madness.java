/*
 * Keeps a per-player madness value from 0 to MAX in the PlayerPersisted compound of the player's
 * persistent data, next to the highest warning bracket already shown. Most gains go through add,
 * which scales the amount by the configured rate and the player's resistance, stores it through
 * set, fires any warning brackets just crossed, and calls overwhelm at MAX. overwhelm demotes the
 * player's soul data, resets madness and applies lethal-sized damage. A tick handler drains
 * madness and plays ambient cues at high levels, and commands let players read the value and let
 * admins set or add it.
 */
package com.talnolix.unknown;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.talnolix.TalnoLix;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.registry.ModAttributes;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Madness {

    public static final String KEY = "shadowslave_madness";
    /** Highest warning bracket already delivered. */
    public static final String WARNED = "shadowslave_madness_warned";
    public static final float MAX = 100f;

    /** Escalating warning thresholds. */
    private static final int[] WARNINGS = {25, 50, 75, 90};

    private Madness() {}

    /**
     * Creates and stores an empty PlayerPersisted compound when it is absent, then returns the
     * stored one, so every reader and writer here and in UnknownHaunt shares the same tag.
     */
    static CompoundTag persisted(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return root.m_128469_("PlayerPersisted");
    }

    /**
     * A player who has never gained madness has no key and reads as 0.
     */
    public static float get(Player p) {
        return persisted(p).m_128457_(KEY);
    }

    /** Divine rank and above are immune to madness. */
    public static boolean immune(ServerPlayer sp) {
        // A player with no soul data is not immune.
        return SoulDataHelper.get(sp).map(d -> d.getRank().atLeast(Rank.DIVINE)).orElse(false);
    }

    public static void set(ServerPlayer sp, float value) {
        CompoundTag t = persisted(sp);
        // Clamps into 0..MAX, so 130 stores 100 and -4 stores 0.
        float v = Math.max(0f, Math.min(MAX, value));
        t.m_128350_(KEY, v);
        // Dipping back down clears lower warning brackets so they can re-warn.
        int warned = t.m_128451_(WARNED);
        // A bracket re-arms only once the value sits five below its threshold: with warned 3 (25,
        // 50 and 75 shown) and v 68, 68 < 70 drops it to 2, then 68 is not below 45, so it stays 2
        // and crossing 75 warns again.
        while (warned > 0 && v < WARNINGS[warned - 1] - 5) {
            warned--;
        }
        t.m_128405_(WARNED, warned);
    }

    /**
     * Add madness scaled by resistance (Unknown Resistance attribute). Returns
     * false if nothing was added. Handles warnings and the breaking point.
     */
    public static boolean add(ServerPlayer sp, float by) {
        // Non-positive amounts, a disabled config or immunity add nothing and fire no warning.
        if (by <= 0 || !SoulConfig.MADNESS_ENABLED.get() || immune(sp)) {
            return false;
        }
        if (sp.m_7500_() || sp.m_5833_()) {
            return false;
        }
        float before = get(sp);
        // Resistance counts as a percentage capped at 80; at 30 resistance with rate 1.0, adding
        // 10 stores 7 more.
        double resist = Math.min(0.8, ModAttributes.unknownResistance(sp) / 100.0);
        set(sp, before + by * (float) (SoulConfig.MADNESS_RATE.get() * (1.0 - resist)));
        float now = get(sp);

        // Fire any warning brackets we just crossed.
        CompoundTag t = persisted(sp);
        int warned = t.m_128451_(WARNED);
        // Walks upward through every bracket passed in one step: going from 20 to 52 with warned 0
        // fires 25 and 50 and leaves warned at 2.
        while (warned < WARNINGS.length && now >= WARNINGS[warned]) {
            warn(sp, WARNINGS[warned]);
            warned++;
        }
        t.m_128405_(WARNED, warned);

        sp.m_5661_(
                Component.m_237110_("madness.shadowslave.rises", new Object[]{Math.round(now)})
                        .m_130940_(ChatFormatting.DARK_GRAY), true);

        // set clamps at MAX, so reaching exactly MAX is the breaking point.
        if (now >= MAX) {
            overwhelm(sp);
        }
        return true;
    }

    /**
     * Goes through set, so the result floors at 0 and lowers the warning brackets, but skips add's
     * warnings and breaking point.
     */
    public static void lower(ServerPlayer sp, float by) {
        set(sp, get(sp) - by);
    }

    private static void warn(ServerPlayer sp, int at) {
        // Each threshold has its own translation key; 75 and 90 show in red, and 50 and above also
        // apply a 60-duration effect.
        sp.m_213846_(Component.m_237115_("madness.shadowslave.warn." + at)
                .m_130940_(at >= 75 ? ChatFormatting.RED : ChatFormatting.GRAY));
        sp.m_6330_(SoundEvents.f_215762_, SoundSource.MASTER, 1.0f, 0.8f);
        if (at >= 50) {
            sp.m_7292_(new MobEffectInstance(
                    MobEffects.f_216964_, 60, 0, false, false));
        }
    }

    /**
     * Breaking point: drop one rank, one tier off every memory and one stage
     * off every echo, reset madness and kill the player.
     */
    static void overwhelm(ServerPlayer sp) {
        SoulData before = SoulDataHelper.get(sp).orElse(null);
        // Without soul data nothing is reset and madness stays at MAX, so the next successful add
        // calls this again.
        if (before == null) {
            return;
        }

        SoulDataHelper.modify(sp, d -> {
            Rank r = d.getRank();
            // Steps down one rank by ordinal unless already at ASPIRANT or below.
            if (r.ordinal() > Rank.ASPIRANT.ordinal()) {
                d.setRank(Rank.values()[r.ordinal() - 1]);
            }
            for (MemoryEntry m : d.getMemories()) {
                // Tier 1 is the floor; xp resets only when a tier is actually lost, and echo
                // stages follow the same rule with a floor of 0.
                if (m.tier > 1) {
                    m.tier--;
                    m.xp = 0;
                }
            }
            for (EchoEntry e : d.getEchoes()) {
                if (e.stage > 0) {
                    e.stage--;
                    e.xp = 0;
                }
            }
        });
        set(sp, 0f);
        persisted(sp).m_128405_(WARNED, 0);
        // Counts how many times this player has broken, starting from 0.
        persisted(sp).m_128405_("shadowslave_madness_broken",
                persisted(sp).m_128451_("shadowslave_madness_broken") + 1);

        sp.m_213846_(Component.m_237115_("madness.shadowslave.overwhelmed")
                .m_130940_(ChatFormatting.DARK_RED));
        // Runs after modify and the madness reset, before the damage is applied.
        SoulDataHelper.refresh(sp);
        // Applies Float.MAX_VALUE damage from the source the player's damage sources return.
        sp.m_6469_(sp.m_269291_().m_269341_(), Float.MAX_VALUE);
        TalnoLix.LOGGER.info("Shadow Slave: {} was overwhelmed by Madness",
                sp.m_36316_().getName());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only on the END phase, only for server players, and only when f_19797_ is a
        // multiple of 20.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer sp)
                || sp.f_19797_ % 20 != 0) {
            return;
        }
        float m = get(sp);
        // Players at 0 return early, so immune players at 0 never write to the tag.
        if (m <= 0) {
            return;
        }

        // Immune players have their madness cleared.
        if (immune(sp)) {
            set(sp, 0f);
            return;
        }

        // Madness drains slowly over time.
        set(sp, m - (float) (SoulConfig.MADNESS_DRAIN.get() / 60.0));

        // The closer to the breaking point, the more it bleeds
        // through: the cave groans, the Haunt's name surfaces unbidden.
        if (m >= 75f && sp.f_19797_ % 200 == 0) {
            sp.m_6330_(SoundEvents.f_215762_, SoundSource.MASTER, 0.6f, 0.9f);
        }
        if (m >= 90f && sp.f_19797_ % 600 == 0) {
            sp.m_213846_(UnknownHaunt.name().m_130940_(ChatFormatting.WHITE));
        }
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // Players query their own madness; immune players see a status line instead of a number.
        event.getDispatcher().register(Commands.m_82127_("madness")
                .executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    ctx.getSource().m_243053_(immune(sp)
                            ? Component.m_237115_("madness.shadowslave.status_immune")
                                    .m_130940_(ChatFormatting.GOLD)
                            : Component.m_237110_("madness.shadowslave.status",
                                            new Object[]{Math.round(get(sp))})
                                    .m_130940_(ChatFormatting.GRAY));
                    return 1;
                }));

        // Admin subcommands under ss madness, gated on a level-2 check of the command source.
        AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("madness")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0, MAX))
                            .executes(ctx -> {
                                ServerPlayer sp = EntityArgument.m_91474_(ctx, "player");
                                set(sp, FloatArgumentType.getFloat(ctx, "value"));
                                return 1;
                            })))
                        .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0, MAX))
                            .executes(ctx -> {
                                // Goes through add, so immunity, the config switch, resistance,
                                // warnings and the breaking point all apply.
                                add(EntityArgument.m_91474_(ctx, "player"),
                                        FloatArgumentType.getFloat(ctx, "value"));
                                return 1;
                            }))))));
    }
}
