package com.talnolix.forge;

import com.talnolix.creature.Creatures;
import com.talnolix.registry.ModAttributes;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

//Godslayer set bonuses: Unknown Resistance of 5 per piece, +5 more with the full
//set, and less damage from unnamed or Nameless-class attackers with all four pieces.
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GodslayerGear {

    /**
     * Fixed UUID, so the modifier can be found, compared and replaced each update instead of
     * piling up.
     */
    private static final UUID RESIST = UUID.fromString("90d5a1e7-0b1d-4a3b-8c6d-2e7f9a1b3c01");

    private static final EquipmentSlot[] PIECES = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private GodslayerGear() {}

    public static int pieces(Player player) {
        int n = 0;
        for (EquipmentSlot slot : PIECES) {
            if (player.m_6844_(slot).m_41720_() instanceof ForgedArmorItem armor
                    && armor.m_40401_() == ForgedTier.GODSLAYER) {
                n++;
            }
        }
        return n;
    }

    //+5 Unknown Resistance per piece, +5 more with the full set. Re-derived once a
    //second on the server, so equipping/removing pieces takes effect within a moment.
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Server only, end of tick, once every 20 ticks; offset 9 spreads the work away from other
        // checks on tick 0.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()
                || event.player.f_19797_ % 20 != 9) return;
        int n = pieces(event.player);
        // One piece gives 5, three give 15, all four give 25 (20 plus the full-set 5).
        double bonus = n * 5.0 + (n == 4 ? 5 : 0);
        AttributeInstance attr = event.player.m_21051_(ModAttributes.UNKNOWN_RESISTANCE.get());
        if (attr == null) return;
        AttributeModifier existing = attr.m_22111_(RESIST);
        // Skips the remove and re-add when the value is unchanged, so the attribute is not touched
        // every second.
        if (existing != null && existing.m_22218_() == bonus) return;
        attr.m_22120_(RESIST);
        // With no pieces the old modifier is removed and nothing is added in its place.
        if (bonus > 0) {
            attr.m_22118_(new AttributeModifier(RESIST, "Godslayer set",
                    bonus, AttributeModifier.Operation.ADDITION));
        }
    }

    //Full set: hits from unnamed or Nameless-class attackers deal 20% less damage.
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Hits with no attacking entity are excluded, so only hits from an entity can be reduced.
        if (!(event.getEntity() instanceof Player player) || pieces(player) < 4
                || event.getSource().m_7639_() == null) return;
        Entity src = event.getSource().m_7639_();
        // Matches on either the "shadowslave.unnamed" tag or the entity type's registry path in
        // Creatures.NAMELESS.
        boolean namelessKin = src.m_19880_().contains("shadowslave.unnamed")
                || Creatures.NAMELESS.contains(
                        ForgeRegistries.ENTITY_TYPES.getKey(src.m_6095_()).m_135815_());
        if (namelessKin) {
            // A 10-damage hit becomes 8.
            event.setAmount(event.getAmount() * 0.8f);
        }
    }
}
