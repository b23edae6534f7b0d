// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

// Vanilla effects, registered under their vanilla ids when this class loads.
public class MobEffects {
    public static final MobEffect f_19596_ = reg("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF).m_19472_(Attributes.f_22279_, "91AEAA56-376B-4498-935B-2F7F68070635", 0.2, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final MobEffect f_19597_ = reg("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0).m_19472_(Attributes.f_22279_, "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final MobEffect f_19598_ = reg("haste", new MobEffect(MobEffectCategory.BENEFICIAL, 0xD9C043).m_19472_(Attributes.f_22283_, "AF8B6E3F-3328-4C0A-AA36-5BA2BB9DBEF3", 0.1, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final MobEffect f_19599_ = reg("mining_fatigue", new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217).m_19472_(Attributes.f_22283_, "55FCED67-E92A-486E-9800-B47F202C4386", -0.1, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final MobEffect f_19600_ = reg("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700).m_19472_(Attributes.f_22281_, "648D7064-6A60-4F59-8ABE-C2C23A6DD7A9", 3.0, AttributeModifier.Operation.ADDITION));
    /**
     * In the game instant_health, instant_damage and saturation are instant-effect subclasses that
     * act once when applied; here all three are plain MobEffect objects.
     */
    public static final MobEffect f_19601_ = reg("instant_health", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF82423));
    public static final MobEffect f_19602_ = reg("instant_damage", new MobEffect(MobEffectCategory.HARMFUL, 0xA9656A));
    public static final MobEffect f_19603_ = reg("jump_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFDFF84));
    public static final MobEffect f_19604_ = reg("nausea", new MobEffect(MobEffectCategory.HARMFUL, 0x551D4A));
    public static final MobEffect f_19605_ = reg("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB));
    public static final MobEffect f_19606_ = reg("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0));
    public static final MobEffect f_19607_ = reg("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF9900));
    public static final MobEffect f_19608_ = reg("water_breathing", new MobEffect(MobEffectCategory.BENEFICIAL, 0x98DAC0));
    public static final MobEffect f_19609_ = reg("invisibility", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF6F6F6));
    public static final MobEffect f_19610_ = reg("blindness", new MobEffect(MobEffectCategory.HARMFUL, 0x1F1F23));
    public static final MobEffect f_19611_ = reg("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 0xC2FF66));
    public static final MobEffect f_19612_ = reg("hunger", new MobEffect(MobEffectCategory.HARMFUL, 0x587653));
    public static final MobEffect f_19613_ = reg("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484D48).m_19472_(Attributes.f_22281_, "22653B89-116E-49DC-9B6B-9971489B5BE5", -4.0, AttributeModifier.Operation.ADDITION));
    public static final MobEffect f_19614_ = reg("poison", new MobEffect(MobEffectCategory.HARMFUL, 0x87A363));
    public static final MobEffect f_19615_ = reg("wither", new MobEffect(MobEffectCategory.HARMFUL, 0x736156));
    /**
     * The game builds health_boost and absorption from their own subclasses, which trim health
     * above the maximum when the boost ends and grant absorption hearts; here both are plain
     * MobEffect objects.
     */
    public static final MobEffect f_19616_ = reg("health_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF87D23).m_19472_(Attributes.f_22276_, "5D6F0BA2-1186-46AC-B896-C61C5CEE99CC", 4.0, AttributeModifier.Operation.ADDITION));
    public static final MobEffect f_19617_ = reg("absorption", new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5));
    public static final MobEffect f_19618_ = reg("saturation", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF82423));
    public static final MobEffect f_19619_ = reg("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061));
    public static final MobEffect f_19620_ = reg("levitation", new MobEffect(MobEffectCategory.HARMFUL, 0xCEFFFF));
    public static final MobEffect f_19621_ = reg("luck", new MobEffect(MobEffectCategory.BENEFICIAL, 0x59C106).m_19472_(Attributes.f_22286_, "03C3C89D-7037-4B42-869F-B146BCB64D2E", 1.0, AttributeModifier.Operation.ADDITION));
    public static final MobEffect f_19590_ = reg("unluck", new MobEffect(MobEffectCategory.HARMFUL, 0xC0A44D).m_19472_(Attributes.f_22286_, "CC5AF142-2BD2-4215-B636-2605AED11727", -1.0, AttributeModifier.Operation.ADDITION));
    public static final MobEffect f_19591_ = reg("slow_falling", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF3CFB9));
    public static final MobEffect f_19592_ = reg("conduit_power", new MobEffect(MobEffectCategory.BENEFICIAL, 0x1DC2D1));
    public static final MobEffect f_19593_ = reg("dolphins_grace", new MobEffect(MobEffectCategory.BENEFICIAL, 0x88A3BE));
    /**
     * In the game bad_omen is a subclass that starts a raid when its holder is a server player in
     * a village; here it has no such behaviour.
     */
    public static final MobEffect f_19594_ = reg("bad_omen", new MobEffect(MobEffectCategory.NEUTRAL, 0x0B6138));
    public static final MobEffect f_19595_ = reg("hero_of_the_village", new MobEffect(MobEffectCategory.BENEFICIAL, 0x44FF44));
    public static final MobEffect f_216964_ = reg("darkness", new MobEffect(MobEffectCategory.HARMFUL, 0x292721));
    // readable names the mod also uses
    public static final MobEffect MOVEMENT_SPEED = f_19596_;
    public static final MobEffect MOVEMENT_SLOWDOWN = f_19597_;
    public static final MobEffect DAMAGE_BOOST = f_19600_;
    public static final MobEffect REGENERATION = f_19605_;
    public static final MobEffect DAMAGE_RESISTANCE = f_19606_;
    public static final MobEffect NIGHT_VISION = f_19611_;
    public static final MobEffect WEAKNESS = f_19613_;
    public static final MobEffect WITHER = f_19615_;
    public static final MobEffect GLOWING = f_19619_;

    private static MobEffect reg(String id, MobEffect e) {
        return Registry.m_122965_(BuiltInRegistries.f_256974_, new ResourceLocation("minecraft", id), e);
    }
}
