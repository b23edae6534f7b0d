// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<? extends Mob>, SpawnEggItem> BY_ID = new IdentityHashMap<>();
    private final int backgroundColor, highlightColor;
    @Nullable private final EntityType<?> defaultType;

    public SpawnEggItem(@Nullable EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Properties p) {
        super(p);
        this.defaultType = type; this.backgroundColor = backgroundColor; this.highlightColor = highlightColor;
        if (type != null) BY_ID.put(type, this);
    }
    @Nullable public static SpawnEggItem m_43213_(@Nullable EntityType<?> type) { return BY_ID.get(type); }
    public int m_43211_(int layer) { return layer == 0 ? backgroundColor : highlightColor; }
    public EntityType<?> m_43228_(@Nullable net.minecraft.nbt.CompoundTag tag) { return defaultType; }
}
