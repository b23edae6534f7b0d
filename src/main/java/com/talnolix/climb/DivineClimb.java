/*
 * Tracks a per-player climb step of 0 to 5 in a 'PlayerPersisted' compound of the player's
 * persistent data, next to a compound of feat flags. up() checks Divine rank, the top of the
 * ladder, the next feat and the shards, spends the shards, writes step + 1 and calls apply(),
 * which turns the step into four attribute modifiers. A player tick hook reapplies those
 * modifiers, records the keeper feat and renews a patron blessing every 100 ticks. Commands show
 * the ladder, climb one step, or let an operator set the step directly.
 */
package com.talnolix.climb;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.talnolix.command.AdminCommands;
import com.talnolix.hope.OldGods;
import com.talnolix.keys.Keys;
import com.talnolix.registry.ModAttributes;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.untethered.Untethered;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Divine ladder: a 5-step climb. Each step needs the matching
 * feat plus Divine Soul Shards. Every step raises health, damage,
 * armour and unknown resistance, and from step 2 an Untethered
 * player is kept under their patron's blessing.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DivineClimb {
    private DivineClimb() {
    }

    public static final int STEPS = 5;
    public static final String KEY = "shadowslave_divine_climb";
    public static final String FEATS = "shadowslave_divine_feats";
    /**
     * FEAT[s] is the feat needed to go from step s to s + 1, so the first climb needs 'reprise';
     * COST is indexed the same way.
     */
    public static final String[] FEAT = {"reprise", "remnant", "keeper", "herald", "archive"};
    /** Shards per step: 3, 5, 8, 12, 16 - 44 total. */
    static final int[] COST = {3, 5, 8, 12, 16};

    /**
     * Fixed ids let set() find and replace its own modifier on each attribute instead of adding
     * another one each time.
     */
    private static final UUID HP = UUID.fromString("c11b0001-7a2e-4c3d-9b8e-5f4a3b2c1d01");
    private static final UUID DMG = UUID.fromString("c11b0001-7a2e-4c3d-9b8e-5f4a3b2c1d02");
    private static final UUID ARM = UUID.fromString("c11b0001-7a2e-4c3d-9b8e-5f4a3b2c1d03");
    private static final UUID RES = UUID.fromString("c11b0001-7a2e-4c3d-9b8e-5f4a3b2c1d04");

    static CompoundTag persisted(Player p) {
        CompoundTag root = p.getPersistentData();
        // Storing an empty compound when the key is absent makes the read below return the stored
        // compound, so writes through it are kept.
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    /** Current step 0..5. */
    public static int step(Player p) {
        // Clamped, so a stored 7 reads as 5 and -2 as 0.
        return Math.max(0, Math.min(STEPS, persisted(p).m_128451_(KEY)));
    }

    public static boolean feat(Player p, String f) {
        return persisted(p).m_128469_(FEATS).m_128471_(f);
    }

    public static void recordFeat(Player p, String f) {
        var feats = persisted(p).m_128469_(FEATS);
        feats.m_128379_(f, true);
        // Putting feats back under FEATS keeps the flag even if the compound read above was not
        // the one held by the parent, as when FEATS did not yet exist.
        persisted(p).m_128365_(FEATS, feats);
    }

    static boolean divine(Player p) {
        // Players without soul data count as not Divine.
        return SoulDataHelper.get(p).map(d -> d.getRank().atLeast(Rank.DIVINE)).orElse(false);
    }

    /** Climb one step. Returns the missing-requirement translation key, or null on success. */
    public static String up(ServerPlayer sp) {
        // Checks run in a fixed order and the first failure's key is returned: rank, top of the
        // ladder, the feat for the next step, then shards.
        if (!divine(sp)) return "climb.shadowslave.not_divine";
        int s = step(sp);
        if (s >= STEPS) return "climb.shadowslave.top";
        if (!feat(sp, FEAT[s])) return "climb.shadowslave.need_feat." + FEAT[s];
        // Cost depends on the current step: climbing from 2 to 3 takes COST[2] = 8 shards.
        int cost = COST[s];
        // When this abilities flag is set, shards are neither counted nor taken.
        if (!sp.m_150110_().f_35937_) {
            // Counting before removing means a player with too few shards loses none.
            if (sp.m_150109_().m_18947_(ModItems.DIVINE_SOUL_SHARD.get()) < cost)
                return "climb.shadowslave.need_shards";
            sp.m_150109_().m_36022_(st -> st.m_150930_(ModItems.DIVINE_SOUL_SHARD.get()),
                    cost, sp.f_36095_.m_39730_());
        }
        // The step is written only after payment, and apply() turns it into modifiers at once
        // instead of waiting for the tick hook.
        persisted(sp).m_128405_(KEY, s + 1);
        apply(sp);
        sp.m_213846_(Component.m_237110_(
                "climb.shadowslave.climbed",
                new Object[]{Component.m_237115_(
                        "climb.shadowslave.step." + (s + 1))}).m_130940_(ChatFormatting.GOLD));
        sp.m_6330_(SoundEvents.f_12513_, SoundSource.PLAYERS, 0.7f, 1.2f);
        // Every other listed player gets the yellow announcement; the climber gets only the gold
        // message above.
        for (ServerPlayer p : sp.f_8924_.m_6846_().m_11314_()) {
            if (p != sp) p.m_213846_(Component.m_237110_(
                    "climb.shadowslave.announce", new Object[]{sp.m_5446_(),
                    Component.m_237115_(
                            "climb.shadowslave.step." + (s + 1))})
                    .m_130940_(ChatFormatting.YELLOW));
        }
        return null;
    }

    private static void set(ServerPlayer sp, Attribute attr,
                            UUID id, double amount) {
        var instance = sp.m_21051_(attr);
        if (instance == null) return;
        var old = instance.m_22111_(id);
        // Skipping an unchanged modifier avoids removing and re-adding it on every call from the
        // tick hook.
        if (old != null && old.m_22218_() == amount) return;
        instance.m_22120_(id);
        // A zero amount only removes the modifier, so step 0 leaves no bonus behind.
        if (amount > 0) instance.m_22125_(new AttributeModifier(
                id, "Divine Climb", amount, AttributeModifier.Operation.ADDITION));
    }

    static void apply(ServerPlayer sp) {
        // A player who is not Divine counts as step 0, which strips every bonus; step 3 gives +12
        // health, +3 damage, +6 armour and +9 unknown resistance.
        int s = divine(sp) ? step(sp) : 0;
        set(sp, Attributes.f_22276_, HP, 4.0 * s);
        set(sp, Attributes.f_22281_, DMG, 1.0 * s);
        set(sp, Attributes.f_22284_, ARM, 2.0 * s);
        set(sp, ModAttributes.UNKNOWN_RESISTANCE.get(), RES, 3.0 * s);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // Runs once per 100 ticks of this player's count, at 43, 143, 243 and so on.
        if (sp.f_19797_ % 100 != 43) return;
        apply(sp);
        // The keeper feat is set whenever the player holds the KEEPER key.
        if (Keys.has(sp, Keys.KEEPER)) recordFeat(sp, "keeper");
        if (Untethered.is(sp) && divine(sp) && step(sp) >= 2) {
            OldGods.Patron patron = Untethered.patron(sp);
            if (patron != null && patron.blessingEffect() != null) {
                // At 220 ticks the blessing outlasts the 100-tick interval, so it is renewed
                // before it runs out while the conditions hold; the amplifier is 1 from step 4 on
                // and 0 below.
                sp.m_7292_(new MobEffectInstance(
                        patron.blessingEffect(), 220, step(sp) >= 4 ? 1 : 0, true, false, true));
            }
        }
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("climb")
                .executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    int s = step(sp);
                    sp.m_213846_(Component.m_237110_(
                            "climb.shadowslave.status", new Object[]{s, STEPS}).m_130940_(ChatFormatting.LIGHT_PURPLE));
                    // One line per step: a green check for steps below the current one, then the
                    // step name, its feat in green if recorded or red if not, and its shard cost.
                    for (int i = 0; i < STEPS; i++) {
                        boolean done = i < s;
                        sp.m_213846_(Component.m_237113_(done ? "  \u2714 " : "  \u25cb ")
                                .m_130940_(done ? ChatFormatting.GREEN : ChatFormatting.GRAY)
                                .m_7220_(Component.m_237115_("climb.shadowslave.step." + (i + 1)))
                                .m_130946_(": ")
                                .m_7220_(Component.m_237115_(
                                        "climb.shadowslave.feat." + FEAT[i])
                                        .m_130940_(feat(sp, FEAT[i])
                                                ? ChatFormatting.GREEN : ChatFormatting.RED))
                                .m_7220_(Component.m_237110_(
                                        "climb.shadowslave.cost", new Object[]{COST[i]})
                                        .m_130940_(ChatFormatting.GRAY)));
                    }
                    return 1;
                })
                .then(Commands.m_82127_("up").executes(ctx -> {
                    // A non-null key from up() is sent as failure text and the command returns 0.
                    String why = up(ctx.getSource().m_81375_());
                    if (why != null) {
                        ctx.getSource().m_81352_(Component.m_237115_(why));
                        return 0;
                    }
                    return 1;
                })));
        AdminCommands.register(event.getDispatcher(),
                Commands.m_82127_("ss").requires((CommandSourceStack src) -> src.m_6761_(2))
                        .then(Commands.m_82127_("climb")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("step", IntegerArgumentType.integer(0, STEPS))
                                                .executes(ctx -> {
                                                    // The step argument is bounded to 0..STEPS and
                                                    // written straight to KEY with no rank, feat or
                                                    // shard check; apply() then gives bonuses only if
                                                    // the player is Divine.
                                                    ServerPlayer sp = EntityArgument.m_91474_(ctx, "player");
                                                    persisted(sp).m_128405_(KEY,
                                                            IntegerArgumentType.getInteger(ctx, "step"));
                                                    apply(sp);
                                                    return 1;
                                                })))));
    }
}
