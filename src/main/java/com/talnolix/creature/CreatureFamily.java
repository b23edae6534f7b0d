package com.talnolix.creature;

import com.talnolix.registry.ModItems;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/** Which parts a creature of this family drops. {@code NONE} drops nothing. */
public enum CreatureFamily {
    NONE,
    /**
     * Parts are suppliers, so the items are resolved only when parts() is called, after
     * registration.
     */
    BEAST(ModItems.NIGHTMARE_HIDE, ModItems.NIGHTMARE_FANG),
    CARAPACE(ModItems.NIGHTMARE_CHITIN),
    UNDEAD(ModItems.NIGHTMARE_BONE);

    private final List<Supplier<Item>> parts;

    @SafeVarargs
    CreatureFamily(Supplier<Item>... parts) {
        this.parts = List.of(parts);
    }

    /** The part items this family drops, rolled independently per item. */
    public List<Item> parts() {
        // The list is resolved again on each call; NONE returns an empty list.
        return parts.stream().map(Supplier::get).toList();
    }

    public static CreatureFamily byId(String id) {
        for (CreatureFamily f : values()) {
            // Matching is exact lower case, so "Beast" or a null id throws an exception.
            if (f.name().toLowerCase(Locale.ROOT).equals(id)) {
                return f;
            }
        }
        // Unknown ids are an error rather than a silent NONE.
        throw new IllegalArgumentException("Unknown family " + id);
    }
}
