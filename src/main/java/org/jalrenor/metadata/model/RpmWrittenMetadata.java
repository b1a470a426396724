/*
 * Extends the basic written record with the archived and open digests and sizes and a duration,
 * which YumRepomdSerializer reads from the public fields.
 */
package org.jalrenor.metadata.model;

public class RpmWrittenMetadata extends BasicWrittenMetadata {
    public String archivedDigest;
    public String archivedSize;
    public String openSize;
    public String openDigest;
    public long duration;

    public RpmWrittenMetadata() {
    }

    public RpmWrittenMetadata(String id, String path, long timestamp) {
        super(id, path, timestamp);
    }

    /**
     * The path becomes an empty string, never null, so repomd writes an empty href for it.
     */
    public RpmWrittenMetadata(String id, long timestamp) {
        super(id, "", timestamp);
    }
}
