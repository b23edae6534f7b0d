// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.model.data;

public class EntityModelData {
}
