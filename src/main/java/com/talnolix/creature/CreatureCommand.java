/*
 * Registers the /ss command tree when Forge fires its command registration event, with a level-2
 * check on the root covering every sub-command. debug mining sends a mining-fix report for the
 * calling player. creature list prints each loaded definition, and creature day reports the day
 * roster names and days left. creature spawn builds a mob from a registry id, optionally forces
 * its rank, places it in front of the source and adds it to the level. Both list and spawn depend
 * on whatever the shared Creatures registry currently holds.
 */
package com.talnolix.creature;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.talnolix.command.AdminCommands;
import com.talnolix.debug.MiningFix;
import com.talnolix.entity.FrozenDead;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * {@code /ss} — the sub-command tree for the mod's mechanical systems.
 *
 * <ul>
 *   <li>{@code /ss debug mining} — mining-fix report.</li>
 *   <li>{@code /ss creature} — inspect and summon tagged creatures.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CreatureCommand {
    /**
     * Thrown by spawn when the id isn't a registered entity type, the created entity isn't a Mob,
     * or Creatures has no definition for it.
     */
    private static final SimpleCommandExceptionType NOT_CREATURE = new SimpleCommandExceptionType(
            Component.m_237115_("commands.shadowslave.error.not_creature"));

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Delegates to register so the same tree can be built against any dispatcher.
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root node goes through AdminCommands.register rather than straight to the
        // dispatcher; the requires predicate on it applies to all children below.
        AdminCommands.register(dispatcher, Commands.m_82127_("ss")
                .requires(src -> src.m_6761_(2))
                // /ss debug mining — mining-fix report.
                .then(Commands.m_82127_("debug")
                        .then(Commands.m_82127_("mining").executes(ctx -> {
                            // The player is fetched before the feedback supplier is built, and the
                            // supplier captures it.
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ctx.getSource().m_288197_(() -> MiningFix.report(player, "server"), false);
                            return 1;
                        })))
                // /ss creature — list, day roster and spawn.
                .then(Commands.m_82127_("creature")
                        .then(Commands.m_82127_("list").executes(CreatureCommand::list))
                        .then(Commands.m_82127_("day").executes(ctx -> {
                            // Roster data is read from the server's m_129783_ level, not the
                            // source's level, so the answer is the same wherever the admin stands.
                            ServerLevel ow = ctx.getSource().m_81377_().m_129783_();
                            ctx.getSource().m_288197_(() -> Component.m_237110_(
                                    "commands.shadowslave.creature.day",
                                    DayRoster.names(ow),
                                    DayRoster.daysLeft(ow)), false);
                            return 1;
                        }))
                        // /ss creature spawn <entity> [rank] — spawn a tagged mob in
                        // front of the admin.
                        .then(Commands.m_82127_("spawn")
                                .then(Commands.m_82129_("entity", ResourceLocationArgument.m_106984_())
                                        .suggests((ctx, b) -> SharedSuggestionProvider
                                                .m_82957_(Creatures.all().stream()
                                                        .map(CreatureDef::entity), b))
                                        .executes(ctx -> spawn(ctx, null))
                                        .then(Commands.m_82129_("rank", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider
                                                        .m_82981_(Arrays.stream(CreatureRank.values())
                                                                .map(CreatureRank::id), b))
                                                .executes(ctx -> spawn(ctx,
                                                        CreatureRank.byId(StringArgumentType
                                                                .getString(ctx, "rank"), null))))))));
    }

    /** Spawn one loaded creature in front of the source. */
    private static int spawn(CommandContext<CommandSourceStack> ctx,
                             CreatureRank forcedRank) throws CommandSyntaxException {
        // Suggestions only offer Creatures entries, but any id can be typed, hence the checks that
        // follow.
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "entity");
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        ServerLevel level = ctx.getSource().m_81372_();
        // An unknown id gives a null type and so a null entity, which fails the Mob test below. A
        // registered type without a definition, e.g. minecraft:pig, also fails because
        // Creatures.def returns null for it.
        Entity e = type == null ? null : type.m_20615_(level);
        if (!(e instanceof Mob mob) || Creatures.def(mob) == null) {
            throw NOT_CREATURE.create();
        }
        // Sources without an entity, such as the console, spawn the mob exactly at this position
        // with yaw 0.
        Vec3 pos = ctx.getSource().m_81371_();
        Entity entity = ctx.getSource().m_81373_();
        if (entity != null) {
            // The vector from m_20154_ is scaled by (4, 0, 4), dropping its vertical part: (1, 0,
            // 0) puts the mob 4 blocks along x at the same height, while (0.6, -0.8, 0) moves it
            // only 2.4.
            pos = pos.m_82549_(entity.m_20154_().m_82542_(4.0, 0.0, 4.0));
        }
        // Yaw is the source entity's m_146908_ value turned by 180 degrees, and pitch is 0.
        mob.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, entity != null ? entity.m_146908_() + 180f : 0f, 0f);
        // A rank argument that byId doesn't recognise arrives here as null, so the mob spawns
        // without a forced rank instead of raising an error.
        if (forcedRank != null) {
            // The rank is assigned while the mob is still outside the level; it is only added at
            // m_7967_ below.
            Creatures.assign(mob, forcedRank);
        }
        // The frozen dead spawn holding a weapon that never drops.
        if (mob instanceof FrozenDead) {
            mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
            mob.m_21409_(EquipmentSlot.MAINHAND, 0.0f);
        }
        // Nothing reaches the world before this call, so a thrown NOT_CREATURE leaves no entity
        // behind.
        level.m_7967_(mob);
        // The flag is true here, unlike the false passed by the other sub-commands.
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "commands.shadowslave.creature.spawned", mob.m_5446_()), true);
        return 1;
    }

    /**
     * An empty registry sends the none message through m_81352_ and returns 0. Otherwise each
     * definition gets one line with its entity id, rank and class translations and spawn weight,
     * and the result is the definition count, e.g. 3 for three definitions.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        if (Creatures.all().isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237115_("commands.shadowslave.creature.none"));
            return 0;
        }
        for (CreatureDef d : Creatures.all()) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(
                    "commands.shadowslave.creature.list",
                    d.entity().toString(),
                    Component.m_237115_(d.rank().translationKey()),
                    Component.m_237115_(d.cls().translationKey()),
                    d.spawnWeight()), false);
        }
        return Creatures.all().size();
    }

    /**
     * The class only holds static handlers, so no instances are made.
     */
    private CreatureCommand() {
    }
}
