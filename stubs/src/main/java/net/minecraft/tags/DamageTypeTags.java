// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    private static TagKey<DamageType> tag(String id) { return TagKey.m_203882_(Registries.DAMAGE_TYPE, new ResourceLocation(id)); }
    public static final TagKey<DamageType> f_268738_ = tag("bypasses_invulnerability");
    public static final TagKey<DamageType> f_268490_ = tag("bypasses_shield");
    public static final TagKey<DamageType> f_268745_ = tag("is_fire");
    public static final TagKey<DamageType> IS_FIRE = f_268745_;
    public static final TagKey<DamageType> f_268524_ = tag("is_projectile");
    public static final TagKey<DamageType> IS_PROJECTILE = f_268524_;
    public static final TagKey<DamageType> f_268731_ = tag("witch_resistant_to");
    public static final TagKey<DamageType> f_268415_ = tag("is_explosion");
    public static final TagKey<DamageType> IS_EXPLOSION = f_268415_;
    public static final TagKey<DamageType> f_268549_ = tag("is_fall");
    public static final TagKey<DamageType> IS_FALL = f_268549_;
    public static final TagKey<DamageType> IS_DROWNING = tag("is_drowning");
    public static final TagKey<DamageType> f_268419_ = tag("is_freezing");
    public static final TagKey<DamageType> IS_FREEZING = f_268419_;
    public static final TagKey<DamageType> f_268725_ = tag("is_lightning");
}
