/*
 * Writes primary.xml, the main package index. The root element declares the common and rpm
 * namespaces. Each package then gets a package element with its name, architecture, version, SHA
 * checksum, descriptive text, times, sizes and location. A format element follows, holding the rpm
 * header fields, dependency lists and a filtered set of file paths. The order of the children
 * follows the order of the calls below.
 */
package org.jalrenor.metadata.yum.serializer;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.jalrenor.metadata.extractor.model.Entry;
import org.jalrenor.metadata.extractor.model.File;
import org.jalrenor.metadata.extractor.model.RpmMetadata;

public class YumPrimarySerializer extends YumXmlSerializer {
    public YumPrimarySerializer(FileWriter fileWriter, int expectedEntries) {
        super(fileWriter, expectedEntries);
    }

    @Override
    void initInternal() throws IOException {
        w.startNode("metadata");
        w.addAttribute("xmlns","http://linux.duke.edu/metadata/common");
        w.addAttribute("xmlns:rpm","http://linux.duke.edu/metadata/rpm");
        w.addAttribute("packages", expectedEntriesCount + "");
    }

    @Override
    void serializeInternal(RpmMetadata item) {
        w.startNode("package");
        // Every package is marked as rpm; no other type is written.
        w.addAttribute("type", "rpm");
        // child nodes
        addNodeAndText("name", item.name);
        addNodeAndText("arch", item.architecture);
        addVersionNode(item);

        // The checksum element is always written, whether or not sha1Digest is set.
        w.startNode("checksum");
        w.addAttribute("type", "sha");
        w.addAttribute("pkgid", "YES");
        w.setValue(item.sha1Digest);
        w.endNode();

        addNodeAndText("summary", item.summary);
        addNodeAndText("description", item.description);
        addNodeAndText("packager", item.packager);
        addNodeAndText("url", item.url);
        w.startNode("time");
        // Null attribute values are skipped, so the time, size and header-range elements can be
        // written with no attributes at all.
        addNNAttribute("file", item.lastModified);
        addNNAttribute("build", item.buildTime);
        w.endNode();

        w.startNode("size");
        addNNAttribute("package", item.size);
        addNNAttribute("installed", item.installedSize);
        addNNAttribute("archive", item.archiveSize);
        w.endNode();

        w.startNode("location");
        addNNAttribute("href", item.artifactRelativePath);
        w.endNode();
        // format
        w.startNode("format");
        addNodeAndText("rpm:license", item.license);
        addNodeAndText("rpm:vendor", item.vendor);
        addNodeAndText("rpm:group", item.group);
        addNodeAndText("rpm:buildhost", item.buildHost);
        addNodeAndText("rpm:sourcerpm", item.sourceRpm);
        w.startNode("rpm:header-range");
        addNNAttribute("start", item.headerStart);
        addNNAttribute("end", item.headerEnd);
        w.endNode();
        addEntryCollection("rpm:provides", item.provide);
        addEntryCollection("rpm:requires", item.require);
        addEntryCollection("rpm:conflicts", item.conflict);
        addEntryCollection("rpm:obsoletes", item.obsolete);

        // files
        for (File file : item.files) {
            String filePath = file.path;
            // Only paths that contain "bin/", start with "/etc/" or equal "/usr/lib/sendmail" go
            // into primary.xml. For example, "/usr/bin/ls" and "/etc/hosts" are kept, while
            // "/usr/share/doc/README" is dropped. The full list is written to filelists.xml.
            if (filePath.contains("bin/") || filePath.startsWith("/etc/") || filePath.equals("/usr/lib/sendmail")) {
                w.startNode("file");
                // A null type leaves out the attribute, but an empty or blank type is still
                // written, unlike in filelists.xml.
                addNNAttribute("type", file.type);
                w.setValue(filePath);
                w.endNode();
            }
        }

        // The files are written before format is closed, so they end up as children of format, not
        // of package.
        w.endNode();// end format node

        w.endNode(); // end package node
    }

    /**
     * The container element is written even when the list is empty. Within each entry, any
     * attribute whose value is null is left out.
     */
    private void addEntryCollection(String collectionName, List<Entry> entries) {
        w.startNode(collectionName);

        for (Entry entry : entries) {
            w.startNode("rpm:entry");
            addNNAttribute("name", entry.name);
            addNNAttribute("flags", entry.flags);
            addNNAttribute("epoch", entry.epoch);
            addNNAttribute("ver", entry.version);
            addNNAttribute("rel", entry.release);
            addNNAttribute("pre", entry.pre);
            w.endNode();

        }

        w.endNode();
    }

}
