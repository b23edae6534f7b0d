// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, Collection<Direction> values) { super(name, Direction.class, values); }
    public static DirectionProperty m_156018_(String name, Predicate<Direction> filter) { // create
        return new DirectionProperty(name, Arrays.stream(Direction.values()).filter(filter).toList());
    }
    public static DirectionProperty m_61549_(String name, Direction... values) { return new DirectionProperty(name, List.of(values)); }
}
