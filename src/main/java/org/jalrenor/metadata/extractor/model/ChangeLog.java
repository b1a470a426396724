package org.jalrenor.metadata.extractor.model;

/**
 * One changelog entry of a package; the date is in seconds.
 */
public class ChangeLog {
    public String author;
    /**
     * Seconds, not milliseconds; divide a Java millisecond time by 1000.
     */
    public long date;
    public String text;
}
