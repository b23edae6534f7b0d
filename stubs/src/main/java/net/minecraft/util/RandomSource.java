// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.util;

import java.util.Random;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

// A real seeded random; create() gives the classic LegacyRandomSource.
public interface RandomSource {
    static RandomSource m_216327_() { return new LegacyRandomSource(new Random().nextLong()); } // create
    static RandomSource m_216335_(long seed) { return new LegacyRandomSource(seed); } // create

    int m_188502_(); // nextInt
    int m_188503_(int bound); // nextInt
    default int nextInt(int bound) { return m_188503_(bound); }
    long m_188505_(); // nextLong
    boolean m_188499_(); // nextBoolean
    float m_188501_(); // nextFloat
    default float nextFloat() { return m_188501_(); }
    double m_188500_(); // nextDouble
    double m_188583_(); // nextGaussian
}
