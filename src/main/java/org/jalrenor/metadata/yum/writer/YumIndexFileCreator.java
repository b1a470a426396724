/*
 * Compresses one finished XML index into a gzip temp file and measures both forms in a single
 * pass. write creates the temp file and has initStreams stack a writer over a counter and SHA-1
 * digest for the plain text, then gzip, then a second counter and digest for the compressed bytes.
 * Closing the writer finishes that chain, and only then does createWrittenMetadataEntry read the
 * four measurements. Callers read getPath, upload the file, then call delete; on failure write
 * closes and deletes the temp file itself.
 */
package org.jalrenor.metadata.yum.writer;

import com.google.common.io.CountingOutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jalrenor.metadata.model.RpmWrittenMetadata;

public class YumIndexFileCreator implements AutoCloseable {
    private final Path tempDir;
    private Path path;
    /**
     * The fields from here down form one chain built by initStreams, each wrapping the one above,
     * and they stay null until write runs.
     */
    private OutputStream fileOut;
    private DigestOutputStream gzipDigestOut;
    private CountingOutputStream gzipCountingOut;
    private GZIPOutputStream gzipOut;
    private DigestOutputStream openDigestOut;
    private CountingOutputStream openCountingOut;
    private OutputStreamWriter openWriter;

    public YumIndexFileCreator(Path tempDir) throws IOException {
        this.tempDir = tempDir;
    }

    public RpmWrittenMetadata write(File xmlFile, String indexName, long expectedCount, long actualCount) throws IOException {
        try {
            long start = System.nanoTime();
            // For the index primary this gives a file named primary-, a random part, then .gzip,
            // inside tempDir.
            this.path = Files.createTempFile(this.tempDir, indexName + "-", ".gzip");
            this.fileOut = new FileOutputStream(this.path.toFile());
            this.initStreams();
            // The caller passes the artifact count and the number of packages actually serialized,
            // which differ when artifacts were skipped.
            if (expectedCount == actualCount) {
                this.createIndexFile(xmlFile);
            } else {
                // The package count in the XML header does not match, rewrite it
                this.fixCountAndCreateIndexFile(xmlFile, actualCount);
            }

            long duration = System.nanoTime() - start;
            return this.createWrittenMetadataEntry(indexName, TimeUnit.NANOSECONDS.toMillis(duration));
        } catch (Exception ex) {
            this.closeAndDelete();
            throw ex;
        }
    }

    private void createIndexFile(File xmlFile) throws IOException {
        try (FileReader input = new FileReader(xmlFile)) {
            IOUtils.copyLarge(input, this.openWriter);
        } finally {
            // Closing the outermost writer closes every stream below it and flushes the gzip
            // trailer, so counts and digests are final before they are read.
            this.openWriter.close();
        }
    }

    /**
     * Copies the first line as is, then rewrites the first packages attribute on the second line,
     * e.g. packages="120" becomes packages="118" for a count of 118, and copies the rest
     * unchanged.
     */
    private void fixCountAndCreateIndexFile(File xmlFile, long packageCount) throws IOException {
        try (BufferedReader input = new BufferedReader(new FileReader(xmlFile))) {
            String line = input.readLine();
            this.openWriter.write(line + "\n");
            line = input.readLine();
            line = line.replaceFirst("packages=\"\\d+\"", "packages=\"" + packageCount + "\"");
            this.openWriter.write(line + "\n");
            IOUtils.copyLarge(input, this.openWriter);
        } finally {
            this.openWriter.close();
        }
    }

    @Override
    public void close() {
        // Closes the outermost stream first; closeQuietly skips nulls and ignores errors, so this
        // also works after a partial setup or a second close.
        IOUtils.closeQuietly(this.openWriter);
        IOUtils.closeQuietly(this.openCountingOut);
        IOUtils.closeQuietly(this.openDigestOut);
        IOUtils.closeQuietly(this.gzipOut);
        IOUtils.closeQuietly(this.gzipCountingOut);
        IOUtils.closeQuietly(this.gzipDigestOut);
        IOUtils.closeQuietly(this.fileOut);
    }

    void delete() {
        if (this.path != null) {
            FileUtils.deleteQuietly(this.path.toFile());
        }

    }

    private void closeAndDelete() {
        this.close();
        this.delete();
    }

    public Path getPath() {
        return this.path;
    }

    private void initStreams() throws IOException {
        try {
            this.gzipDigestOut = new DigestOutputStream(this.fileOut, MessageDigest.getInstance("SHA-1"));
            this.gzipCountingOut = new CountingOutputStream(this.gzipDigestOut);
            this.gzipOut = new GZIPOutputStream(this.gzipCountingOut);
            this.openDigestOut = new DigestOutputStream(this.gzipOut, MessageDigest.getInstance("SHA-1"));
            this.openCountingOut = new CountingOutputStream(this.openDigestOut);
            this.openWriter = new OutputStreamWriter(this.openCountingOut);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private RpmWrittenMetadata createWrittenMetadataEntry(String indexName, long duration) {
        RpmWrittenMetadata metadataEntry = new RpmWrittenMetadata(indexName, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        metadataEntry.duration = duration;
        metadataEntry.openSize = this.openCountingOut.getCount() + "";
        metadataEntry.openDigest = this.digestString(this.openDigestOut.getMessageDigest().digest());
        metadataEntry.archivedSize = this.gzipCountingOut.getCount() + "";
        metadataEntry.archivedDigest = this.digestString(this.gzipDigestOut.getMessageDigest().digest());
        // The published name carries the compressed file's digest, so it changes whenever the
        // content does.
        metadataEntry.path = "repodata/" + metadataEntry.archivedDigest + "-" + indexName + ".xml.gz";
        return metadataEntry;
    }

    private String digestString(byte[] digest) {
        StringBuilder sb = new StringBuilder();

        for (byte b : digest) {
            // Masking turns a negative byte such as -1 into 255 (ff), and a one-digit result like
            // a is padded to 0a, so each byte yields two hex characters.
            String hex = Integer.toHexString(b & 0xff);
            if (hex.length() == 1) {
                sb.append("0");
            }

            sb.append(hex);
        }

        return sb.toString();
    }
}
