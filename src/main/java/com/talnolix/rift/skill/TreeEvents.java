package com.talnolix.rift.skill;

import com.talnolix.aspect.Allies;
import com.talnolix.memory.CharmSlots;
import com.talnolix.memory.Echoes;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.rift.RiftConfig;
import com.talnolix.soul.SoulDataHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TieredItem;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Skill XP from crafting, smelting, anvils, eating and kills, plus the node-driven temper and
 * echo-pack effects. All XP goes through {@link Skills#award}, so the fatigue soft cap applies.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class TreeEvents {

    private TreeEvents() {}

    private static boolean on() {
        return RiftConfig.SKILLS_ENABLED.get();
    }

    private static String id(ItemStack st) {
        // Falls back to "item" when the registry has no key, so all such items share one fatigue
        // source.
        ResourceLocation k = ForgeRegistries.ITEMS.getKey(st.m_41720_());
        return k == null ? "item" : k.toString();
    }

    // --------------------------------------------------------------------------- forgewright

    /**
     * Crafting tools, weapons and armour feeds forgewright; anything else feeds hearthbinder.
     */
    @SubscribeEvent
    public static void crafted(PlayerEvent.ItemCraftedEvent e) {
        if (!on() || !(e.getEntity() instanceof ServerPlayer p)) return;
        ItemStack st = e.getCrafting();
        boolean smithing = st.m_41720_() instanceof TieredItem
                || st.m_41720_() instanceof ArmorItem
                || st.m_41720_() instanceof ProjectileWeaponItem;
        // The fatigue key includes the item id, so crafting a different item is not slowed by
        // fatigue from the last one.
        Skills.award(p, smithing ? "forgewright" : "hearthbinder", "craft:" + id(st),
                smithing ? 14.0 : 6.0);
    }

    /** Smelting feeds forgewright, scaled by the stack count. */
    @SubscribeEvent
    public static void smelted(PlayerEvent.ItemSmeltedEvent e) {
        if (!on() || !(e.getEntity() instanceof ServerPlayer p)) return;
        Skills.award(p, "forgewright", "smelt:" + id(e.getSmelting()),
                4.0 * Math.max(1, e.getSmelting().m_41613_()));
    }

    @SubscribeEvent
    public static void anvil(AnvilRepairEvent e) {
        if (!on() || !(e.getEntity() instanceof ServerPlayer p)) return;
        Skills.award(p, "forgewright", "anvil", 18.0);
    }

    // --------------------------------------------------------------------------- hearthbinder

    /** Eating feeds hearthbinder, and the "hearth.food" flag adds extra food on top. */
    @SubscribeEvent
    public static void ate(LivingEntityUseItemEvent.Finish e) {
        if (!on() || !(e.getEntity() instanceof ServerPlayer p)) return;
        if (!e.getItem().m_41614_()) return;
        Skills.award(p, "hearthbinder", "eat:" + id(e.getItem()), 5.0);

        // Extra nutrition and saturation from the node flag, read live.
        double extra = Skills.flag(p, "hearth.food");
        // The flag sum is truncated to whole food points; the saturation modifier is fixed at 0.3.
        if (extra > 0.0) p.m_36324_().m_38707_((int) extra, 0.3F);
    }

    // ------------------------------------------------------------------------------- forgewright

    /**
     * "Temper": every 200 ticks, repairs the main-hand item by the "forge.temper" flag amount.
     */
    @SubscribeEvent
    public static void temper(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        // Uses the player's own tick count, so players temper out of phase with each other.
        if (p.f_19797_ % 200 != 0 || !on()) return;
        double amt = Skills.flag(p, "forge.temper");
        if (amt <= 0) return;
        ItemStack st = p.m_21205_();
        // Only items that take damage and are currently damaged; the clamp stops damage going
        // below zero.
        if (!st.m_41763_() || !st.m_41768_()) return;
        // Fractional flag amounts are truncated, so totals below 1 repair nothing.
        st.m_41721_(Math.max(0, st.m_41773_() - (int) amt));
    }

    // -------------------------------------------------------------------------------------- pack

    private static boolean isEcho(Mob m) {
        return m.m_19880_().contains("shadowslave.echo");
    }

    /** Kills by a player's echoes, or by the player while echoes are out, feed the pack tree. */
    @SubscribeEvent
    public static void kill(LivingDeathEvent e) {
        if (!on()) return;
        LivingEntity v = e.getEntity();
        // Tougher victims give more XP, clamped to 4..60.
        double xp = Math.max(4, Math.min(60, v.m_21233_() * 0.6));
        String key = "kill:" + ForgeRegistries.ENTITY_TYPES.getKey(v.m_6095_());

        if (e.getSource().m_7639_() instanceof Mob m && isEcho(m)) {
            // Echo kill: the XP goes to the echo's owner, if online.
            UUID owner = Allies.allyOf(m);
            MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
            // An offline owner or no running server means the echo's kill awards nothing.
            ServerPlayer p = (owner != null && srv != null) ? srv.m_6846_().m_11259_(owner) : null;
            // The "echo" and "with" prefixes give echo kills and the player's own kills separate
            // fatigue sources.
            if (p != null) Skills.award(p, "pack", "echo" + key, xp);
        } else if (e.getSource().m_7639_() instanceof ServerPlayer p && v != p
                && !Echoes.findEchoes(p).isEmpty()) {
            // The player's own kill with echoes out: half XP.
            Skills.award(p, "pack", "with" + key, xp * 0.5);
        }
    }

    // -------------------------------------------------------------------------------- resonance

    /**
     * Non-player kills while wearing or slotting Memories feed resonance; more pieces give
     * more XP, up to double.
     */
    @SubscribeEvent
    public static void memoryKill(LivingDeathEvent e) {
        if (!on() || !(e.getSource().m_7639_() instanceof ServerPlayer p)) return;
        LivingEntity v = e.getEntity();
        // Skips client-side deaths so XP is awarded once, on the server.
        if (v == p || v instanceof Player || v.m_9236_().f_46443_) return;
        int pieces = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (MemoryDef.isMemory(p.m_6844_(slot))) pieces++;
        }
        int[] charms = {0};
        SoulDataHelper.get(p).ifPresent(d -> {
            for (MemoryEntry m : CharmSlots.slotted(p, d)) {
                if (m != null && m.id != null) charms[0]++;
            }
        });
        pieces += charms[0];
        if (pieces == 0) return;
        // The multiplier is 0.5 + 0.25 per piece: one piece gives 0.75, two give 1.0, and six or
        // more reach the 2.0 cap.
        double xp = Math.max(4, Math.min(60, v.m_21233_() * 0.6)) * Math.min(2.0, 0.5 + 0.25 * pieces);
        Skills.award(p, "resonance", "mkill:" + ForgeRegistries.ENTITY_TYPES.getKey(v.m_6095_()), xp);
    }

    private static void mod(Mob m, Attribute a, UUID id,
                            String name, double amount) {
        AttributeInstance inst = m.m_21051_(a);
        if (inst == null) return;
        AttributeModifier old = inst.m_22111_(id);
        // Skips the remove-and-re-add step when the value has not changed, avoiding a needless
        // attribute update every 40 ticks.
        if (old != null && Math.abs(old.m_22218_() - amount) < 1e-6) return; // unchanged — no churn
        inst.m_22120_(id);
        // A zero amount only removes the modifier, so losing the nodes clears the bonus on the
        // next pass.
        if (amount > 0) {
            inst.m_22118_(new AttributeModifier(
                    id, name, amount, AttributeModifier.Operation.MULTIPLY_BASE));
        }
    }

    /** Modifier ids for the pack bonuses put on echoes. */
    private static final UUID PACK_HP = UUID.fromString("5b0c7a10-93d1-4a8e-8a51-0c1f9a7e0001");
    /**
     * Fixed UUIDs let each pass replace its own modifier instead of stacking a new one.
     */
    private static final UUID PACK_DMG = UUID.fromString("5b0c7a10-93d1-4a8e-8a51-0c1f9a7e0002");
    private static final UUID PACK_SPD = UUID.fromString("5b0c7a10-93d1-4a8e-8a51-0c1f9a7e0003");

    /** Every 40 ticks, sets the owner's pack bonuses on each of their echoes. */
    @SubscribeEvent
    public static void echoes(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        if (p.f_19797_ % 40 != 0 || !on()) return;
        double hp = Skills.flag(p, "pack.vigor") / 100.0;
        double fang = Skills.flag(p, "pack.fang") / 100.0;
        double spd = Skills.flag(p, "pack.swift") / 100.0;
        double bond = Skills.flag(p, "pack.bond") / 100.0;
        List<Mob> out = Echoes.findEchoes(p);
        // Counts the other echoes out, from 0 to 3. For example, four echoes out with a bond of
        // 0.05 add 0.15 to damage.
        double bondDmg = bond * Math.min(3, Math.max(0, out.size() - 1)); // scales with up to three other echoes
        for (Mob m : out) {
            // MULTIPLY_BASE amounts are fractions, which is why the flags are divided by 100: a
            // flag of 20 adds 20% of base.
            mod(m, Attributes.f_22276_, PACK_HP, "ssriftbound:pack_vigor", hp);
            mod(m, Attributes.f_22281_, PACK_DMG, "ssriftbound:pack_fang", fang + bondDmg);
            mod(m, Attributes.f_22279_, PACK_SPD, "ssriftbound:pack_fleet", spd);
        }
    }
}
