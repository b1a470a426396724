package org.jalrenor.metadata.yum.serializer;

import com.thoughtworks.xstream.io.naming.NoNameCoder;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.metadata.extractor.model.RpmMetadata;

/**
 * Base class that serializes data into an XML file for the YUM repo. Data are from RPM files.
 * Each child must implement methods for XML tag creating. Each such child writes one XML file.
 * <p/>
 * YumFileListsSerializer -> filelists.xml
 * YumPrimarySerializer -> primary.xml
 * YumOtherSerializer -> other.xml
 * <p/>
 * In addition, this abstract class adds metrics for objects serialization and other logic
 * that is common for all XML files.
 */
public abstract class YumXmlSerializer implements Closeable {

    /**
     * Holds the writer the caller passes in, and this class closes it.
     */
    private final Writer outerWriter;
    PrettyPrintWriter w;
    private long duration;
    final int expectedEntriesCount;
    private int entriesCount;
    private boolean closed;

    /**
     * @see YumFileListsSerializer,YumPrimarySerializer,YumOtherSerializer
     */
    YumXmlSerializer(FileWriter fileWriter, int expectedEntriesCount) {
        this.outerWriter = fileWriter;
        this.expectedEntriesCount = expectedEntriesCount;
    }

    /**
     * Initiates XML writing by appending its header and the root node that holds the 'package' nodes.
     * XML has the following structure:<br>
     * <pre>
     * {@code
     * <metadata ... xmlns:rpm="http://linux.duke.edu/metadata/rpm">
     *     <package type="rpm">
     *     </package>
     *     ...
     * </metadata>
     * }
     * </pre>
     */
    void init() throws IOException {
        // The XML declaration goes straight to the outer writer, since the pretty-print writer
        // does not write one.
        long start = System.nanoTime();
        outerWriter.write("<?xml version=\"1.0\"?>\n");
        w = new PrettyPrintWriter(this.outerWriter, new NoNameCoder());
        // The root node is opened here and stays open until close, where the endNode at the top of
        // close ends it.
        initInternal();
        duration += System.nanoTime() - start;
    }

    abstract void initInternal() throws IOException;

    public long getDuration() {
        return TimeUnit.NANOSECONDS.toMillis(duration);
    }

    public void serialize(RpmMetadata metadata) throws IOException {
        long start = System.nanoTime();
        serializeInternal(metadata);
        // entriesCount is counted but never checked against expectedEntriesCount, so the packages
        // attribute can differ from the real count.
        entriesCount++;
        duration += System.nanoTime() - start;
    }

    abstract void serializeInternal(RpmMetadata item) throws IOException;

    @Override
    public void close() throws IOException {
        // Returns at once if already closed, so the root node is never ended twice.
        if (closed) {
            return;
        }
        long start = System.nanoTime();
        closed = true;
        // If init never ran there is no open root node to end, so only the file is closed.
        if (w != null) {
            w.endNode();
            w.flush();
            w.close();
        } else {
            outerWriter.close();
        }

        duration += System.nanoTime() - start;
    }

    void addNNAttribute(String name, long val) {
        addNNAttribute(name, val + "");
    }

    void addNNAttribute(String name, @Nullable String val) {
        if (val != null) {
            w.addAttribute(name, val);
        }
    }

    void addVersionNode(RpmMetadata item) {
        w.startNode("version");
        // The epoch is always written, and a missing epoch on a numeric field shows up as "0".
        addNNAttribute("epoch", item.epoch + "");
        addNNAttribute("ver", item.version);
        addNNAttribute("rel", item.release);
        w.endNode();
    }

    void addNodeAndText(String name, String text) {
        // Nodes with null or blank text are left out completely instead of being written empty.
        if (StringUtils.isNotBlank(text)) {
            w.startNode(name);
            w.setValue(text);
            w.endNode();
        }
    }
}
