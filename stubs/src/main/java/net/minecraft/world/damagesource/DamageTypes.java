// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The vanilla damage types: keys in the damage type registry, each registered with its message id. */
public class DamageTypes {
    public static final ResourceKey<DamageType> f_268631_ = register("in_fire", "inFire", 0.1f);
    public static final ResourceKey<DamageType> f_268450_ = register("lightning_bolt", "lightningBolt", 0.1f);
    public static final ResourceKey<DamageType> f_268468_ = register("on_fire", "onFire", 0.0f);
    public static final ResourceKey<DamageType> f_268546_ = register("lava", "lava", 0.1f);
    public static final ResourceKey<DamageType> f_268722_ = register("drown", "drown", 0.0f);
    public static final ResourceKey<DamageType> STARVE = register("starve", "starve", 0.0f);
    public static final ResourceKey<DamageType> f_268671_ = register("fall", "fall", 0.0f);
    public static final ResourceKey<DamageType> f_268724_ = register("out_of_world", "outOfWorld", 0.0f);
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic", 0.0f);
    public static final ResourceKey<DamageType> f_268515_ = register("magic", "magic", 0.0f);
    public static final ResourceKey<DamageType> MAGIC = f_268515_;
    public static final ResourceKey<DamageType> f_268493_ = register("wither", "wither", 0.0f);
    public static final ResourceKey<DamageType> SWEET_BERRY_BUSH = register("sweet_berry_bush", "sweetBerryBush", 0.1f);
    public static final ResourceKey<DamageType> DRY_OUT = register("dry_out", "dryout", 0.1f);
    public static final ResourceKey<DamageType> FREEZE = register("freeze", "freeze", 0.0f);
    public static final ResourceKey<DamageType> f_268566_ = register("mob_attack", "mob", 0.1f);
    public static final ResourceKey<DamageType> f_268511_ = register("mob_attack_no_aggro", "mob", 0.1f);
    public static final ResourceKey<DamageType> f_268464_ = register("player_attack", "player", 0.1f);
    public static final ResourceKey<DamageType> f_268530_ = register("indirect_magic", "indirectMagic", 0.0f);
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = f_268530_;
    public static final ResourceKey<DamageType> f_268440_ = register("thorns", "thorns", 0.1f);
    public static final ResourceKey<DamageType> THORNS = f_268440_;
    public static final ResourceKey<DamageType> f_268679_ = register("sonic_boom", "sonic_boom", 0.0f);
    public static final ResourceKey<DamageType> ARROW = register("arrow", "arrow", 0.1f);
    public static final ResourceKey<DamageType> THROWN = register("thrown", "thrown", 0.1f);
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion", 0.1f);
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player", 0.1f);
    public static final ResourceKey<DamageType> f_286973_ = register("outside_border", "outsideBorder", 0.0f);
    public static final ResourceKey<DamageType> f_286979_ = register("generic_kill", "genericKill", 0.0f);

    /**
     * In Minecraft, DamageTypes only declares the keys, and each world loads the damage types into
     * its own data-driven registry, with scaling, effects and a death message type as well. This
     * stub instead registers each type into one global built-in registry when the class loads, and
     * keeps only the message id and the exhaustion.
     */
    private static ResourceKey<DamageType> register(String id, String msgId, float exhaustion) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.DAMAGE_TYPE, new ResourceLocation(id));
        Registry.register(BuiltInRegistries.registry(Registries.DAMAGE_TYPE), key, new DamageType(msgId, exhaustion));
        return key;
    }

    static DamageType type(ResourceKey<DamageType> key) {
        return BuiltInRegistries.registry(Registries.DAMAGE_TYPE).m_6246_(key);
    }
}
