// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.*;

public class BooleanProperty extends Property<Boolean> {
    private static final List<Boolean> VALUES = List.of(true, false);
    protected BooleanProperty(String name) { super(name, Boolean.class); }
    public static BooleanProperty m_61465_(String name) { return new BooleanProperty(name); } // create
    @Override public Collection<Boolean> m_6908_() { return VALUES; }
    @Override public String m_6940_(Boolean v) { return v.toString(); }
}
