package org.jalrenor.metadata.extractor.model;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * The metadata of one RPM package, as the YUM serializers read it. Times are in seconds, sizes in
 * bytes; the lists start empty.
 */
public class RpmMetadata {
    public String sha1Digest;
    public String name;
    public String architecture;
    /**
     * Defaults to 0 when not set, whereas the string fields default to null.
     */
    public int epoch;
    public String version;
    public String release;
    public String summary;
    public String description;
    public String packager;
    public String url;
    /**
     * Seconds like the other times here; a millisecond value must be divided by 1000.
     */
    public long lastModified;
    public long buildTime;
    public long size;
    public long installedSize;
    public long archiveSize;
    public String artifactRelativePath;
    public String license;
    public String vendor;
    public String group;
    public String buildHost;
    public String sourceRpm;
    public long headerStart;
    public long headerEnd;
    /**
     * These start empty and never null, so an extractor can add entries directly.
     */
    public List<Entry> provide = Lists.newArrayList();
    public List<Entry> require = Lists.newArrayList();
    public List<Entry> conflict = Lists.newArrayList();
    public List<Entry> obsolete = Lists.newArrayList();
    public List<File> files = Lists.newArrayList();
    public List<ChangeLog> changeLogs = Lists.newArrayList();
}
