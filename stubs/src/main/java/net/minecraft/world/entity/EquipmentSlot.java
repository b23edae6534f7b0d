// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0, 0, "mainhand"),
    OFFHAND(Type.HAND, 1, 5, "offhand"),
    FEET(Type.ARMOR, 0, 1, "feet"),
    LEGS(Type.ARMOR, 1, 2, "legs"),
    CHEST(Type.ARMOR, 2, 3, "chest"),
    HEAD(Type.ARMOR, 3, 4, "head");

    private final Type type;
    private final int index, filterFlag;
    private final String name;

    EquipmentSlot(Type type, int index, int filterFlag, String name) {
        this.type = type;
        this.index = index;
        this.filterFlag = filterFlag;
        this.name = name;
    }

    public Type m_20743_() { return type; }                                      // getType
    public int m_20749_() { return index; }                                      // getIndex
    public String m_20751_() { return name; }                                    // getName

    public static EquipmentSlot m_20747_(String name) {                          // byName
        for (EquipmentSlot slot : values()) if (slot.name.equals(name)) return slot;
        throw new IllegalArgumentException("Invalid slot '" + name + "'");
    }
    public static EquipmentSlot byName(String name) { return m_20747_(name); }

    public enum Type {
        HAND, ARMOR;
    }
}
