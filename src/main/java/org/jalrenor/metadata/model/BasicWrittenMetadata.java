/*
 * A plain record of one written metadata item: an id, a path and a timestamp, set through the
 * constructor or the public fields and read back through getters.
 */
package org.jalrenor.metadata.model;

import org.jalrenor.metadata.api.WrittenMetadata;

public class BasicWrittenMetadata implements WrittenMetadata {
    public String id;
    public String path;
    public long timestamp;

    public BasicWrittenMetadata() {
    }

    /**
     * The timestamp is stored exactly as given; no unit or range is checked here.
     */
    public BasicWrittenMetadata(String id, String path, long timestamp) {
        this.id = id;
        this.path = path;
        this.timestamp = timestamp;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
