/*
 * Extends the sword with two optional extras fixed at construction. One is a callback run after
 * the normal hit handling, only on the server side. The other is a flat reach bonus added to the
 * main-hand attribute modifiers. A null callback or a reach of zero leaves that behaviour the same
 * as the base sword.
 */
package com.talnolix.rift.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraftforge.common.ForgeMod;

/** A plain {@link SwordItem} with an optional on-hit callback and flat extra main-hand reach. */
public class RiftWeapon extends SwordItem {

    /** {@code hit(target, attacker)}, called server-side on every hit with this weapon. */
    @FunctionalInterface
    public interface OnHit {
        void hit(LivingEntity target, LivingEntity attacker);
    }

    /**
     * A constant id gives every reach modifier this item builds the same identity.
     */
    private static final UUID REACH_ID = UUID.fromString("9d2b6f10-3a47-4c55-8e21-6b0c5a7d1e42");

    private final OnHit onHit;
    private final double reach;

    public RiftWeapon(Tier tier, int damage, float speed, double reach, OnHit onHit, Properties props) {
        super(tier, damage, speed, props);
        this.onHit = onHit;
        this.reach = reach;
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // The base result is kept and returned unchanged, so the callback cannot affect it.
        boolean ok = super.m_7579_(stack, target, attacker);
        // The level's client flag is checked so the callback fires only on the server.
        if (onHit != null && !attacker.m_9236_().f_46443_) onHit.hit(target, attacker);
        return ok;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        Multimap<Attribute, AttributeModifier> base = super.m_7167_(slot);
        // Other slots, and a reach of zero, get the base map as is. For example, a reach of 1.5 in
        // the main hand adds +1.5 entity reach beside the sword's damage and speed modifiers.
        if (reach == 0 || slot != EquipmentSlot.MAINHAND) return base;
        // A new immutable map is built from a copy of base plus the reach entry, rather than
        // changing base.
        ImmutableMultimap.Builder<Attribute, AttributeModifier> b = ImmutableMultimap.builder();
        b.putAll(base);
        b.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(REACH_ID, "Weapon reach", reach, AttributeModifier.Operation.ADDITION));
        return b.build();
    }
}
