// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.world.item.Item;

/** Curio renderers by item. */
public class CuriosRendererRegistry {
    private static final Map<Item, Supplier<ICurioRenderer>> RENDERERS = new HashMap<>();

    public static void register(Item item, Supplier<ICurioRenderer> renderer) { RENDERERS.put(item, renderer); }
    public static Optional<ICurioRenderer> getRenderer(Item item) { return Optional.ofNullable(RENDERERS.get(item)).map(Supplier::get); }
}
