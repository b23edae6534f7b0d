/*
 * Hands out the guide book in two ways, both through give. On login, when the config allows it, a
 * boolean flag in the player's persisted NBT compound limits the book to one delivery per player.
 * Separately, a permission-level-2 command under /ss gives it to any selected players. If the
 * inventory is full, give drops the book near the player instead.
 */
package com.talnolix.item;

import com.mojang.brigadier.CommandDispatcher;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Beginner's guide book. Given once on a player's first join, gated by
 * {@link SoulConfig#GIVE_GUIDE}. Admins can also hand it out with {@code /ss guide <targets>}.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class GuideBooks {

    /**
     * The flag lives inside the persisted-player compound, which Forge carries across deaths, so
     * respawning does not reset it.
     */
    private static final String GIVEN_KEY = "shadowslave_guide_given";

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!SoulConfig.GIVE_GUIDE.get()) return;
        // An absent compound comes back as a new empty one, which is why it is stored back after
        // the flag is set.
        CompoundTag t = sp.getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        if (t.m_128471_(GIVEN_KEY)) return;
        // The flag is set before the book is given, so the book is never granted twice even if
        // later steps misbehave.
        t.m_128379_(GIVEN_KEY, true);
        sp.getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, t);
        give(sp);
        sp.m_213846_(Component.m_237115_("item.shadowslave.guide_book.given").m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    public static void give(ServerPlayer sp) {
        ItemStack book = new ItemStack(ModItems.GUIDE_BOOK.get());
        // When the inventory cannot take the book, it is dropped as an item entity rather than
        // lost.
        if (!sp.m_150109_().m_36054_(book)) sp.m_36176_(book, false);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // The node is passed to AdminCommands.register, and the requires check limits it to
        // permission level 2.
        AdminCommands.register(d, Commands.m_82127_("ss").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("guide").then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .executes(ctx -> {
                            java.util.Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
                            targets.forEach(GuideBooks::give);
                            ctx.getSource().m_288197_(() -> Component.m_237110_("commands.shadowslave.guide.given", targets.size()), true);
                            // The command result is the number of players reached; for example, a
                            // selector matching 3 players gives 3 books and returns 3.
                            return targets.size();
                        }))));
    }

    private GuideBooks() {}
}
