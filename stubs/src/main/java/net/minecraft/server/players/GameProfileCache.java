// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Profiles seen by this server, by id and by lower-case name. */
public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();

    public synchronized void m_11010_(GameProfile profile) {                               // add
        byId.put(profile.getId(), profile);
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }
    public synchronized Optional<GameProfile> m_11002_(UUID id) { return Optional.ofNullable(byId.get(id)); }      // get
    /**
     * An unknown name is never fetched here; the game may look it up.
     */
    public synchronized Optional<GameProfile> m_10996_(String name) {                      // get
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }
}
