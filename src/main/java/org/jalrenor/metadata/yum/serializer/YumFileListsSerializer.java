/*
 * Writes filelists.xml: a root element and, for each package, its id, name, architecture, version
 * and the full list of file paths. init must run before serialize, and close then ends the root
 * element.
 */
package org.jalrenor.metadata.yum.serializer;

import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.metadata.extractor.model.File;
import org.jalrenor.metadata.extractor.model.RpmMetadata;

public class YumFileListsSerializer extends YumXmlSerializer {
    public YumFileListsSerializer(FileWriter fileWriter, int expectedEntries) {
        super(fileWriter, expectedEntries);
    }

    @Override
    void initInternal() throws IOException {
        w.startNode("filelists");
        w.addAttribute("xmlns", "http://linux.duke.edu/metadata/filelists");
        // The count comes from the constructor, not from how many packages serialize wrote, so the
        // two must agree for the file to be consistent.
        w.addAttribute("packages", expectedEntriesCount + "");
    }

    @Override
    void serializeInternal(RpmMetadata item) {
        w.startNode("package");
        addNNAttribute("pkgid", item.sha1Digest);
        addNNAttribute("name", item.name);
        addNNAttribute("arch", item.architecture);
        addVersionNode(item);
        // Every file is listed here, unlike primary.xml, which keeps only a few paths.
        for (File file : item.files) {
            w.startNode("file");
            // Any non-blank file type is written as it is, as in primary.xml.
            if (StringUtils.isNotBlank(file.type)) {
                // A null, empty or blank type leaves out the attribute, so the element holds only
                // the path.
                addNNAttribute("type", file.type);
            }
            w.setValue(file.path);
            w.endNode();
        }
        w.endNode();
    }

}
