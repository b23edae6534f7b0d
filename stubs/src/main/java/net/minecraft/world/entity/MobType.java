// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

/** Creature groups that some effects and enchantments single out. */
public class MobType {
    public static final MobType f_21640_ = new MobType();                        // UNDEFINED
    public static final MobType f_21641_ = new MobType();                        // UNDEAD
    public static final MobType f_21642_ = new MobType();                        // ARTHROPOD
    public static final MobType f_21643_ = new MobType();                        // ILLAGER
    public static final MobType f_21644_ = new MobType();                        // WATER
}
