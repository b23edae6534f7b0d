/*
 * Lets a player who has the "forge.vault" skill flag forge the held item into a Memory through
 * CraftedMemories, or unmake a held Memory while sneaking. use runs its checks in a fixed order:
 * the flag, an empty hand, sneak-unmake, then whether the item can be crafted. Only after a forge
 * that returns a result does it grant the guide entry, fire the quest event, post the notice, take
 * one item, spawn particles and send the message.
 */
package com.talnolix.rift.skill;

import com.talnolix.memory.CraftedMemories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.Unmaking;
import com.talnolix.notice.Notices;
import com.talnolix.quest.Quests;
import com.talnolix.spell.Spell;
import com.talnolix.util.Guide;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Forge a Memory from SKILL: the Forgewright's "Vaultkeeper" node allows crafting
 * Memories without the Aspect. Same registry, same vault handling
 * ({@link CraftedMemories}).
 */
public final class MemoryCraft {
    private MemoryCraft() {
    }

    public static boolean allowed(ServerPlayer p) {
        return Skills.flag(p, "forge.vault") > 0;
    }

    /** Skill craft: hold an item to forge. Sneak-using a held memory unmakes it
     *  via {@link Unmaking}. */
    public static void use(ServerPlayer p) {
        if (!allowed(p)) {
            p.m_5661_(Component.m_237113_(
                    "Learn Vaultkeeper in the Forgewright tree to craft Memories without the Aspect.")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        ItemStack held = p.m_21205_();
        if (held.m_41619_()) {
            p.m_5661_(Component.m_237113_("Hold the item you want to forge into a Memory.")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // This runs before the craft check, so a sneaking player holding a Memory unmakes it
        // instead of forging it; sneaking with any other item still forges.
        if (p.m_6144_() && MemoryDef.isMemory(held)) {
            Unmaking.offerHeld(p, held);
            return;
        }
        if (!CraftedMemories.canCraft(held)) {
            Spell.whisper(p, "aspect.shadowslave.memory_crafter.unfit");
            return;
        }
        CraftedMemories.Forged forged = CraftedMemories.forge(p, held);
        // A null forge result ends the call with no rewards and no message, and this method leaves
        // the held stack as it was.
        if (forged == null) {
            return;
        }
        Guide.grant(p, "crafted_memory");
        Quests.event(p, "memory_forged");
        Notices.memory(p, forged.entry(), forged.inVault(), true);
        held.m_41774_(1);
        p.m_284548_().m_8767_(ParticleTypes.f_123809_,
                p.m_20185_(), p.m_20186_() + 1.2, p.m_20189_(), 40, 0.5, 0.7, 0.5, 1.0);
        // The message key depends on whether the forged entry went into the vault.
        Spell.say(p, forged.inVault()
                ? "aspect.shadowslave.memory_crafter.forged_vault"
                : "aspect.shadowslave.memory_crafter.forged", forged.entry().displayName());
    }
}
