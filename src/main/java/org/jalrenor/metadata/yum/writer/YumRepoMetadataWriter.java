/*
 * Produces the YUM metadata set for a run of RPM artifacts and hands every file to the sink. The
 * extractor-based write creates the temp directory, and serializeYumMetadata turns each artifact
 * into entries of the primary, filelists and other XML temp files. writeRpmIndices then compresses
 * and uploads each of those files, and the results are added to the context's written-data log.
 * writeRepoMetadataXml builds repomd.xml from that log, so the indices must be logged first, and
 * signs it when a key and password are set.
 */
package org.jalrenor.metadata.yum.writer;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.iostreams.streams.in.StringInputStream;
import org.jalrenor.metadata.api.AdvancedRepoMetadataWriter;
import org.jalrenor.metadata.api.MetadataSink;
import org.jalrenor.metadata.api.PackageMetadataExtractor;
import org.jalrenor.metadata.api.RepoMetadataWriterContext;
import org.jalrenor.metadata.api.WrittenMetadata;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.jalrenor.metadata.model.RpmWrittenMetadata;
import org.jalrenor.metadata.yum.serializer.MultiYumEntrySerializer;
import org.jalrenor.metadata.yum.serializer.YumRepomdSerializer;
import org.jalrenor.metadata.yum.utils.MetricsFormat;
import org.jalrenor.repomd.util.GpgSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YumRepoMetadataWriter implements AdvancedRepoMetadataWriter<RpmMetadata, RpmArtifact> {
    private static final Logger log = LoggerFactory.getLogger(YumRepoMetadataWriter.class);
    private static final String PRIMARY_INDEX_NAME = "primary";
    private static final String FILELISTS_INDEX_NAME = "filelists";
    private static final String OTHER_INDEX_NAME = "other";

    /**
     * Only the variant taking an extractor does any work; this one always throws.
     */
    public void write(Iterator<RpmMetadata> metadata, int metadataSize, MetadataSink sink, RepoMetadataWriterContext context) {
        throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }

    @Override
    public void write(Iterator<RpmArtifact> artifacts, int artifactsSize, MetadataSink sink, RepoMetadataWriterContext context,
                      PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor) {
        log.trace("Writing YUM repository metadata files");

        try {
            long start = System.nanoTime();
            Path tempDir = context.getTempFileStoragePath();
            // Creates the temp directory and any missing parents, leaving an existing one as is.
            FileUtils.forceMkdir(tempDir.toFile());
            MultiYumEntrySerializer xmlSerializer = this.serializeYumMetadata(tempDir, artifacts, artifactsSize, extractor);
            // artifactsSize is the expected package count; YumIndexFileCreator compares it with
            // the serializer's real count to decide whether the XML header needs rewriting.
            Collection<RpmWrittenMetadata> writtenMetadata = this.writeRpmIndices(sink, tempDir, xmlSerializer, artifactsSize);
            for (RpmWrittenMetadata rpmWrittenMetadata : writtenMetadata) {
                context.addWrittenDataLog(rpmWrittenMetadata);
            }

            // Runs after the loop above because repomd.xml is built from the written-data log, not
            // from the returned collection.
            writeRepoMetadataXml(context, sink);
            long duration = System.nanoTime() - start;
            this.printMetrics(context, TimeUnit.NANOSECONDS.toMillis(duration), artifactsSize);
        } catch (Exception e) {
            // Any failure, checked or not, leaves as a RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    private void printMetrics(RepoMetadataWriterContext context, long duration, int artifactsSize) {
        // The message is built only at info level; each index adds its duration and, where
        // present, archived and open sizes, e.g. 1536 bytes shows as 1.5 KB.
        if (log.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder("Processed ").append(artifactsSize).append(" artifacts in ").append(duration).append(" ms ");
            Collection<WrittenMetadata> metadata = context.getWrittenDataLog();

            for (WrittenMetadata m : metadata) {
                RpmWrittenMetadata rpmWrittenMetadata = (RpmWrittenMetadata) m;
                sb.append("[").append(rpmWrittenMetadata.id).append(" ").append(rpmWrittenMetadata.duration).append(" ms ");
                // Sizes are stored as strings, so each is parsed only after isNumber accepts it,
                // and a missing size just omits that part.
                if (NumberUtils.isNumber(rpmWrittenMetadata.archivedSize)) {
                    sb.append("archive: ").append(MetricsFormat.getStorageString(Long.parseLong(rpmWrittenMetadata.archivedSize))).append(" ");
                }

                if (NumberUtils.isNumber(rpmWrittenMetadata.openSize)) {
                    sb.append("open: ").append(MetricsFormat.getStorageString(Long.parseLong(rpmWrittenMetadata.openSize)));
                }

                sb.append("] ");
            }

            log.info(sb.toString());
        }

    }

    /**
     * Each artifact is handled on its own: an extraction or write failure is logged and that
     * artifact skipped, and a null result is skipped silently, so the package count can end below
     * expectedSize.
     */
    private MultiYumEntrySerializer serializeYumMetadata(Path tempDir, Iterator<RpmArtifact> artifacts, int expectedSize, PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor) throws IOException {
        MultiYumEntrySerializer multiSerializer = new MultiYumEntrySerializer(tempDir, expectedSize);

        try {
            while (artifacts.hasNext()) {
                RpmArtifact rpmArtifact = artifacts.next();

                try {
                    RpmMetadata rpmMetadata = extractor.extract(rpmArtifact);
                    if (rpmMetadata != null) {
                        multiSerializer.write(rpmMetadata);
                    }
                } catch (Exception e) {
                    log.error("Failed to serialize RPM metadata of '{}'", rpmArtifact.getRelativePath(), e);
                }
            }
        } finally {
            // The serializer is closed before its files are read, so the XML is complete on disk; a
            // failed close fails the run instead of publishing truncated files.
            multiSerializer.close();
        }

        // The summary is printed after close, once every entry has been written.
        multiSerializer.printSummary();
        return multiSerializer;
    }

    /**
     * Writes filelists, other and primary in that order, stopping at the first failure;
     * closeAndDelete runs on the serializer whether or not all three succeeded.
     */
    private Collection<RpmWrittenMetadata> writeRpmIndices(MetadataSink sink, Path tempDir, MultiYumEntrySerializer serializer, int artifactsSize) throws IOException {
        Set<RpmWrittenMetadata> writtenMetadataEntries = Sets.newHashSet();

        try {
            writtenMetadataEntries.add(this.writeIndex(sink, tempDir, serializer.getFileListsXmlPath(), FILELISTS_INDEX_NAME, artifactsSize, serializer.getPackageCount()));
            writtenMetadataEntries.add(this.writeIndex(sink, tempDir, serializer.getOtherXmlPath(), OTHER_INDEX_NAME, artifactsSize, serializer.getPackageCount()));
            writtenMetadataEntries.add(this.writeIndex(sink, tempDir, serializer.getPrimaryXmlPath(), PRIMARY_INDEX_NAME, artifactsSize, serializer.getPackageCount()));
        } finally {
            serializer.closeAndDelete();
        }

        return writtenMetadataEntries;
    }

    /**
     * Each index gets its own creator: its compressed temp file is streamed to the sink under the
     * path held in the returned metadata, deleted once the upload ends or fails, and the creator
     * closed on leaving the outer block.
     */
    private RpmWrittenMetadata writeIndex(MetadataSink sink, Path tempDir, Path xmlFile, String indexName, long artifactsSize, long actualSize) throws IOException {
        RpmWrittenMetadata writtenMetadata;
        try (YumIndexFileCreator indexCreator = new YumIndexFileCreator(tempDir)) {
            writtenMetadata = indexCreator.write(xmlFile.toFile(), indexName, artifactsSize, actualSize);
            // The temp file is complete here because write closed the whole stream chain.
            try (InputStream indexInput = new FileInputStream(indexCreator.getPath().toFile())) {
                sink.write(writtenMetadata.getPath(), indexInput);
            } finally {
                indexCreator.delete();
            }
        }

        return writtenMetadata;
    }

    /**
     * The descriptor is serialized once into memory and written to repodata/repomd.xml; the same
     * text goes into a fresh stream for signing, since the sink has consumed the first one.
     */
    public static void writeRepoMetadataXml(RepoMetadataWriterContext context, MetadataSink sink) throws Exception {
        StringWriter stringWriter = new StringWriter();
        log.trace("Generating YUM repomd descriptor");
        List<RpmWrittenMetadata> rpmMetadata = getRpmWrittenMetadata(context);
        YumRepomdSerializer yumRepomdSerializer = new YumRepomdSerializer(stringWriter);
        yumRepomdSerializer.serialize(rpmMetadata);
        yumRepomdSerializer.close();
        log.trace("Writing YUM repomd descriptor");
        sink.write("repodata/repomd.xml", new StringInputStream(stringWriter.toString()));
        signFile(context, new StringInputStream(stringWriter.toString()), sink);
    }

    private static void signFile(RepoMetadataWriterContext context, InputStream repomdInputStream, MetadataSink sink) throws Exception {
        String privateKey = context.getSigningPrivateKey();
        String password = context.getSigningPassword();
        String publicKey = context.getSigningPublicKey();
        // Signing needs both the private key and the password; the public key, if set, is written
        // as repomd.xml.key only alongside the repomd.xml.asc signature, and otherwise only a
        // debug line is logged.
        if (privateKey != null && password != null) {
            log.trace("Signing and writing YUM repomd descriptor");
            String signature = GpgSigner.signFile(privateKey, password, repomdInputStream);
            log.trace("writing repomd.xml.asc file");
            sink.write("repodata/repomd.xml.asc", new StringInputStream(signature));
            log.trace("done writing repomd.xml.asc file");
            if (publicKey != null) {
                log.trace("writing repomd.xml.key file");
                sink.write("repodata/repomd.xml.key", new StringInputStream(publicKey));
                log.trace("done writing repomd.xml.key file");
            }

            log.trace("Finished signing and writing YUM repomd descriptor");
        } else {
            log.debug("Skipping the signing process: missing private signing key or password");
        }

    }

    /**
     * The log must hold only RpmWrittenMetadata entries, since each one is cast while being copied
     * into the list.
     */
    private static List<RpmWrittenMetadata> getRpmWrittenMetadata(RepoMetadataWriterContext context) {
        List<RpmWrittenMetadata> rpmMetadata = Lists.newArrayList();
        Collection<WrittenMetadata> metadata = context.getWrittenDataLog();

        for (WrittenMetadata writtenMetadata : metadata) {
            rpmMetadata.add((RpmWrittenMetadata) writtenMetadata);
        }

        return rpmMetadata;
    }
}
