// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage;

// A named place inside the world's save folder.
public class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource("."); // ROOT
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks"); // the host's: where the world's data packs are
    private final String id;
    public LevelResource(String id) { this.id = id; }
    public String m_78187_() { return id; } // getId
    @Override public String toString() { return "/" + id; }
}
