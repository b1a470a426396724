/*
 * Checks two rules of RpmRepoMetadataWriterContext: its written-data log can be queried by id, and
 * signing keys are kept only when both are given.
 */
package org.jalrenor.metadata.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

class RpmRepoMetadataWriterContextTest {

    @Test
    void keepsTheLogPerIdAndTheKeysOnlyAsAPair() {
        RpmRepoMetadataWriterContext context = new RpmRepoMetadataWriterContext();
        RpmWrittenMetadata primary = new RpmWrittenMetadata("primary", 1L);
        RpmWrittenMetadata other = new RpmWrittenMetadata("other", 1L);
        context.addWrittenDataLog(primary);
        context.addWrittenDataLog(other);
        // getWrittenMetadata returns only the entries whose id matches, here one of the two
        // logged.
        assertEquals(List.of(primary), List.copyOf(context.getWrittenMetadata("primary")));
        // An id that was never logged yields an empty collection rather than null.
        assertTrue(context.getWrittenMetadata("filelists").isEmpty());

        // Only the public key is given, so the test expects both keys to read back as null.
        RpmRepoMetadataWriterContext halfPair = new RpmRepoMetadataWriterContext(Paths.get("tmp"), "public", null);
        assertNull(halfPair.getSigningPublicKey());
        assertNull(halfPair.getSigningPrivateKey());
    }
}
