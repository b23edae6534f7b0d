// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** A villager's job, known by its name; the vanilla ones are registered under minecraft:<name>. */
public class VillagerProfession {
    public static final VillagerProfession f_35585_ = register("none");
    public static final VillagerProfession f_35586_ = register("armorer");
    public static final VillagerProfession f_35587_ = register("butcher");
    public static final VillagerProfession f_35588_ = register("cartographer");
    public static final VillagerProfession f_35589_ = register("cleric");
    public static final VillagerProfession f_35590_ = register("farmer");
    public static final VillagerProfession f_35591_ = register("fisherman");
    public static final VillagerProfession f_35592_ = register("fletcher");
    public static final VillagerProfession f_35593_ = register("leatherworker");
    public static final VillagerProfession f_35594_ = register("librarian");
    public static final VillagerProfession f_35595_ = register("mason");
    public static final VillagerProfession f_35596_ = register("nitwit");
    public static final VillagerProfession f_35597_ = register("shepherd");
    public static final VillagerProfession f_35598_ = register("toolsmith");
    public static final VillagerProfession f_35599_ = register("weaponsmith");

    private final String name;

    /**
     * Minecraft's profession also carries job-site, requested-item and work-sound data; this stub
     * keeps only the name.
     */
    public VillagerProfession(String name) { this.name = name; }

    private static VillagerProfession register(String name) { return Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, name, new VillagerProfession(name)); }

    @Override public String toString() { return this.name; }
}
