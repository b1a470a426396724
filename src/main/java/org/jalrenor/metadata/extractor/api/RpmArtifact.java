package org.jalrenor.metadata.extractor.api;

/**
 * An RPM file of the repository; handed in by the caller.
 */
public interface RpmArtifact {
    /**
     * Relative to the repository root and ending in .rpm in the shown callers.
     */
    String getRelativePath();
}
