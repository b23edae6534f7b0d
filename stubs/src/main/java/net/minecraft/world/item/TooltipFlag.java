// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag.Default f_256752_ = new Default(false, false); // NORMAL
    TooltipFlag.Default f_256730_ = new Default(true, false);  // ADVANCED
    boolean m_7050_(); // advanced
    boolean m_257552_(); // creative

    public class Default implements TooltipFlag {
        public static final Default f_256752_ = TooltipFlag.f_256752_, f_256730_ = TooltipFlag.f_256730_;
        private final boolean advanced, creative;
        public Default(boolean advanced, boolean creative) { this.advanced = advanced; this.creative = creative; }
        @Override public boolean m_7050_() { return advanced; }
        @Override public boolean m_257552_() { return creative; }
        public Default m_257777_() { return new Default(advanced, true); }
    }
}
