// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.npc;

/** A villager's type, profession and level; the setters give a new value. */
public class VillagerData {
    private final VillagerType type;
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerType type, VillagerProfession profession, int level) {
        this.type = type; this.profession = profession; this.level = Math.max(1, level);
    }

    public VillagerData m_35565_(VillagerProfession p) { return new VillagerData(this.type, p, this.level); } // setProfession
}
