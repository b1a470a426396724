package org.jalrenor.metadata.api;

/**
 * One metadata file written during a run, logged in the context under its id.
 */
public interface WrittenMetadata {
    /**
     * The index type, such as primary, filelists or other, which is used to look up log entries.
     */
    String getId();
}
