// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

// Vanilla particle types, registered under their vanilla ids when this class loads.
public class ParticleTypes {
    /**
     * Every type here, simple or complex, is made with overrideLimiter false, so m_123742_ gives
     * false even for explosion and explosion_emitter, which Minecraft registers with true.
     */
    private static SimpleParticleType simple(String id) { return Registry.register(BuiltInRegistries.PARTICLE_TYPE, id, new SimpleParticleType(false)); }
    private static <T extends ParticleOptions> ParticleType<T> complex(String id) { return Registry.register(BuiltInRegistries.PARTICLE_TYPE, id, new ParticleType<T>(false) { }); }

    /**
     * This class registers only the ids below, a subset of the vanilla particle types.
     */
    public static final SimpleParticleType f_123744_ = simple("flame");
    public static final SimpleParticleType f_123745_ = simple("soul_fire_flame");
    public static final SimpleParticleType SOUL_FIRE_FLAME = f_123745_;
    public static final SimpleParticleType f_123746_ = simple("soul");
    public static final SimpleParticleType f_123747_ = simple("flash");
    public static final SimpleParticleType f_123748_ = simple("happy_villager");
    public static final SimpleParticleType f_123749_ = simple("composter");
    public static final SimpleParticleType f_123750_ = simple("heart");
    public static final SimpleParticleType HEART = f_123750_;
    public static final SimpleParticleType f_123753_ = simple("item_slime");
    public static final SimpleParticleType f_123754_ = simple("item_snowball");
    public static final SimpleParticleType f_123755_ = simple("large_smoke");
    public static final SimpleParticleType LARGE_SMOKE = f_123755_;
    public static final SimpleParticleType f_123756_ = simple("lava");
    public static final SimpleParticleType f_123758_ = simple("note");
    public static final SimpleParticleType f_123759_ = simple("poof");
    public static final SimpleParticleType f_123760_ = simple("portal");
    public static final SimpleParticleType f_123761_ = simple("rain");
    public static final SimpleParticleType f_123762_ = simple("smoke");
    public static final SimpleParticleType f_123763_ = simple("sneeze");
    public static final SimpleParticleType f_123765_ = simple("squid_ink");
    public static final SimpleParticleType f_123766_ = simple("sweep_attack");
    public static final SimpleParticleType f_123767_ = simple("totem_of_undying");
    public static final SimpleParticleType TOTEM_OF_UNDYING = f_123767_;
    public static final SimpleParticleType f_123769_ = simple("splash");
    public static final SimpleParticleType f_123771_ = simple("witch");
    public static final SimpleParticleType f_123772_ = simple("bubble_pop");
    public static final SimpleParticleType f_123774_ = simple("bubble_column_up");
    public static final SimpleParticleType f_123777_ = simple("campfire_cosy_smoke");
    public static final SimpleParticleType f_123778_ = simple("campfire_signal_smoke");
    public static final SimpleParticleType f_123782_ = simple("falling_nectar");
    public static final SimpleParticleType f_123783_ = simple("ash");
    public static final SimpleParticleType f_123784_ = simple("crimson_spore");
    public static final SimpleParticleType f_123787_ = simple("falling_obsidian_tear");
    public static final SimpleParticleType f_123789_ = simple("reverse_portal");
    public static final SimpleParticleType f_123790_ = simple("white_ash");
    public static final SimpleParticleType f_123792_ = simple("angry_villager");
    public static final SimpleParticleType f_123795_ = simple("bubble");
    public static final SimpleParticleType f_123796_ = simple("cloud");
    public static final SimpleParticleType CLOUD = f_123796_;
    public static final SimpleParticleType f_123797_ = simple("crit");
    public static final SimpleParticleType f_123798_ = simple("damage_indicator");
    public static final SimpleParticleType f_123799_ = simple("dragon_breath");
    public static final SimpleParticleType f_123801_ = simple("falling_lava");
    public static final SimpleParticleType f_123803_ = simple("dripping_water");
    public static final SimpleParticleType f_123804_ = simple("falling_water");
    public static final SimpleParticleType f_123808_ = simple("enchanted_hit");
    public static final SimpleParticleType f_123809_ = simple("enchant");
    public static final SimpleParticleType f_123810_ = simple("end_rod");
    public static final SimpleParticleType END_ROD = f_123810_;
    public static final SimpleParticleType f_123812_ = simple("explosion_emitter");
    public static final SimpleParticleType f_123813_ = simple("explosion");
    public static final SimpleParticleType f_123815_ = simple("firework");
    public static final SimpleParticleType f_175821_ = simple("snowflake");
    public static final SimpleParticleType f_175827_ = simple("glow");
    public static final SimpleParticleType f_175828_ = simple("wax_on");
    public static final SimpleParticleType f_175829_ = simple("wax_off");
    public static final SimpleParticleType f_175830_ = simple("electric_spark");
    public static final SimpleParticleType f_175832_ = simple("falling_spore_blossom");
    public static final SimpleParticleType f_175833_ = simple("spore_blossom_air");
    public static final SimpleParticleType f_175834_ = simple("small_flame");
    public static final SimpleParticleType f_235898_ = simple("sculk_soul");
    public static final SimpleParticleType SCULK_SOUL = f_235898_;
    public static final SimpleParticleType f_235902_ = simple("sonic_boom");
    public static final ParticleType<BlockParticleOption> f_123794_ = complex("block");
    public static final ParticleType<BlockParticleOption> f_123814_ = complex("falling_dust");
    public static final ParticleType<ItemParticleOption> f_123752_ = complex("item");
    public static final ParticleType<DustParticleOptions> f_123805_ = complex("dust");
}
