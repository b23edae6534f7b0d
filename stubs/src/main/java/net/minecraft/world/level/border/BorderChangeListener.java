// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.border;

// Told of a border's changes. The server has every other level's border follow the overworld's through a delegate.
public interface BorderChangeListener {
    void m_6312_(WorldBorder border, double size); // onBorderSizeSet
    void m_7721_(WorldBorder border, double x, double z); // onBorderCenterSet

    // Passes each change on to another border.
    class DelegateBorderChangeListener implements BorderChangeListener {
        private final WorldBorder worldBorder;

        public DelegateBorderChangeListener(WorldBorder worldBorder) { this.worldBorder = worldBorder; }
        /**
         * Only size and centre pass on, unlike Minecraft's.
         */
        @Override public void m_6312_(WorldBorder border, double size) { worldBorder.m_61917_(size); }
        @Override public void m_7721_(WorldBorder border, double x, double z) { worldBorder.m_61949_(x, z); }
    }
}
