/*
 * Holds the shared state for one run of writing repository metadata: a log of written items keyed
 * by id, the directory for temporary files, and optional signing keys and a password. Writers
 * record each finished item through addWrittenDataLog, and later steps read them back, either all
 * together or by id. The constructors differ only in what they take from the caller. The multimap
 * and the temporary directory are fixed at construction; the signing values can be set at any
 * time.
 */
package org.jalrenor.metadata.model;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.jalrenor.metadata.api.RepoMetadataWriterContext;
import org.jalrenor.metadata.api.WrittenMetadata;

public class RpmRepoMetadataWriterContext implements RepoMetadataWriterContext {

    private final Multimap<String, WrittenMetadata> writtenMetadata;

    private final Path tempFileStoragePath;

    private String privateKey;
    private String publicKey;
    private String password;

    public RpmRepoMetadataWriterContext() {
        // The default multimap is a HashMultimap, so adding the same id and item object twice
        // keeps only one copy.
        this(HashMultimap.<String, WrittenMetadata>create(), Paths.get(FileUtils.getTempDirectoryPath()));
    }

    public RpmRepoMetadataWriterContext(Multimap<String, WrittenMetadata> writtenMetadata) {
        this(writtenMetadata, Paths.get(FileUtils.getTempDirectoryPath()));
    }

    /**
     * The keys are stored only when both are non-null; if either is null, both stay null. The
     * password is never set here and must come from setSigningPassword.
     */
    public RpmRepoMetadataWriterContext(Path tempFileStoragePath,
                                        String publicKey, String privateKey) {
        this(HashMultimap.<String, WrittenMetadata>create(), tempFileStoragePath);
        if (publicKey != null && privateKey != null) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }

    public RpmRepoMetadataWriterContext(Multimap<String, WrittenMetadata> writtenMetadata,
                                        Path tempFileStoragePath) {
        this.writtenMetadata = writtenMetadata;
        this.tempFileStoragePath = tempFileStoragePath;
    }

    @Override
    public Path getTempFileStoragePath() {
        return tempFileStoragePath;
    }

    @Override
    public Collection<WrittenMetadata> getWrittenDataLog() {
        // The result holds every item for every id; with the default HashMultimap, its order does
        // not follow insertion order.
        return writtenMetadata.values();
    }

    public Collection<WrittenMetadata> getWrittenMetadata(String id) {
        // An id that was never added gives an empty collection rather than null, as Guava
        // multimaps do.
        return writtenMetadata.get(id);
    }

    @Override
    public void addWrittenDataLog(WrittenMetadata metadata) {
        // The item's own getId is the key, so getWrittenMetadata finds it only under that id.
        writtenMetadata.put(metadata.getId(), metadata);
    }

    @Override
    public String getSigningPassword() {
        return password;
    }

    @Override
    public String getSigningPrivateKey() {
        return privateKey;
    }

    @Override
    public String getSigningPublicKey() {
        return publicKey;
    }

    public ExecutorService getExecutorService() {
        // Each call creates a new single-thread executor, so callers get separate executors and
        // must shut down the one they receive.
        return Executors.newSingleThreadExecutor();
    }

    public void setSigningPrivateKey(String privateKey ) {
        this.privateKey = privateKey;
    }

    public void setSigningPassword(String password) {
        this.password = password;
    }

    public void setSigningPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
