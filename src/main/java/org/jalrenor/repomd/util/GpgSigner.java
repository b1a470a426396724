/*
 * Produces an ASCII-armored detached OpenPGP signature over a whole input stream. signFile decodes
 * the secret key text into key rings, picks the first signing-capable secret key and unlocks it
 * with the password. It then signs the content with that key's algorithm and SHA-256, and returns
 * the armored text. The class only offers this static method.
 */
package org.jalrenor.repomd.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

/**
 * Makes ASCII-armored OpenPGP detached signatures, such as repomd.xml.asc.
 */
public class GpgSigner {

    /**
     * The private constructor keeps the static helper from being instantiated.
     */
    private GpgSigner() {
    }

    /**
     * Signs the bytes of content with the first signing key of the ASCII-armored secret key text,
     * unlocked with the password. A wrong password or a text with no secret key throws.
     */
    public static String signFile(String privateKey, String password, InputStream content) throws IOException, PGPException {
        // getDecoderStream accepts either armored or binary key data, so both forms of key text
        // can be read.
        PGPSecretKeyRingCollection keyRings = new PGPSecretKeyRingCollection(
                PGPUtil.getDecoderStream(new ByteArrayInputStream(privateKey.getBytes(StandardCharsets.UTF_8))),
                new BcKeyFingerprintCalculator());
        PGPSecretKey secretKey = null;
        for (PGPSecretKeyRing keyRing : keyRings) {
            for (PGPSecretKey key : keyRing) {
                // The null check keeps the first signing key found across all rings; later signing
                // keys are ignored.
                if (secretKey == null && key.isSigningKey()) {
                    secretKey = key;
                }
            }
        }
        if (secretKey == null) {
            throw new PGPException("No secret signing key found");
        }
        // A wrong password makes the key extraction throw PGPException, as GpgSignerTest expects.
        PGPPrivateKey signingKey = secretKey.extractPrivateKey(
                new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(password.toCharArray()));

        // The signer takes its public-key algorithm from the chosen key, so it works with whatever
        // key type the ring holds; only the hash is fixed to SHA-256.
        PGPSignatureGenerator generator = new PGPSignatureGenerator(
                new BcPGPContentSignerBuilder(secretKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
                secretKey.getPublicKey());
        // BINARY_DOCUMENT signs the bytes exactly as given, with no line-ending normalisation, so
        // the verifier must hash the identical bytes.
        generator.init(PGPSignature.BINARY_DOCUMENT, signingKey);
        // Reads the whole stream into memory before hashing it.
        generator.update(IOUtils.toByteArray(content));

        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        // Closing the armored stream writes the armor footer, so the text is read only after the
        // try block ends.
        try (ArmoredOutputStream armoredOut = new ArmoredOutputStream(signature)) {
            generator.generate().encode(armoredOut);
        }
        return signature.toString(StandardCharsets.UTF_8);
    }
}
