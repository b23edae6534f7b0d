/*
 * Lets players travel by command to the overworld spawn point or to one saved home per known
 * dimension. Homes and the time of the last trip are kept in the player's persisted NBT. Every
 * trip goes through go, which asks why whether the trip is allowed (config switch, dimension, duel
 * or nightmare, cooldown), loads the destination chunk, stamps the trip time and then teleports.
 * The set, home and delete commands read and write the per-dimension compound that homes creates
 * on demand.
 */
package com.talnolix.clan;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.config.SoulConfig;
import com.talnolix.duel.Duels;
import com.talnolix.seventh.SeventhNightmare;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Homes and the spawn command:
 *
 *   spawn     /spawn takes the player to the ground at the overworld's spawn point.
 *   set/home  one home per dimension (overworld, nether, end), kept in the player's persisted
 *             data. /sethome lays it, /home [dimension] goes there, /delhome [dimension] removes it.
 *
 * Both are refused mid-duel and mid-nightmare, and share a cooldown that operators skip.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Homes {

    /**
     * KEY names the compound holding one child compound per dimension name; LAST holds the
     * overworld game time of the last successful trip.
     */
    static final String KEY = "shadowslave_homes";
    static final String LAST = "shadowslave_home_used";

    /**
     * Its keys are both the NBT names homes are saved under and the command suggestions, so
     * renaming one leaves existing saved homes unreachable.
     */
    static final Map<String, ResourceKey<Level>> DIMS = Map.of(
            "overworld", Level.f_46428_,
            "nether", Level.f_46429_,
            "end", Level.f_46430_);

    private Homes() {
    }

    /**
     * Missing tags are put in place before they are read, so the returned compound is attached to
     * the player's data. Writes and removals made on it are then kept, unlike a tag read back for
     * a missing key.
     */
    static CompoundTag homes(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        CompoundTag per = root.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!per.m_128441_(KEY)) per.m_128365_(KEY, new CompoundTag());
        return per.m_128469_(KEY);
    }

    /**
     * Compares by identity against the three level keys and returns null for any other dimension,
     * which callers treat as "not here".
     */
    static String nameOf(ResourceKey<Level> dim) {
        for (Map.Entry<String, ResourceKey<Level>> e : DIMS.entrySet())
            if (e.getValue() == dim) return e.getKey();
        return null;
    }

    /** Why a home trip would be refused, or null if it goes ahead. */
    static Component why(ServerPlayer sp) {
        if (!SoulConfig.HOMES.get()) return Component.m_237115_("home.shadowslave.disabled");
        if (nameOf(sp.m_9236_().m_46472_()) == null) return Component.m_237115_("home.shadowslave.not_here");
        if (Duels.inDuel(sp.m_20148_()) || SeventhNightmare.runOf(sp) != null)
            return Component.m_237115_("home.shadowslave.busy");
        // Uses overworld time so the cooldown runs the same whichever dimension the player is in.
        long now = sp.f_8924_.m_129783_().m_46467_();
        CompoundTag per = sp.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        // The cooldown is set in seconds and counted in ticks. If LAST is 1000, the cooldown is 30
        // and now is 1500, then 1000 + 600 - 1500 gives 100 ticks left. A missing LAST reads as 0,
        // which is why the next line checks that it exists.
        long wait = per.m_128454_(LAST) + SoulConfig.HOME_COOLDOWN.get() * 20L - now;
        // Players with permission level 2 skip the cooldown.
        if (per.m_128441_(LAST) && wait > 0 && !sp.m_20310_(2))
            return Component.m_237110_("home.shadowslave.wait", (wait + 19) / 20);
        return null;
    }

    static int go(ServerPlayer sp, ServerLevel to, double x, double y, double z) {
        Component why = why(sp);
        if (why != null) {
            sp.m_213846_(why.m_6881_().m_130940_(ChatFormatting.RED));
            return 0;
        }
        // Loads the destination chunk before the player is moved there.
        to.m_46865_(BlockPos.m_274561_(x, y, z));
        // Creates the persisted tag if it is missing, so the timestamp is written into the
        // player's data rather than a detached tag.
        if (!sp.getPersistentData().m_128441_(Player.PERSISTED_NBT_TAG)) sp.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        sp.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128356_(LAST, sp.f_8924_.m_129783_().m_46467_());
        sp.m_8999_(to, x, y, z, sp.m_146908_(), sp.m_146909_());
        // Clears fall distance so a fall in progress before the trip does not hurt on arrival.
        sp.f_19789_ = 0;
        sp.m_6330_(SoundEvents.f_12287_, SoundSource.PLAYERS, 0.3f, 1.5f);
        return 1;
    }

    static int spawn(ServerPlayer sp) {
        if (!SoulConfig.SPAWN_COMMAND.get()) {
            sp.m_213846_(Component.m_237115_("home.shadowslave.spawn_disabled")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        ServerLevel o = sp.f_8924_.m_129783_();
        BlockPos at = Bases.ground(o, o.m_220360_());
        // Adding 0.5 centres the player on the block.
        return go(sp, o, at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
    }

    static int set(ServerPlayer sp) {
        String dim = nameOf(sp.m_9236_().m_46472_());
        // Unlike travel, setting a home checks neither the cooldown nor duels.
        if (dim == null || !SoulConfig.HOMES.get()) {
            sp.m_213846_(Component.m_237115_(dim == null
                    ? "home.shadowslave.not_here" : "home.shadowslave.disabled").m_130940_(ChatFormatting.RED));
            return 0;
        }
        // Exact coordinates are saved; the confirmation shows block coordinates.
        CompoundTag h = new CompoundTag();
        h.m_128347_("x", sp.m_20185_());
        h.m_128347_("y", sp.m_20186_());
        h.m_128347_("z", sp.m_20189_());
        // Replaces any earlier home for the same dimension.
        homes(sp).m_128365_(dim, h);
        sp.m_213846_(Component.m_237110_("home.shadowslave.set",
                Component.m_237115_("home.shadowslave.dim." + dim),
                sp.m_146903_(), sp.m_146904_(), sp.m_146907_()).m_130940_(ChatFormatting.GREEN));
        return 1;
    }

    static int home(ServerPlayer sp, String dim) {
        if (dim == null) dim = nameOf(sp.m_9236_().m_46472_());
        // Falls back to the current dimension, then to the overworld, so an unknown argument such
        // as "moon" uses the overworld home.
        if (dim == null || !DIMS.containsKey(dim)) dim = "overworld";
        // A missing entry reads as an empty compound, which the next check catches.
        CompoundTag h = homes(sp).m_128469_(dim);
        if (h.m_128456_()) {
            sp.m_213846_(Component.m_237110_("home.shadowslave.none",
                    Component.m_237115_("home.shadowslave.dim." + dim)).m_130940_(ChatFormatting.RED));
            return 0;
        }
        ServerLevel to = sp.f_8924_.m_129880_(DIMS.get(dim));
        // If that level is not loaded, this returns 0 without a message.
        if (to == null) return 0;
        return go(sp, to, h.m_128459_("x"), h.m_128459_("y"), h.m_128459_("z"));
    }

    static int delete(ServerPlayer sp, String dim) {
        if (dim == null) dim = nameOf(sp.m_9236_().m_46472_());
        // The name is not checked against DIMS; the deleted message is sent whether or not a home
        // existed.
        if (dim == null) return 0;
        homes(sp).m_128473_(dim);
        sp.m_213846_(Component.m_237110_("home.shadowslave.deleted",
                Component.m_237115_("home.shadowslave.dim." + dim)).m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // The suggestion list is built once and shared by the home and delhome arguments.
        final String[] dims = DIMS.keySet().toArray(String[]::new);

        // Each command needs a player source; any other source makes the command fail.
        d.register(Commands.m_82127_("spawn")
                .executes(ctx -> spawn(ctx.getSource().m_81375_())));
        d.register(Commands.m_82127_("sethome")
                .executes(ctx -> set(ctx.getSource().m_81375_())));
        d.register(Commands.m_82127_("home")
                .executes(ctx -> home(ctx.getSource().m_81375_(), null))
                .then(Commands.m_82129_("dimension", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(dims, b))
                        .executes(ctx -> home(ctx.getSource().m_81375_(),
                                StringArgumentType.getString(ctx, "dimension")))));
        d.register(Commands.m_82127_("delhome")
                .executes(ctx -> delete(ctx.getSource().m_81375_(), null))
                .then(Commands.m_82129_("dimension", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(dims, b))
                        .executes(ctx -> delete(ctx.getSource().m_81375_(),
                                StringArgumentType.getString(ctx, "dimension")))));
    }
}
