package com.mitarex.db.client.rio.annotations;

/**
 * The base class of the classes annotated with {@link Record}. {@link AnnotatedSession} builds
 * them through their public no-argument constructor and sets the row id of the record read.
 */
public class PersistentRecord {

    /**
     * Row id of the record this object was read from.
     */
    private long id;

    /**
     * Get the row id.
     *
     * @return The row id of the record this object was read from.
     */
    public long getId() {
        return id;
    }

    /**
     * Set the row id.
     *
     * @param id The record's row id.
     */
    public void setId(final long id) {
        this.id = id;
    }
}
