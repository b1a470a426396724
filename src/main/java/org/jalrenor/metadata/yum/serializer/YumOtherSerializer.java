/*
 * Writes other.xml: for each package, its id, name, architecture and version, then one changelog
 * element per entry with the author, the date and the text.
 */
package org.jalrenor.metadata.yum.serializer;

import java.io.FileWriter;
import java.io.IOException;

import org.jalrenor.metadata.extractor.model.ChangeLog;
import org.jalrenor.metadata.extractor.model.RpmMetadata;

public class YumOtherSerializer extends YumXmlSerializer {
    public YumOtherSerializer(FileWriter fileWriter, int expectedEntries) {
        super(fileWriter, expectedEntries);
    }

    @Override
    void initInternal() throws IOException {
        w.startNode("otherdata");
        w.addAttribute("xmlns", "http://linux.duke.edu/metadata/other");
        // The packages attribute is the count expected at construction, not the number actually
        // serialized.
        w.addAttribute("packages", expectedEntriesCount + "");
    }

    @Override
    void serializeInternal(RpmMetadata item) {
        w.startNode("package");
        addNNAttribute("pkgid", item.sha1Digest);
        addNNAttribute("name", item.name);
        addNNAttribute("arch", item.architecture);
        addVersionNode(item);
        // A package with no changelog entries still gets a package element, holding only its
        // version child.
        for (ChangeLog changeLog : item.changeLogs) {
            w.startNode("changelog");
            addNNAttribute("author", changeLog.author);
            // Appending an empty string never yields null, so every changelog gets a date
            // attribute, even "null" when the date itself is null.
            addNNAttribute("date", changeLog.date + "");
            w.setValue(changeLog.text);
            w.endNode();
        }
        w.endNode();
    }
}
