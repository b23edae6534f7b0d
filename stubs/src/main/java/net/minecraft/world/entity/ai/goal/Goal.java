// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean m_8036_();                          // canUse
    public boolean m_8045_() { return this.m_8036_(); }        // canContinueToUse
    public boolean m_6767_() { return true; }                  // isInterruptable
    public void m_8056_() {}                                    // start
    public void m_8041_() {}                                    // stop
    public boolean m_183429_() { return false; }               // requiresUpdateEveryTick
    public void m_8037_() {}                                    // tick
    public void m_7021_(EnumSet<Flag> set) { this.flags.clear(); this.flags.addAll(set); }
    public EnumSet<Flag> m_7684_() { return this.flags; }
    protected int m_183277_(int ticks) { return this.m_183429_() ? ticks : m_186073_(ticks); }
    protected static int m_186073_(int ticks) { return (ticks + 1) / 2; }

    public enum Flag {
        JUMP, LOOK, MOVE, TARGET;
    }
}
