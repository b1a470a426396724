package org.jalrenor.metadata.api;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stores each written metadata file under its repository-relative path; handed in by the caller.
 */
public interface MetadataSink {
    /**
     * path is repository-relative, such as repodata/repomd.xml in the tests.
     */
    void write(String path, InputStream content) throws IOException;
}
