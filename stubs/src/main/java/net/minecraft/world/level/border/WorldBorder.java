// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

// A square border: its centre and side length (resizes happen at once, so none is ever in progress).
public class WorldBorder {
    public static final double f_156701_ = 5.9999968E7; // MAX_SIZE
    private double centerX, centerZ, size = f_156701_;
    private final java.util.List<BorderChangeListener> listeners = new java.util.ArrayList<>();

    public void m_61929_(BorderChangeListener listener) { listeners.add(listener); } // addListener

    public double m_6347_() { return centerX; } // getCenterX
    public double m_6345_() { return centerZ; } // getCenterZ
    public double m_61959_() { return size; } // getSize
    /**
     * Always 0 here; Minecraft's border counts down while a resize lerps.
     */
    public long m_61960_() { return 0L; } // getLerpRemainingTime
    public void m_61949_(double x, double z) { centerX = x; centerZ = z; for (BorderChangeListener l : listeners) l.m_7721_(this, x, z); } // setCenter
    public void m_61917_(double size) { this.size = size; for (BorderChangeListener l : listeners) l.m_6312_(this, size); } // setSize
    public double m_61955_() { return Math.max(centerX - size / 2, -2.9999984E7); } // getMinX
    public double m_61956_() { return Math.max(centerZ - size / 2, -2.9999984E7); } // getMinZ
    public double m_61957_() { return Math.min(centerX + size / 2, 2.9999984E7); } // getMaxX
    public double m_61958_() { return Math.min(centerZ + size / 2, 2.9999984E7); } // getMaxZ
    public boolean m_61937_(BlockPos pos) { // isWithinBounds
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_() && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }
    public boolean m_61935_(AABB box) { return box.f_82291_ > m_61955_() && box.f_82288_ < m_61957_() && box.f_82293_ > m_61956_() && box.f_82290_ < m_61958_(); } // isWithinBounds
    public BlockPos m_187569_(double x, double y, double z) { // clampToBounds
        return BlockPos.m_274561_(Math.max(m_61955_(), Math.min(m_61957_() - 1, x)), y, Math.max(m_61956_(), Math.min(m_61958_() - 1, z)));
    }
}
