package org.jalrenor.metadata.api;

/**
 * Turns one artifact into its package metadata; handed in by the caller.
 */
public interface PackageMetadataExtractor<M, A> {
    /**
     * May throw; in the writer tests such an artifact is skipped.
     */
    M extract(A artifact) throws Exception;
}
