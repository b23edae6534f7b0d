package com.talnolix.item;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.FixedAspects;
import com.talnolix.memory.Memories;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a Twinbound player's Yamato with them: whenever no current sword of theirs is
 * carried, a new one bound to the player is given, checked at login and periodically.
 * Their own sword is kept out of their death drops.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class YamatoBond {

    private static final String KEY = "shadowslave_yamato_bond";
    /** Memory granted to bonded players. */
    public static final ResourceLocation RED_WAKE = TalnoLix.id("red_wake");

    private YamatoBond() {}

    public static boolean bonded(UUID player) {
        return Aspects.TWINBOUND.equals(FixedAspects.of(player));
    }

    public static int bond(ServerPlayer sp) {
        // Reads 0 when no bond has been stored yet, so the first sword given gets bond 1.
        return sp.getPersistentData().m_128469_("PlayerPersisted").m_128451_(KEY);
    }

    private static void setBond(ServerPlayer sp, int bond) {
        CompoundTag t = sp.getPersistentData().m_128469_("PlayerPersisted");
        t.m_128405_(KEY, bond);
        // Writes the tag back so the value is kept even when the compound was newly created by the
        // read.
        sp.getPersistentData().m_128365_("PlayerPersisted", t);
    }

    /** A Yamato owned by this player, from the current bond or a later one. */
    private static boolean ours(ServerPlayer sp, ItemStack stack, int bond) {
        // Swords from earlier bonds no longer count, so a lost sword stops counting once a
        // replacement is given.
        return stack.m_41720_() instanceof YamatoItem
                && sp.m_20148_().equals(YamatoItem.owner(stack))
                && YamatoItem.bond(stack) >= bond;
    }

    /** Carried in the inventory or on the cursor. */
    private static boolean carries(ServerPlayer sp) {
        int bond = bond(sp);
        Inventory inv = sp.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (ours(sp, inv.m_8020_(i), bond)) return true;
        }
        // The cursor slot is checked so a sword being moved in the inventory screen is not treated
        // as lost.
        return ours(sp, sp.f_36096_.m_142621_(), bond);
    }

    /** Returns the sword if it is no longer carried and there is room for it. */
    public static void check(ServerPlayer sp) {
        if (!sp.m_6084_() || sp.m_5833_() || !bonded(sp.m_20148_())) return;
        // Bonded players always own the Red Wake memory.
        if (SoulDataHelper.get(sp).map(d -> d.ownedMemory(RED_WAKE) == null).orElse(false)) {
            Memories.grant(sp, RED_WAKE, true);
        }
        if (carries(sp)) return;
        // No free slot: nothing is given and the bond is not raised, so the next check retries.
        if (sp.m_150109_().m_36062_() < 0) return;
        // Raising the bond before creating the new sword makes every older sword of this player no
        // longer count as theirs.
        int bond = bond(sp) + 1;
        setBond(sp, bond);
        ItemStack given = YamatoItem.bound(new ItemStack(ModItems.YAMATO.get()), sp.m_20148_(), bond);
        YamatoGrowth.restore(sp, given);
        sp.m_150109_().m_36054_(given);
        // Bond 1 is the first sword; any higher bond means a replacement.
        Spell.say(sp, bond == 1 ? "item.shadowslave.yamato.given" : "item.shadowslave.yamato.returned");
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) check(sp);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) return;
        // Checks once every 100 ticks per player, on the tick where the count modulo 100 is 40.
        if (sp.f_19797_ % 100 == 40) check(sp);
    }

    /** The player's own Yamato never drops on death. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Only swords owned by the dying player are removed; another player's Yamato still drops.
        event.getDrops().removeIf(e -> e.m_32055_().m_41720_() instanceof YamatoItem
                && sp.m_20148_().equals(YamatoItem.owner(e.m_32055_())));
    }
}
