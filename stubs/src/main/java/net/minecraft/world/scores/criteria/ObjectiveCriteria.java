// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.scores.criteria;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ObjectiveCriteria {
    private static final Map<String, ObjectiveCriteria> CRITERIA_CACHE = new HashMap<>();
    public static final ObjectiveCriteria f_83588_ = new ObjectiveCriteria("dummy"); // DUMMY
    private final String name;
    private final boolean readOnly;
    private final RenderType renderType;

    public ObjectiveCriteria(String name) { this(name, false, RenderType.INTEGER); }
    protected ObjectiveCriteria(String name, boolean readOnly, RenderType renderType) {
        this.name = name; this.readOnly = readOnly; this.renderType = renderType; CRITERIA_CACHE.put(name, this);
    }
    /**
     * This only looks in the cache, whereas Minecraft also builds statistic criteria from names
     * that contain a colon.
     */
    public static Optional<ObjectiveCriteria> m_83614_(String name) { return Optional.ofNullable(CRITERIA_CACHE.get(name)); }
    public String m_83620_() { return name; }
    public boolean m_83621_() { return readOnly; }
    public RenderType m_83622_() { return renderType; }

    public enum RenderType {
        INTEGER("integer"), HEARTS("hearts");
        private final String id;
        RenderType(String id) { this.id = id; }
        public String m_83634_() { return id; }
    }
}
