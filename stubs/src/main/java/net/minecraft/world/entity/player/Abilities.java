// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35934_;                                                     // invulnerable
    public boolean f_35935_;                                                     // flying
    public boolean f_35936_;                                                     // mayfly
    public boolean f_35937_;                                                     // instabuild
    public boolean f_35938_ = true;                                              // mayBuild
    /**
     * No walking speed here, unlike Minecraft's Abilities.
     */
    private float flyingSpeed = 0.05F;

    public float m_35942_() { return flyingSpeed; }                              // getFlyingSpeed
    public void m_35943_(float speed) { flyingSpeed = speed; }                   // setFlyingSpeed
}
