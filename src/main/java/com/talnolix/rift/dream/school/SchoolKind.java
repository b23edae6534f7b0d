package com.talnolix.rift.dream.school;

/**
 * The school's inhabitants. Students and prefects wander; professor, librarian, caretaker and
 * groundskeeper stand at their posts. Each kind has its own stock ({@link SchoolStock}, where listed)
 * and spoken lines ({@code ssriftbound.school.<kind>.<n>}, five a kind). {@link SchoolKeeper} places
 * and maintains them.
 */
public enum SchoolKind {
    /**
     * Wanderers have no stock entry, so clicks on them always give a spoken line.
     */
    STUDENT("student", true),
    PREFECT("prefect", true),
    PROFESSOR("professor", false),
    LIBRARIAN("librarian", false),
    CARETAKER("caretaker", false),
    /**
     * The key also forms the translation keys and the entity name; renaming one changes all three.
     */
    GROUNDSKEEPER("groundskeeper", false);

    /** The per-kind stock and dialogue key; also the suffix of the entity name. */
    public final String key;
    /** Whether this kind strolls about, moves, can be pushed and may despawn. */
    public final boolean wanders;

    SchoolKind(String key, boolean wanders) {
        this.key = key;
        this.wanders = wanders;
    }

    /** Entity registry name. */
    public String entityName() { return "school_" + key; }
}
