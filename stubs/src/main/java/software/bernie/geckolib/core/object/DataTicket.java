// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.core.object;

/** A key for extra per-frame data of a given type. */
public class DataTicket<D> {
    private final String id;
    private final Class<? extends D> objectType;

    public DataTicket(String id, Class<? extends D> objectType) { this.id = id; this.objectType = objectType; }
    @Override public String toString() { return "DataTicket{" + id + ": " + objectType.getSimpleName() + "}"; }
}
