// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.level;

import java.util.Comparator;
import net.minecraft.world.level.ChunkPos;

// A kind of chunk ticket: its name, how tickets of it compare, and how long one lasts (0: until removed).
public class TicketType<T> {
    public static final TicketType<ChunkPos> f_9445_ = m_9462_("forced", Comparator.comparingLong(ChunkPos::m_45588_)); // FORCED

    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) { this.name = name; this.comparator = comparator; this.timeout = timeout; }
    public static <T> TicketType<T> m_9462_(String name, Comparator<T> comparator) { return new TicketType<>(name, comparator, 0L); } // create
    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int timeout) { return new TicketType<>(name, comparator, timeout); } // create
    @Override public String toString() { return name; }
}
