package org.jalrenor.metadata.api;

import java.nio.file.Path;
import java.util.Collection;

/**
 * What one run of a writer needs and keeps: its temp directory, the log of written files and the
 * signing keys.
 */
public interface RepoMetadataWriterContext {
    Path getTempFileStoragePath();

    Collection<WrittenMetadata> getWrittenDataLog();

    void addWrittenDataLog(WrittenMetadata metadata);

    /**
     * Any of these may be null; with no password or no private key, nothing is signed.
     */
    String getSigningPassword();

    String getSigningPrivateKey();

    String getSigningPublicKey();
}
