// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

/** An entity's synced values by accessor id; setting a changed value tells the entity. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ENTITY_ID_POOL = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, Object> values = new LinkedHashMap<>();
    private boolean isDirty;

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** Ids continue from the nearest superclass that defined any. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) { // defineId
        int id = ENTITY_ID_POOL.getOrDefault(clazz, -1);
        if (id < 0) for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
            Integer parent = ENTITY_ID_POOL.get(c);
            if (parent != null) { id = parent; break; }
        }
        id++;
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ENTITY_ID_POOL.put(clazz, id);
        return serializer.m_135021_(id);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {                       // define
        int id = key.m_135015_();
        if (values.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        values.put(id, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {                                   // get
        int id = key.m_135015_();
        if (!values.containsKey(id)) throw new IllegalArgumentException("No data item for id " + id + " in " + entity);
        return (T) values.get(id);
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) { m_276349_(key, value, false); } // set
    public <T> void m_276349_(EntityDataAccessor<T> key, T value, boolean force) {        // set
        if (force || !Objects.equals(value, m_135370_(key))) {
            values.put(key.m_135015_(), value);
            entity.m_7350_(key);
            isDirty = true;
        }
    }

    /**
     * Once set, this stays true, because this stub has nothing that clears it; in Minecraft,
     * packDirty resets it.
     */
    public boolean m_135352_() { return isDirty; }                                        // isDirty
    public boolean m_135388_() { return values.isEmpty(); }                               // isEmpty
}
