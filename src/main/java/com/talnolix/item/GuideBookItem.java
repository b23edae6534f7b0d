package com.talnolix.item;

import com.talnolix.client.GuideScreen;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/** The beginner's guide book (see {@link GuideBooks}): using it opens the in-game guide. */
public class GuideBookItem extends Item {

    public GuideBookItem(Properties properties) {
        super(properties);
    }

    /**
     * Runs on both sides: only the client opens the screen, and the server just answers with the
     * stack.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The stack is never shrunk or replaced, so one book serves any number of uses.
        ItemStack stack = player.m_21120_(hand);
        // The guide is a client screen; the nested supplier keeps it out of server-side loading.
        if (level.m_5776_()) DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GuideScreen.open());
        // A swing on the client and a plain success on the server; the book is never used up.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }
}
