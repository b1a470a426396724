/*
 * Checks that GpgSigner.signFile throws PGPException both when the password does not unlock the
 * secret key and when the key text holds no secret key.
 */
package org.jalrenor.repomd.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;

import org.bouncycastle.openpgp.PGPException;
import org.junit.jupiter.api.Test;

class GpgSignerTest {

    private static String resource(String name) throws Exception {
        return new String(GpgSignerTest.class.getResourceAsStream(name).readAllBytes(), "UTF-8");
    }

    @Test
    void refusesAWrongPasswordAndAKeyTextWithoutSecretKey() throws Exception {
        // A wrong password must fail when the private key is extracted, before any signing.
        assertThrows(PGPException.class, () -> GpgSigner.signFile(resource("/test-secret-key.asc"), "wrong",
                new ByteArrayInputStream(new byte[]{1})));
        // Public key text has no secret key ring to read, so signing must throw.
        assertThrows(PGPException.class, () -> GpgSigner.signFile(resource("/test-public-key.asc"), "test-passphrase",
                new ByteArrayInputStream(new byte[]{1})));
    }
}
