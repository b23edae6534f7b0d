/*
 * Handles the memories a player lends to their echoes. Lent ids live in EchoEntry.gear: an id
 * string under weapon and armor, and up to MAX_CHARMS id strings in the charms list. A sneaking
 * main-hand use on one's own echo lends the held memory through give, or with an empty hand takes
 * everything back through takeAll. Both rewrite gear, then call equip, which strips earlier memory
 * items and charm modifiers from the mob and rebuilds them from the current gear, and finally
 * refresh the soul data. returned and clear only reset gear; neither touches the mob.
 */
package com.talnolix.memory;

import com.talnolix.aspect.Allies;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EchoGear {

    public static final String WEAPON = "weapon";
    public static final String ARMOR = "armor";
    public static final String CHARMS = "charms";
    public static final int MAX_CHARMS = 2;

    private EchoGear() {}

    /** Mobs that can wear armor and hold weapons. */
    public static boolean humanoid(Mob mob) {
        // Only these mob families take weapon and armor slots; give lets any other echo hold
        // charms only.
        return mob instanceof Zombie || mob instanceof AbstractSkeleton
                || mob instanceof AbstractIllager || mob instanceof AbstractPiglin;
    }

    /** The memory ids an echo holds: weapon, armor, then charms. */
    public static List<ResourceLocation> held(EchoEntry e) {
        List<ResourceLocation> out = new ArrayList<>();
        if (e.gear == null) return out;
        // A missing key reads back as an empty string, and that case is skipped explicitly.
        for (String key : new String[]{WEAPON, ARMOR}) {
            ResourceLocation id = ResourceLocation.m_135820_(e.gear.m_128461_(key));
            if (id != null && !e.gear.m_128461_(key).isEmpty()) out.add(id);
        }
        // Type 8 is the NBT string tag, so other entries in the list are not read.
        for (Tag t : e.gear.m_128437_(CHARMS, 8)) {
            ResourceLocation id = ResourceLocation.m_135820_(t.m_7916_());
            if (id != null) out.add(id);
        }
        return out;
    }

    /** Whether any echo holds this memory. */
    public static boolean lent(SoulData data, ResourceLocation memory) {
        for (EchoEntry e : data.getEchoes()) if (held(e).contains(memory)) return true;
        return false;
    }

    /** The gear slot a memory goes into, or null if it cannot be lent. */
    @Nullable
    static String slotFor(MemoryEntry entry) {
        // The checks run in a fixed order: charm first, then armor by set or ArmorItem, then melee
        // or ranged use; any other memory cannot be lent.
        MemoryDef def = MemoryLoader.get(entry.id);
        if (def == null) return null;
        if (def.isCharm()) return CHARMS;
        if (def.set() != null || def.item() instanceof ArmorItem) return ARMOR;
        MemoryGrowth.Use use = MemoryGrowth.useOf(def);
        return use == MemoryGrowth.Use.MELEE || use == MemoryGrowth.Use.RANGED ? WEAPON : null;
    }

    // --- hands on gear ----------------------------------------------------------------------------

    /** Sneak-using one's own echo with a memory in hand lends it; with an empty hand, takes the
     *  lent gear back. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Client-side calls and off-hand calls are dropped, so each click is handled once, on the
        // server.
        if (event.getLevel().m_5776_() || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!sp.m_6144_() || !(event.getTarget() instanceof Mob mob)) return;
        // Only echo-tagged mobs allied to this player are handled; anyone else's echo is left to
        // other handlers.
        if (!mob.m_19880_().contains("shadowslave.echo")) return;
        if (!sp.m_20148_().equals(Allies.allyOf(mob))) return;
        ItemStack held = sp.m_21205_();
        // nothing in hand: take the gear back
        if (held.m_41619_()) { if (takeAll(sp, mob)) event.setCanceled(true); return; }
        if (!MemoryDef.isMemory(held)) return; // other sneak-uses of mobs stand
        // Cancelled before give, so even a refused lend blocks the vanilla interaction.
        event.setCanceled(true);
        give(sp, mob, held);
    }

    /** Lends the held memory to the echo. Returns whether anything changed hands. */
    public static boolean give(ServerPlayer sp, Mob mob, ItemStack held) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return false;
        // Null when the held stack does not resolve to one of this player's memories.
        MemoryEntry entry = EnchantSwap.entryOf(sp, data, held);
        int index = Echoes.indexOf(mob);
        if (entry == null || index < 0 || index >= data.getEchoes().size()) return false;
        EchoEntry echo = data.getEchoes().get(index);

        String slot = slotFor(entry);
        if (slot == null) { Spell.whisper(sp, "echo.shadowslave.gear.cannot"); return false; }
        if (!slot.equals(CHARMS) && !humanoid(mob)) {
            Spell.whisper(sp, "echo.shadowslave.gear.no_hands", EchoGrowth.name(echo)); return false;
        }

        // Gear is created lazily; null means nothing is lent.
        if (echo.gear == null) echo.gear = new CompoundTag();
        if (slot.equals(CHARMS)) {
            ListTag charms = echo.gear.m_128437_(CHARMS, 8);
            // With MAX_CHARMS at 2, a third charm is refused and the list is left as it was.
            if (charms.size() >= MAX_CHARMS) {
                Spell.whisper(sp, "echo.shadowslave.gear.charms_full", MAX_CHARMS); return false;
            }
            charms.add(StringTag.m_129297_(entry.id.toString()));
            // getList returns a detached empty list when the key is absent, so the list is written
            // back after adding.
            echo.gear.m_128365_(CHARMS, charms);
        } else
            echo.gear.m_128359_(slot, entry.id.toString());

        // A memory that is out on the player's body is dismissed; one stored elsewhere has index
        // -1 and is left as is.
        int mi = data.getMemories().indexOf(entry);
        if (mi >= 0) Memories.dismiss(sp, mi);

        equip(sp, mob, echo);
        sp.m_6330_(SoundEvents.f_11679_, SoundSource.PLAYERS, 1.0f, 1.0f);
        sp.m_213846_(Component.m_237110_("echo.shadowslave.gear.given", entry.displayName(), EchoGrowth.name(echo))
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        SoulDataHelper.refresh(sp);
        return true;
    }

    /** Takes back everything lent to the echo. */
    public static boolean takeAll(ServerPlayer sp, Mob mob) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        int index = Echoes.indexOf(mob);
        if (data == null || index < 0 || index >= data.getEchoes().size()) return false;
        EchoEntry echo = data.getEchoes().get(index);
        // Returns false when nothing is lent, which lets onInteract keep the interaction
        // uncancelled.
        if (held(echo).isEmpty()) return false; // nothing lent
        clear(echo);
        equip(sp, mob, echo);
        sp.m_213846_(Component.m_237110_("echo.shadowslave.gear.taken", EchoGrowth.name(echo))
                .m_130940_(ChatFormatting.GRAY));
        SoulDataHelper.refresh(sp);
        return true;
    }

    /** Forgets everything lent to the echo. */
    public static void clear(EchoEntry echo) { echo.gear = null; }

    // --- fitting ----------------------------------------------------------------------------------

    /** Dresses the echo in its lent memories: items go into their slots and never drop, charms
     *  become attribute modifiers on the mob. */
    public static void equip(ServerPlayer sp, Mob mob, EchoEntry echo) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;

        // charm modifiers from an earlier fitting come off first
        for (MemoryDef def : MemoryLoader.all()) {
            if (!def.isCharm()) continue;
            for (MemoryDef.WornModifier worn : def.wornModifiers(1, 1)) {
                AttributeInstance instance = mob.m_21051_(worn.attribute());
                if (instance != null) instance.m_22120_(UUID.nameUUIDFromBytes((worn.modifier().m_22209_() + "/echo_charm").getBytes()));
            }
        }

        // Only memory items are taken off; non-memory gear the mob already had stays unless a lent
        // item later takes its slot.
        if (humanoid(mob)) {
            for (EquipmentSlot slot : new EquipmentSlot[]{
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                if (MemoryDef.isMemory(mob.m_6844_(slot))) mob.m_8061_(slot, ItemStack.f_41583_);
            }
            if (MemoryDef.isMemory(mob.m_21205_())) mob.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
        // With gear cleared, as after takeAll, the mob is left stripped of memory gear and charm
        // modifiers.
        if (echo.gear == null) return;

        for (ResourceLocation id : held(echo)) {
            MemoryEntry entry = data.findMemory(id);
            MemoryDef def = MemoryLoader.get(id);
            // findMemory resolves the id, so a lent id it does not find is skipped rather than
            // fitted.
            if (entry == null || def == null) continue; // no longer known
            List<ItemStack> stacks = def.createStacks(sp.m_20148_(), entry, -1);
            EnchantSwap.applyEdits(entry, stacks);
            if (def.isCharm()) {
                // charms add their worn modifiers to the mob
                for (MemoryDef.WornModifier worn : def.wornModifiers(entry.tier, entry.level)) {
                    AttributeInstance instance = mob.m_21051_(worn.attribute());
                    if (instance == null) continue;
                    UUID uid = UUID.nameUUIDFromBytes((worn.modifier().m_22209_() + "/echo_charm").getBytes());
                    // Removed before adding because an attribute rejects a second modifier with a
                    // UUID it already holds.
                    instance.m_22120_(uid);
                    instance.m_22118_(new AttributeModifier(uid, "Echo charm", worn.modifier().m_22218_(), worn.modifier().m_22217_()));
                }
                continue;
            }
            for (ItemStack stack : stacks) {
                // Armor goes to its own slot and anything else to the main hand; a later stack
                // aimed at the same slot overwrites the earlier one.
                EquipmentSlot slot = stack.m_41720_() instanceof ArmorItem armor ? armor.m_40402_() : EquipmentSlot.MAINHAND;
                mob.m_8061_(slot, stack);
                mob.m_21409_(slot, 0f); // a lend, not a gift
            }
        }
    }

    /** Clears what the echo was lent and tells the player, if there is one. */
    public static void returned(@Nullable ServerPlayer sp, EchoEntry echo) {
        // Nothing lent means no clearing and no message.
        if (held(echo).isEmpty()) return;
        clear(echo);
        if (sp != null) sp.m_213846_(Component.m_237110_("echo.shadowslave.gear.returned", EchoGrowth.name(echo))
                .m_130940_(ChatFormatting.GRAY));
    }
}
