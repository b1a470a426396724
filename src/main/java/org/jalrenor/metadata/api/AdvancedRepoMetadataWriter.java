package org.jalrenor.metadata.api;

import java.util.Iterator;

/**
 * Writes a repository's metadata from artifacts, extracting each one's metadata on the way.
 */
public interface AdvancedRepoMetadataWriter<M, A> {
    /**
     * artifactsSize is passed separately because an iterator cannot report its length.
     */
    void write(Iterator<A> artifacts, int artifactsSize, MetadataSink sink, RepoMetadataWriterContext context,
               PackageMetadataExtractor<M, A> extractor);
}
