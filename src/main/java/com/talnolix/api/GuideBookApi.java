package com.talnolix.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/// Extension point for registering a guide book's metadata (its title, cover colour, and
/// icon) with Shadow Slave's visual guide. Registration and reads are synchronized, so
/// they may come from different threads.
public final class GuideBookApi {

    /// One registered guide book.
    public record Source(String namespace, String book, String title, int coverColor, String icon) {
    }

    /// The explicitly registered sources, at most one per namespace.
    ///
    /// INVARIANT: mutated only through synchronized [#addSource] and read only under the
    /// class lock; other readers take a copy via [#sources].
    private static final List<Source> SOURCES = new ArrayList<>();

    /**
     * Static-only holder; not meant to be instantiated.
     */
    private GuideBookApi() {
    }

    /// Register a guide book. Re-registering the same `namespace` replaces the previous entry.
    ///
    /// @param namespace namespace owning the book
    /// @param book book identifier
    /// @param title book title
    /// @param coverColor cover colour
    /// @param icon item id used as the book's icon
    public static synchronized void addSource(final String namespace, final String book, final String title,
            final int coverColor, final String icon) {
        // Removing before adding keeps at most one entry per namespace; a re-registered book moves
        // to the end of the list.
        SOURCES.removeIf(s -> s.namespace().equals(namespace));
        SOURCES.add(new Source(namespace, book, title, coverColor, icon));
    }

    /// Copy-on-read snapshot of the registered sources, safe to iterate without the lock.
    public static synchronized List<Source> sources() {
        // The copy is taken under the lock, so callers iterate it without risk of concurrent
        // modification; the wrapper rejects writes.
        return Collections.unmodifiableList(new ArrayList<>(SOURCES));
    }
}
