/*
 * Writes repomd.xml, the index of the other metadata files. serialize writes the XML header and a
 * repomd root, then one data element per item with its location, checksums, sizes, timestamp and
 * an empty revision, and flushes. close must still be called to release the writer.
 */
package org.jalrenor.metadata.yum.serializer;

import com.thoughtworks.xstream.io.naming.NoNameCoder;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.metadata.model.RpmWrittenMetadata;

public class YumRepomdSerializer {
    private PrettyPrintWriter w;
    private Writer outerWriter;

    public YumRepomdSerializer(Writer writer) {
        this.outerWriter = writer;
    }

    public void serialize(Collection<RpmWrittenMetadata> metadataWritten) throws IOException {
        outerWriter.write("<?xml version=\"1.0\"?>\n");
        // The pretty-print writer is only created here, so close has to handle the case where
        // serialize never ran.
        w = new PrettyPrintWriter(outerWriter, new NoNameCoder());
        w.startNode("repomd");
        w.addAttribute("xmlns", "http://linux.duke.edu/metadata/repo");
        w.addAttribute("xmlns:rpm", "http://linux.duke.edu/metadata/rpm");

        for (RpmWrittenMetadata item : metadataWritten) {
            marshalData(item);
        }

        w.endNode();
        w.flush();
    }


    private void marshalData(RpmWrittenMetadata item) {
        w.startNode("data");
        addNNAttribute("type", item.getId());
        w.startNode("location");
        addNNAttribute("href", item.getPath());
        w.endNode();
        // The checksum element appears only when a non-blank digest is present; the same holds for
        // open-checksum.
        if (StringUtils.isNotBlank(item.archivedDigest)) {
            w.startNode("checksum");
            addNNAttribute("type", "sha");
            addNNAttribute("pkgid", "YES");
            w.setValue(item.archivedDigest);
            w.endNode();
        }

        // trimToNull turns a blank size into null, which addNodeAndText then skips, so no empty
        // size element is written.
        addNodeAndText("size", StringUtils.trimToNull(item.archivedSize));
        // The timestamp is always written, even when it is zero.
        addNodeAndText("timestamp", item.timestamp + "");

        if (StringUtils.isNotBlank(item.openDigest)) {
            w.startNode("open-checksum");
            addNNAttribute("type", "sha");
            addNNAttribute("pkgid", "YES");
            w.setValue(item.openDigest);
            w.endNode();
        }

        addNodeAndText("open-size", StringUtils.trimToNull(item.openSize));

        // The revision element is always written, and always empty.
        w.startNode("revision");
        w.endNode();

        w.endNode();
    }

    public void close() throws IOException {
        // Closing the pretty-print writer also closes the outer writer. Without it, the outer
        // writer is closed directly.
        if (w != null)
            w.close();
        else
            outerWriter.close();
    }

    /**
     * Only null is skipped; an empty string is still written as an attribute.
     */
    void addNNAttribute(String name, @Nullable String val) {
        if (val != null) {
            w.addAttribute(name, val);
        }
    }

    void addNodeAndText(String name, String text) {
        if (StringUtils.isNotBlank(text)) {
            w.startNode(name);
            w.setValue(text);
            w.endNode();
        }
    }
}
