// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public class MobEffect {
    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();
    private final MobEffectCategory category;
    private final int color;
    @Nullable private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }

    // What the effect does each time m_6584_ says so; vanilla effects act here by identity.
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Unlike Minecraft, this stub never swaps the MobEffects.f_19601_ and MobEffects.f_19602_
        // branches for entities that invert healing and harm, such as undead mobs, so on those
        // entities the first always heals and the second always hurts.
        if (this == MobEffects.f_19605_) { if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1.0F); }
        else if (this == MobEffects.f_19614_) { if (entity.m_21223_() > 1.0F) entity.m_6469_(entity.m_269291_().m_269425_(), 1.0F); }
        else if (this == MobEffects.f_19615_) entity.m_6469_(entity.m_269291_().m_269251_(), 1.0F);
        else if (this == MobEffects.f_19612_ && entity instanceof Player p) p.m_36399_(0.005F * (amplifier + 1));
        else if (this == MobEffects.f_19618_ && entity instanceof Player p) { if (!entity.m_9236_().f_46443_) p.m_36324_().m_38707_(amplifier + 1, 1.0F); }
        else if (this == MobEffects.f_19601_) entity.m_5634_(Math.max(4 << amplifier, 0));
        else if (this == MobEffects.f_19602_) entity.m_6469_(entity.m_269291_().m_269425_(), 6 << amplifier);
    }
    public boolean m_6584_(int duration, int amplifier) {
        if (m_8093_()) return duration >= 1;
        int k;
        if (this == MobEffects.f_19605_) k = 50 >> amplifier;
        else if (this == MobEffects.f_19614_) k = 25 >> amplifier;
        else if (this == MobEffects.f_19615_) k = 40 >> amplifier;
        else return this == MobEffects.f_19612_;
        return k <= 0 || duration % k == 0;
    }
    public boolean m_8093_() { return this == MobEffects.f_19601_ || this == MobEffects.f_19602_ || this == MobEffects.f_19618_; } // instantaneous

    public MobEffectCategory m_19483_() { return category; }
    public MobEffectCategory getCategory() { return m_19483_(); }
    public boolean m_19486_() { return category == MobEffectCategory.BENEFICIAL; }
    public int m_19484_() { return color; }
    public String m_19481_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(this);
            if (id == null) return "effect.unregistered_sadface";
            descriptionId = "effect." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }
    public Component m_19482_() { return Component.m_237115_(m_19481_()); }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation op) {
        attributeModifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), "effect modifier", amount, op));
        return this;
    }
    public Map<Attribute, AttributeModifier> m_19485_() { return attributeModifiers; }
    public double m_7048_(int amplifier, AttributeModifier m) { return m.m_22218_() * (amplifier + 1); }
    // Called by the entity when the effect starts and ends.
    public void m_6385_(LivingEntity entity, AttributeMap map, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            AttributeInstance inst = map.m_22146_(e.getKey());
            if (inst == null) continue;
            AttributeModifier m = e.getValue();
            inst.m_22130_(m);
            inst.m_22125_(new AttributeModifier(m.m_22209_(), m_19481_() + " " + amplifier, m_7048_(amplifier, m), m.m_22217_()));
        }
        if (this == MobEffects.f_19617_) entity.m_7911_(entity.m_6103_() + (float) (4 * (amplifier + 1)));
    }
    public void m_6386_(LivingEntity entity, AttributeMap map, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            AttributeInstance inst = map.m_22146_(e.getKey());
            if (inst != null) inst.m_22130_(e.getValue());
        }
        if (this == MobEffects.f_19617_) entity.m_7911_(entity.m_6103_() - (float) (4 * (amplifier + 1)));
        if (this == MobEffects.f_19616_ && entity.m_21223_() > entity.m_21233_()) entity.m_21153_(entity.m_21233_());
    }
}
