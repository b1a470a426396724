package org.jalrenor.metadata.yum.serializer;

import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.jalrenor.metadata.yum.utils.MetricsFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes {@link RpmMetadata} items into three YUM files: filelists.xml, primary.xml, other.xml.
 * The class provides API for getting the paths of these files.
 * <p/>
 * Works as follows:
 * <ol>
 * <li>Creates three XML writers
 * <li>Opens three XML writers for writing
 * <li>Serializes each {@link RpmMetadata} into three corresponding XML writers
 * <li>Closes opened writers so that their content can be moved to a final destinations somewhere
 * <li>Can delete the files created for the writer in the temp directory
 * </ol>
 */
public class MultiYumEntrySerializer implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(MultiYumEntrySerializer.class);

    private SerializerInfo fileLists;
    private SerializerInfo primary;
    private SerializerInfo other;

    private boolean closed = false;

    private long packageCount;
    private long duration;

    /**
     * Creates the three temp files at once; on failure anything already created is closed and
     * deleted before the exception is rethrown.
     */
    public MultiYumEntrySerializer(Path tempDir, int entriesCount) throws IOException {
        setup(tempDir, entriesCount);
    }

    /**
     * Creates - prepares everything for writing
     */
    private void setup(Path tempDir, int entriesCount) throws IOException {
        try {
            long start = System.nanoTime();
            fileLists = new SerializerInfo("filelists", tempDir, entriesCount);
            primary = new SerializerInfo("primary", tempDir, entriesCount);
            other = new SerializerInfo("other", tempDir, entriesCount);
            // Duration keeps adding up across setup and every write; it is reported in
            // milliseconds.
            duration += System.nanoTime() - start;
        } catch (Exception ex) {
            closeAndDelete();
            throw ex;
        }
    }

    public void write(RpmMetadata metadata) throws IOException {
        // Any failure in a write closes all three writers and deletes their files, so the
        // serializer cannot be used afterwards.
        try {
            long start = System.nanoTime();
            writeEntry(metadata);
            // Counted only after all three files got the entry, so the count matches packages
            // written to every file.
            packageCount++;
            duration += System.nanoTime() - start;
        } catch (Exception ex) {
            closeAndDelete();
            throw ex;
        }
    }

    public long getPackageCount() {
        return packageCount;
    }

    public long getDuration() {
        return TimeUnit.NANOSECONDS.toMillis(duration);
    }

    /**
     * These paths stay valid after close; the files are removed only by closeAndDelete.
     */
    public Path getFileListsXmlPath() {
        return fileLists.filePath;
    }

    public Path getOtherXmlPath() {
        return other.filePath;
    }

    public Path getPrimaryXmlPath() {
        return primary.filePath;
    }

    /**
     * All three files take each package in the same order, keeping them in step.
     */
    private void writeEntry(RpmMetadata metadata) throws IOException {
        fileLists.serializer.serialize(metadata);
        primary.serializer.serialize(metadata);
        other.serializer.serialize(metadata);
    }

    @Override
    public void close() throws IOException {
        // Closing again does nothing, so closeAndDelete can follow a failed write that already
        // closed.
        if (closed) {
            return;
        }
        closed = true;
        // setup may have failed before all serializers were created
        List<Exception> errors = Lists.newArrayList();
        if (fileLists != null) {
            // A failing writer does not stop the others from closing; the first failure is
            // rethrown after all are closed, and the then truncated files are deleted.
            IOUtils.closeQuietly(fileLists.serializer, errors::add);
        }
        if (primary != null) {
            IOUtils.closeQuietly(primary.serializer, errors::add);
        }
        if (other != null) {
            IOUtils.closeQuietly(other.serializer, errors::add);
        }
        if (!errors.isEmpty()) {
            closeAndDelete();
            throw new IOException("Failed to close the YUM XML files", errors.get(0));
        }
    }

    public void closeAndDelete() throws IOException {
        IOUtils.closeQuietly(this);
        // Deletion is quiet too, so a missing file is not an error.
        if (fileLists != null) {
            FileUtils.deleteQuietly(fileLists.filePath.toFile());
        }
        if (primary != null) {
            FileUtils.deleteQuietly(primary.filePath.toFile());
        }
        if (other != null) {
            FileUtils.deleteQuietly(other.filePath.toFile());
        }
    }

    public void printSummary() {
        log.info(getPackageCount() + " records have been created in " + getDuration() + " ms");
        if (log.isDebugEnabled()) {
            log.debug("YUM xml metrics: {} entries in {} ms, filelists.xml: {}, primary.xml: {}, other.xml: {}",
                    packageCount, getDuration(),
                    createSummary(fileLists), createSummary(primary), createSummary(other));
        }
    }

    /**
     * Reads the file length on disk, so the size is complete only after close has flushed the
     * writer.
     */
    private String createSummary(SerializerInfo serializerInfo) {
        return serializerInfo.serializer.getDuration() + " ms " +
                MetricsFormat.getStorageString(serializerInfo.filePath.toFile().length());
    }

    private static final class SerializerInfo {
        private String name;

        Path filePath;
        FileWriter writer;
        YumXmlSerializer serializer;

        public SerializerInfo(String name, Path tempDir, int entriesCount) throws IOException {
            this.name = name;
            // The name becomes the file prefix, giving files like "primary-123.xml" in the temp
            // directory.
            this.filePath = Files.createTempFile(tempDir, name + "-", ".xml");
            try {
                this.writer = new FileWriter(filePath.toFile());
                serializer = createSerializer(entriesCount);
                serializer.init();
            } catch (Exception ex) {
                // The caller never gets this info to clean up, so the writer and file go here.
                IOUtils.closeQuietly(writer);
                FileUtils.deleteQuietly(filePath.toFile());
                throw ex;
            }
        }

        private YumXmlSerializer createSerializer(int entriesCount) {
            // The name picks the serializer, so only "filelists", "primary" and "other" are
            // accepted.
            switch (name) {
                case "filelists":
                    return new YumFileListsSerializer(writer, entriesCount);
                case "primary":
                    return new YumPrimarySerializer(writer, entriesCount);
                case "other":
                    return new YumOtherSerializer(writer, entriesCount);
                default:
                    throw new IllegalArgumentException("No such YUM serializer: " + name);
            }
        }
    }
}
