package org.jalrenor.metadata.extractor.model;

/**
 * One dependency entry (provides, requires, conflicts, obsoletes); a null field is left out.
 */
public class Entry {
    public String name;
    public String flags;
    /**
     * Held as a string here, while RpmMetadata keeps its epoch as an int.
     */
    public String epoch;
    public String version;
    public String release;
    public String pre;
}
