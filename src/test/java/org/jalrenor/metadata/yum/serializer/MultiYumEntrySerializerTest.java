/*
 * Writes one package with a ghost file through MultiYumEntrySerializer, then reads the primary,
 * filelists and other XML files it produced. The serializer must be closed before the files are
 * read, and closeAndDelete must remove all three.
 */
package org.jalrenor.metadata.yum.serializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jalrenor.metadata.extractor.model.File;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultiYumEntrySerializerTest {

    @Test
    void writesOnePackageNodeToEachFileAndDeletesThem(@TempDir Path tempDir) throws Exception {
        RpmMetadata metadata = new RpmMetadata();
        metadata.name = "alpha";
        metadata.sha1Digest = "abc";
        File ghost = new File();
        ghost.path = "/etc/alpha.conf";
        ghost.type = "ghost";
        metadata.files.add(ghost);

        MultiYumEntrySerializer serializer = new MultiYumEntrySerializer(tempDir, 1);
        serializer.write(metadata);
        serializer.close();

        assertEquals(1, serializer.getPackageCount());
        for (Path xml : new Path[]{serializer.getPrimaryXmlPath(), serializer.getFileListsXmlPath(), serializer.getOtherXmlPath()}) {
            String text = Files.readString(xml);
            // Splitting on n matches gives n+1 pieces, so the minus one counts package openings.
            // The [ >] after "package" excludes tags such as <packager>.
            assertEquals(1, text.split("<package[ >]").length - 1, text);
        }
        // The ghost entry must appear, with its type attribute, in both filelists.xml and
        // primary.xml.
        assertTrue(Files.readString(serializer.getFileListsXmlPath()).contains("<file type=\"ghost\">/etc/alpha.conf</file>"));
        assertTrue(Files.readString(serializer.getPrimaryXmlPath()).contains("<file type=\"ghost\">/etc/alpha.conf</file>"));

        serializer.closeAndDelete();
        assertFalse(Files.exists(serializer.getPrimaryXmlPath()) || Files.exists(serializer.getFileListsXmlPath())
                || Files.exists(serializer.getOtherXmlPath()));
    }
}
