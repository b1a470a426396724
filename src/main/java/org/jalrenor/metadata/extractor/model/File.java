package org.jalrenor.metadata.extractor.model;

/**
 * One file of a package: its path and, when not a plain file, its type ("dir" or "ghost").
 */
public class File {
    public String path;
    /**
     * Leave null for a plain file; the tests see type="ghost" written as an attribute.
     */
    public String type;
}
