// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Factory of the common damage sources; a level hands out one (Level#damageSources). */
public class DamageSources {
    public DamageSources() {}
    /**
     * Unlike Minecraft, which reads the damage types from the given registry access, this stub
     * ignores that argument, and its sources resolve their type through the built-in registry that
     * DamageTypes fills.
     */
    public DamageSources(net.minecraft.core.RegistryAccess registryAccess) {}

    private DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(key); }
    private DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) { return new DamageSource(key, direct, causing); }

    /**
     * Unlike Minecraft, which builds the sources that carry no entity once per DamageSources and
     * returns those same objects, this stub makes a new source on every call.
     */
    public DamageSource m_269387_() { return source(DamageTypes.f_268631_); } // inFire
    public DamageSource m_269549_() { return source(DamageTypes.f_268468_); } // onFire
    public DamageSource m_269548_() { return source(DamageTypes.f_268450_); } // lightningBolt
    public DamageSource m_269063_() { return source(DamageTypes.f_268722_); } // drown
    public DamageSource m_269064_() { return source(DamageTypes.STARVE); } // starve
    public DamageSource fall() { return source(DamageTypes.f_268671_); }
    public DamageSource lava() { return source(DamageTypes.f_268546_); }
    public DamageSource m_269109_() { return source(DamageTypes.FREEZE); } // freeze
    public DamageSource m_269264_() { return source(DamageTypes.GENERIC); } // generic
    public DamageSource m_269341_() { return source(DamageTypes.f_268724_); } // fellOutOfWorld
    public DamageSource m_269425_() { return source(DamageTypes.f_268515_); } // magic
    public DamageSource m_269251_() { return source(DamageTypes.f_268493_); } // wither
    public DamageSource m_269555_() { return source(DamageTypes.SWEET_BERRY_BUSH); } // sweetBerryBush
    public DamageSource m_269483_() { return source(DamageTypes.DRY_OUT); } // dryOut
    public DamageSource m_287172_() { return source(DamageTypes.f_286979_); } // genericKill
    public DamageSource m_269333_(LivingEntity mob) { return source(DamageTypes.f_268566_, mob, mob); } // mobAttack
    public DamageSource m_269075_(Player player) { return source(DamageTypes.f_268464_, player, player); } // playerAttack
    public DamageSource m_269104_(Entity direct, @Nullable Entity causing) { return source(DamageTypes.f_268530_, direct, causing); } // indirectMagic
    public DamageSource indirectMagic(Entity direct, @Nullable Entity causing) { return m_269104_(direct, causing); }
    public DamageSource m_269374_(Entity attacker) { return source(DamageTypes.f_268440_, attacker, attacker); } // thorns
    public DamageSource thorns(Entity attacker) { return m_269374_(attacker); }
    public DamageSource m_269418_(Entity arrow, @Nullable Entity owner) { return source(DamageTypes.ARROW, arrow, owner); } // arrow
    public DamageSource m_269390_(Entity thrown, @Nullable Entity owner) { return source(DamageTypes.THROWN, thrown, owner); } // thrown
    public DamageSource m_269036_(@Nullable Entity direct, @Nullable Entity causing) { // explosion
        return source(direct != null && causing != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
    public DamageSource m_269285_(Entity attacker) { return source(DamageTypes.f_268679_, attacker, attacker); } // sonicBoom
}
