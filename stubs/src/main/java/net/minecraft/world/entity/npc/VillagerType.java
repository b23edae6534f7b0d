// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.npc;

/** The biome look of a villager, known by its name. */
public final class VillagerType {
    /**
     * Not registered here, unlike Minecraft's villager types.
     */
    public static final VillagerType f_35819_ = new VillagerType("desert");
    public static final VillagerType f_35820_ = new VillagerType("jungle");
    public static final VillagerType f_35821_ = new VillagerType("plains");
    public static final VillagerType f_35822_ = new VillagerType("savanna");
    public static final VillagerType f_35823_ = new VillagerType("snow");
    public static final VillagerType f_35824_ = new VillagerType("swamp");
    public static final VillagerType f_35825_ = new VillagerType("taiga");

    private final String name;

    public VillagerType(String name) { this.name = name; }

    @Override public String toString() { return this.name; }
}
