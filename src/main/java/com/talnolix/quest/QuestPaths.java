package com.talnolix.quest;

import com.talnolix.hope.OldGods;
import com.talnolix.untethered.Untethered;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Every quest's path gate: which kind of player may walk it. A quest with no
 * path is open to everyone.
 */
public final class QuestPaths {

    /**
     * Keyed by quest id; a quest absent from the map has no gate, so storing an empty path is
     * never needed.
     */
    private static final Map<ResourceLocation, String> PATHS = new ConcurrentHashMap<>();

    private QuestPaths() {}

    static void set(ResourceLocation quest, String path) {
        // Null or empty clears the gate rather than storing it, which keeps of() returning "" as
        // the single "open" value.
        if (path == null || path.isEmpty()) PATHS.remove(quest);
        else PATHS.put(quest, path);
    }

    public static String of(ResourceLocation quest) {
        return PATHS.getOrDefault(quest, "");
    }

    /** Can {@code sp} walk {@code quest}'s road? */
    public static boolean walks(ServerPlayer sp, ResourceLocation quest) {
        String path = of(quest);
        if (path.isEmpty()) return true;
        OldGods.Patron patron = Untethered.patron(sp);
        // An unrecognised path string lets everyone through instead of locking the quest.
        return switch (path) {
            case "untethered" -> patron != null;
            case "spell" -> patron == null;
            case "god" -> patron != null && patron.god;
            case "daemon" -> patron != null && !patron.god;
            default -> true;
        };
    }
}
