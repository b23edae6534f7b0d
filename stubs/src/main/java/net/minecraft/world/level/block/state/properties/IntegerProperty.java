// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.*;

public class IntegerProperty extends Property<Integer> {
    private final List<Integer> values = new ArrayList<>();
    protected IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        if (min < 0 || max <= min) throw new IllegalArgumentException("Bad range for " + name + ": " + min + ".." + max);
        for (int i = min; i <= max; i++) values.add(i);
    }
    public static IntegerProperty m_61631_(String name, int min, int max) { return new IntegerProperty(name, min, max); } // create
    @Override public Collection<Integer> m_6908_() { return Collections.unmodifiableList(values); }
    @Override public String m_6940_(Integer v) { return v.toString(); }
}
