// Stand-in for Mojang's math: only the members this mod calls.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A rotation axis. */
public class Axis {
    public static final Axis f_252529_ = new Axis(1, 0, 0); // XP
    public static final Axis f_252436_ = new Axis(0, 1, 0); // YP
    public static final Axis f_252403_ = new Axis(0, 0, 1); // ZP

    private final Vector3f axis;
    private Axis(float x, float y, float z) { axis = new Vector3f(x, y, z); }

    public Quaternionf m_252961_(float radians) { return new Quaternionf().rotationAxis(radians, axis); } // rotation
    public Quaternionf m_252977_(float degrees) { return m_252961_(degrees * ((float) Math.PI / 180F)); } // rotationDegrees
}
