// Stand-in for Minecraft's math library: only the members this mod calls.
package com.mojang.math;

public class Axis {
}
